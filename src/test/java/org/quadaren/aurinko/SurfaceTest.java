/*
 * Tests Surface's text form, sprite drawing with a colour key and clipping at the edges,
 * per-channel dimming and byte rotation, and lines drawn with a negative length.
 */
package org.quadaren.aurinko;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidParameterException;

import org.junit.jupiter.api.Test;

class SurfaceTest {

    @Test
    void textFormRoundTripsGrayColourAndTrailingBlackPixels() {
        Surface s = new Surface(4, 1);
        s.setPixel(0, 0, 0x05050505);
        s.setPixel(1, 0, 0x00ff0000);
        s.setPixel(2, 0, 0x00000012);
        s.setColorKey(0x00ff0000);
        // The black fourth pixel does not show in the text, yet the round trip below restores all
        // four pixels and the colour key.
        assertEquals("4:1:ff0000:5:ff0000:012", s.toString());
        Surface back = new Surface(s.toString());
        assertEquals(4, back.getWidth());
        // lock(true) returns the pixel array, so the two surfaces are compared pixel by pixel.
        assertArrayEquals(s.lock(true), back.lock(true));
        assertEquals(0x00ff0000, back.getColorKey());
        // A string holding only a width is refused with InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> new Surface("4"));
    }

    @Test
    void drawSkipsTheColourKeyAndClipsAtTheEdges() {
        Surface sprite = new Surface(2, 2);
        sprite.clear(0x0000ff00);
        sprite.setPixel(0, 0, 0x11111111);
        sprite.setColorKey(0x0000ff00);
        Surface target = new Surface(3, 3);
        target.clear(0x22222222);
        // Drawn at 2,2, the 2 by 2 sprite is clipped, so only its own pixel 0,0 lands inside the 3
        // by 3 target.
        target.draw(2, 2, sprite);
        target.draw(0, 0, sprite);
        assertEquals(0x11111111, target.getPixel(0, 0));
        // Sprite pixels equal to the colour key leave the target's pixel as it was.
        assertEquals(0x22222222, target.getPixel(1, 0));
        assertEquals(0x11111111, target.getPixel(2, 2));
        // With OPAQUE as the key, every pixel is copied, the former key colour included.
        sprite.setColorKey(Surface.OPAQUE);
        target.draw(0, 0, sprite);
        assertEquals(0x0000ff00, target.getPixel(1, 1));
    }

    @Test
    void dimAndColourShiftWorkPerChannel() {
        Surface s = new Surface(1, 1);
        s.setPixel(0, 0, 0x80402010);
        // Each channel is scaled on its own: 0x80 at 64 becomes 0x40, and the low channel 0x10
        // becomes 0x08.
        s.dim(64);
        assertEquals(0x40201008, s.getPixel(0, 0));
        // 255 brightens: 0x40 becomes 0x7f and 0x08 becomes 0x0f, each rounded down.
        s.dim(255);
        assertEquals(0x7f3f1f0f, s.getPixel(0, 0));
        // 256 is out of range and throws.
        assertThrows(IndexOutOfBoundsException.class, () -> s.dim(256));
        s.setPixel(0, 0, 0x04030201);
        // Right rotation moves each byte down one place and the lowest byte to the top: 0x04030201
        // becomes 0x01040302.
        s.colorShiftRight();
        assertEquals(0x01040302, s.getPixel(0, 0));
        s.colorShiftLeft();
        s.colorShiftLeft();
        assertEquals(0x03020104, s.getPixel(0, 0));
        // a rotation for every value, the top byte included
        s.setPixel(0, 0, 0x80ff0000);
        s.colorShiftLeft();
        assertEquals(0xff000080, s.getPixel(0, 0));
        s.setPixel(0, 0, 0x80ff0001);
        s.colorShiftRight();
        assertEquals(0x0180ff00, s.getPixel(0, 0));
        // the named colours sit in the channels that Col reads them from
        assertEquals(Col.RGBW(255, 0, 0, 0), Col.RED);
        assertEquals(255, Col.getBValue(Col.BLUE));
    }

    @Test
    void linesWithANegativeLengthRunBackAndStopAtTheEdge() {
        Surface s = new Surface(4, 3);
        s.hline(2, 1, -5, 0x11111111);
        // Row 1 gets only x 0 and 1: from x 2 with length -5 the run covers 2-5 = -3 up to, but
        // not including, the start column 2, clipped at the left edge.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0x11111111, 0x11111111, 0, 0, 0, 0, 0, 0}, s.lock(true));
        s.clear(0);
        // Likewise from y 1 with length -4 only y 0 is set in column 1.
        s.vline(1, 1, -4, 0x22222222);
        assertArrayEquals(new int[] {0, 0x22222222, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, s.lock(true));
    }
}
