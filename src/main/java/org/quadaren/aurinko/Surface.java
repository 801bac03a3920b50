package org.quadaren.aurinko;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * A surface of 32-bit pixels which can be drawn on and blitted onto other
 * surfaces. A surface may additionally be stored in video memory.
 */
public class Surface implements Serializable {

	/**
	 * The hardware address is transient, so a deserialized surface reports that it is not in video
	 * memory until it is uploaded again.
	 */
	static final long serialVersionUID = -3938208985497623550L;

	/**
	 * Color key value meaning that no color key is set
	 */
	public static final int OPAQUE = -16777474;

	private int width, height;
	/**
	 * Video memory address plus one; 0 if the surface is not stored in video memory
	 */
	private transient int hw_addr = 0;
	private int colorkey = OPAQUE; // no color key to start with

	protected int[] data;

	protected transient boolean surface_acceleration = true;

	/**
	 * Sets the hardware address
	 */
	final void setHardwareAddress(int addr) {
		// Stored one higher so that video address 0 can be told apart from the "not stored" value
		// 0.
		hw_addr = addr + 1;
	}

	/**
	 * Gets the hardware address for this surface.
	 */
	final int getHardwareAddress() {
		// Yields -1 while the surface is not in video memory.
		return hw_addr - 1;
	}

	/**
	 * Checks for hardware-acceleration on this surface
	 * 
	 * @return whether the surface resides in the graphics memory
	 */
	public boolean isHardwareSurface() {
		return hw_addr != 0;
	}

	/**
	 * Gets the current width of the surface.
	 * 
	 * @return width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Current height of the surface.
	 * 
	 * @return height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Changes the width of the surface, leaving the height as it is.
	 * 
	 * @param w new width
	 */
	public void setWidth(int w) {
		setSize(w, height);
	}

	/**
	 * Changes the height of the surface, leaving the width as it is.
	 * 
	 * @param h new height
	 */
	public void setHeight(int h) {
		setSize(width, h);
	}

	/**
	 * Changes the color key. This color will not be blitted on the screen by blit operations,
	 * such as draw.
	 */
	public void setColorKey(int key) {
		this.colorkey = key;
		repaint();
	}

	/**
	 * Returns the current color key
	 */
	public int getColorKey() {
		return colorkey;
	}

	/**
	 * Helper method for surface resize.
	 */
	private static void blitArray(int[] srcdata, int srcdataw, int srcdatah, int srcx, int srcy, int width, int height, int[] destdata, int destdataw, int destdatah, int destx, int desty) {
		// Both loops stop at the right and bottom edge of the source and of the destination, so
		// the copied block is clipped to whichever is smaller.
		for (int y = 0, sy = srcy, dy = desty; y < height && sy < srcdatah && dy < destdatah; y++, sy++, dy++) {
			for (int x = 0, sx = srcx, dx = destx; x < width && sx < srcdataw && dx < destdataw; x++, sx++, dx++) {
				destdata[dy * destdataw + dx] = srcdata[sy * srcdataw + sx];
			}
		}
	}

	/**
	 * This function blits the pixels of the old surface in the new surface.
	 * Pixels outside of the new size are lost.
	 * 
	 * @param neww New width
	 * @param newh New height
	 */
	public void setSize(int neww, int newh) {
		// An unchanged size keeps both the pixel array and the hardware address.
		if (neww == width && newh == height && data != null)
			return; // no change
		// The new array starts all zero, so area gained by growing reads as 0x00000000. A negative
		// product throws NegativeArraySizeException.
		int[] newdata = new int[neww * newh];
		// data is still null when called from a constructor.
		if (data != null)
			blitArray(data, width, height, 0, 0, Math.min(neww, width), Math.min(newh, height), newdata, neww, newh, 0, 0);
		this.data = newdata;
		this.width = neww;
		this.height = newh;
		repaint();
	}

	/**
	 * Creates a new surface. The surface will be filled with 0x00000000 (all
	 * channel 0) pixels.
	 * 
	 * @param width
	 * @param height
	 */
	public Surface(int width, int height) {
		setSize(width, height);
	}

	/**
	 * Creates a surface from a BufferedImage. Red, green and blue are stored in
	 * the lower three bytes, their average in the highest byte.
	 * 
	 * @param source
	 */
	public Surface(BufferedImage source) {
		setSize(source.getWidth(null), source.getHeight(null));
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				Color col = new Color(source.getRGB(x, y));
				// Red goes in the low byte, then green, then blue, with the channel average on
				// top. Pure red (255,0,0) averages to 85 and packs to 0x550000FF. Averages of 128
				// or more make the int negative.
				data[y * width + x] = col.getRed() | (col.getGreen() << 8) | (col.getBlue() << 16) | (((col.getRed() + col.getGreen() + col.getBlue()) / 3) << 24);
			}
		}
	}

	/**
	 * Gives a text representation of the surface's data.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The header is width:height:colorkey in hex, followed by one field per pixel.
		sb.append(width + ":" + height + ":" + Integer.toHexString(colorkey));
		int headerLength = sb.length();
		for (int i = 0; i < data.length; i++) {
			int color = data[i];
			String hex;
			// A pixel whose four bytes are equal is written as that one byte, in 1 or 2 hex
			// digits. Every other pixel is padded to at least 3 digits, which is how the parser
			// tells the two apart. For example, 0x07070707 becomes "7" and 0x00000102 becomes
			// "102".
			if ((color & 255) == ((color >> 8) & 255) && (color & 255) == ((color >> 16) & 255) && (color & 255) == ((color >> 24) & 255)) {
				hex = Integer.toHexString(color & 255);
			}
			else {
				hex = Integer.toHexString(color);
				while (hex.length() < 3)
					hex = "0" + hex;
			}
			sb.append(":");
			sb.append(hex);
		}

		// trailing zero pixels are omitted
		while (sb.length() > headerLength && sb.charAt(sb.length() - 2) == ':' && sb.charAt(sb.length() - 1) == '0')
			sb.setLength(sb.length() - 2);

		return new String(sb);
	}

	/**
	 * Initiates a surface from a string describing the surface. To generate a
	 * string describing the surface, use the toString() method.
	 * 
	 * @param surfdata string describing the surface
	 */
	public Surface(String surfdata) {
		String[] parts = surfdata.split(":");
		if (parts.length < 2)
			throw new InvalidParameterException("This is not a valid surface description");
		this.width = Integer.parseInt(parts[0]);
		this.height = Integer.parseInt(parts[1]);
		if (parts.length > 2) {
			// Parsed as a long so that 8-digit values of 0x80000000 and above fit before being cut
			// to int. toHexString gives these for negative keys.
			this.colorkey = (int) Long.parseLong(parts[2], 16);
		}

		data = new int[width * height];
		// Pixels missing from the string stay 0, matching the trailing zero pixels that toString
		// drops. Surplus fields are ignored.
		for (int i = 0, j = 3; i < data.length && j < parts.length; i++, j++) {
			String part = parts[j];
			int color = (int) Long.parseLong(part, 16);
			if (part.length() < 3) // expand a gray value to all channels
				color |= (color << 24) | (color << 16) | (color << 8);
			data[i] = color;
		}
	}

	/**
	 * Gives access to the surface's raw data.
	 * 
	 * @param readonly if true, a copy of the data is returned
	 * @return The surface's raw data, or a copy of it
	 */
	public int[] lock(boolean readonly) {
		// A read-only caller gets a copy, and writing into it never reaches the surface.
		if (readonly) {
			int[] data2 = new int[data.length];
			for (int i = 0; i < data.length; i++)
				data2[i] = data[i];
			return data2;
		}
		else {
			return data;
		}
	}

	/**
	 * Releases data returned by lock. If it is the surface's own data, the
	 * surface is marked for repaint.
	 * 
	 * @param data
	 */
	public void unlock(int[] data) {
		// Matched by identity, so unlocking a read-only copy does not mark the surface.
		if (data == this.data)
			repaint();
	}

	/**
	 * Sets a single pixel to a color.
	 * 
	 * @param x
	 * @param y
	 * @param color
	 */
	public void setPixel(int x, int y, int color) {
		_setPixel(x, y, color);
		repaint();
	}

	/**
	 * Sets a single pixel to a color.
	 * 
	 * @param x
	 * @param y
	 * @param color
	 */
	public void _setPixel(int x, int y, int color) {
		// Coordinates outside the surface are ignored. Unlike the other underscore methods, this
		// one also clears the hardware address.
		if ((x >= 0) && (y >= 0) && (x < width) && (y < height)) {
			data[y * width + x] = color;
			hw_addr = 0;
		}
	}

	/**
	 * Resets the hardware address of this surface for reupload.
	 */
	public void repaint() {
		// Underscore methods other than _setPixel change pixels without calling this. Their
		// callers must call it afterwards, or the surface keeps its old hardware address.
		hw_addr = 0;
	}

	/**
	 * Returns the color of a single pixel
	 * 
	 * @param x
	 * @param y
	 */
	public int getPixel(int x, int y) {
		// Reads outside the surface return 0.
		if ((x >= 0) && (y >= 0) && (x < width) && (y < height))
			return data[y * width + x];
		return 0;
	}

	/**
	 * Returns the value of the lowest channel
	 * 
	 * @param x
	 * @param y
	 */
	public byte getGrayPixel(int x, int y) {
		if ((x >= 0) && (y >= 0) && (x < width) && (y < height))
			return (byte) data[y * width + x];
		return 0;
	}

	/**
	 * Draws a horizontal line. A negative length inverses the started position.
	 * 
	 * @param x
	 * @param y
	 * @param length
	 * @param color
	 */
	final void _hline(int x, int y, int length, int color) {
		if (y < 0)
			return;
		// A negative x shortens the line by the part left of the surface, before the sign of
		// length is handled.
		if (x < 0) {
			length += x;
			x = 0;
		}
		if (y >= height)
			return;
		// For example, x=5 with length -3 becomes x=2 with length 3 and covers columns 2 to 4.
		if (length < 0) {
			// start from the end
			x += length;
			length = 0 - length;
			// A start that now lies left of the surface is clipped as above.
			if (x < 0) {
				length += x;
				x = 0;
			}
		}
		for (int i = 0; i < length && x < width; i++, x++)
			data[y * width + x] = color;
	}

	public void hline(int x, int y, int length, int color) {
		_hline(x, y, length, color);
		repaint();
	}

	/**
	 * Draws a vertical line. A negative length inverses the start position.
	 * 
	 * @param x
	 * @param y
	 * @param length
	 * @param color
	 */
	final void _vline(int x, int y, int length, int color) {
		if (x < 0)
			return;
		if (y < 0) {
			length += y;
			y = 0;
		}
		if (x >= width)
			return;

		if (length < 0) {
			// start from the end
			y += length;
			length = 0 - length;
			// A start that now lies above the surface is clipped as above.
			if (y < 0) {
				length += y;
				y = 0;
			}
		}

		for (int i = 0; i < length && y < height; i++, y++)
			data[y * width + x] = color;
	}

	public void vline(int x, int y, int length, int color) {
		_vline(x, y, length, color);
		repaint();
	}

	/**
	 * Negative sizes are turned around first so that the far edges land at x1+width-1 and
	 * y1+height-1.
	 */
	public void rect(int x1, int y1, int width, int height, int color) {
		if (width < 0) {
			x1 += width;
			width = -width;
		}
		if (height < 0) {
			y1 += height;
			height = -height;
		}
		hline(x1, y1, width, color);
		vline(x1, y1, height, color);
		hline(x1, y1 + height - 1, width, color);
		vline(x1 + width - 1, y1, height, color);
	}

	final void _rectf(int x, int y, int width, int height, int color) {
		if (width < 0) {
			x += width;
			width *= -1;
		}
		if (height < 0) {
			y += height;
			height *= -1;
		}
		// Draws along the longer side so that fewer lines are needed. Each line goes through hline
		// or vline and so also calls repaint.
		if (height > width)
			for (int i = 0; i < width; i++)
				vline(x + i, y, height, color);
		else
			for (int j = 0; j < height; j++)
				hline(x, y + j, width, color);
	}

	/**
	 * Draws a filled rectangle
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param color
	 */
	public void rectf(int x, int y, int width, int height, int color) {
		_rectf(x, y, width, height, color);
		repaint();
	}

	final void _clear(int color) {
		for (int i = 0; i < data.length; i++)
			data[i] = color;
	}

	/**
	 * Clears the entire surface.
	 */
	public void clear(int color) {
		_clear(color);
		repaint();
	}

	final void _draw(int x, int y, Surface source, int sx, int sy, int w, int h) {
		// Source pixels equal to the source's color key are skipped unless the key is OPAQUE.
		// Source coordinates outside the source read as 0, and destination coordinates outside
		// this surface are dropped.
		int sourceColorKey = source.colorkey;
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				int c = source.getPixel(sx + i, sy + j);
				if ((sourceColorKey == OPAQUE) || (c != sourceColorKey)) {
					_setPixel(x + i, y + j, c);
				}
			}
	}

	/**
	 * Draws another surface source on this surface.
	 * 
	 * @param x
	 * @param y
	 * @param source
	 * @param sx
	 * @param sy
	 * @param w
	 * @param h
	 */
	public void draw(int x, int y, Surface source, int sx, int sy, int w, int h) {
		_draw(x, y, source, sx, sy, w, h);
		repaint();
	}

	/**
	 * Draws another surface at x, y.
	 * 
	 * @param x
	 * @param y
	 * @param source
	 */
	public final void draw(int x, int y, Surface source) {
		draw(x, y, source, 0, 0, source.width, source.height);
	}

	public void _colorShiftRight() {
		for (int i = 0; i < data.length; i++) {
			int c = data[i];
			data[i] = (c >>> 8) | (c << 24);
		}
	}

	/**
	 * Rotates the channels of all pixels right by one channel.
	 */
	public void colorShiftRight() {
		_colorShiftRight();
		repaint();
	}

	public void _colorShiftLeft() {
		for (int i = 0; i < data.length; i++) {
			int c = data[i];
			data[i] = (c << 8) | (c >>> 24);
		}
	}

	/**
	 * Shifts the channels of all pixels left by one channel.
	 */
	public void colorShiftLeft() {
		_colorShiftLeft();
		repaint();
	}

	/**
	 * Copying the buffer is not supported on offscreen surfaces; this always throws.
	 */
	public void copyBuffer() {
		throw new UnsupportedOperationException("You can only copy the primary surface and the backbuffer, not offscreen-surfaces");
	}

	final int scaleChannel(long v, int bright) {
		// Scales one channel by bright/128, capped at 0xff. At bright 64, 200 becomes 100; at
		// bright 192, 200 becomes 255 instead of 300.
		int result = (int) (v * bright / 128);
		return result > 0xff ? 0xff : result;
	}

	final void _dim(int bright) {
		// Only 0..255 is accepted, so a channel can grow to at most about double.
		if (bright < 0 || bright > 0xff)
			throw new IndexOutOfBoundsException("Not between 0..255: " + bright);
		for (int i = 0; i < data.length; i++) {
			long pixel = data[i];
			data[i] = scaleChannel(pixel & 0xff, bright)
					| (scaleChannel((pixel >> 8) & 0xff, bright) << 8)
					| (scaleChannel((pixel >> 16) & 0xff, bright) << 16)
					| (scaleChannel((pixel >> 24) & 0xff, bright) << 24)
					;
		}
	}

	/**
	 * Dims the surface. (Brightening it changes the surface a bit too)
	 * 
	 * @param bright (128 = normal)
	 */
	public void dim(int bright) {
		_dim(bright);
		repaint();
	}
}
