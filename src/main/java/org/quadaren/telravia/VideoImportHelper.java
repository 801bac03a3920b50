/*
 * Imports images and videos as frames for an LED matrix. Video goes through an external mplayer
 * process, which writes one PNG per frame into a temporary directory. Each PNG then passes through
 * `importFrame`, which scales it down by nearest-pixel sampling, converts it to the profile's
 * color space and inserts it into the frame list. `installCheck` tests beforehand whether mplayer
 * can be run.
 */
package org.quadaren.telravia;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.quadaren.aurinko.Col;
import org.quadaren.aurinko.MatrixProfile;
import org.quadaren.aurinko.Surface;
import org.quadaren.telravia.frames.Frames;
import org.quadaren.telravia.frames.SurfaceFrame;

public class VideoImportHelper {
	/**
	 * Throws IOException if mplayer cannot be started or its first output line, after the notice of
	 * a first run that creates its config file, does not begin with "mplayer " (case ignored).
	 */
	public static void installCheck() throws IOException {
		Process process = Runtime.getRuntime().exec(new String[]{"mplayer", "-version"});
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = br.readLine();
			if (line.startsWith("Creating config file")) line = br.readLine();
			if (!line.toLowerCase().startsWith("mplayer ")) throw new IOException("Unexpected output: '" + line + "'. Should start with 'MPlayer '");
		} finally {
			// Runs in `finally`, so the probe process is terminated even when the output check
			// throws.
			process.destroy();
		}
	}
	public static void importFrame(File fnam, MatrixProfile profile, Vector<Frames> target,
			int targetpos, int w, int h, int delay) throws IOException {
		BufferedImage frame = ImageIO.read(fnam);
		Surface surf = new Surface(w, h);
		// Nearest-pixel sampling: a 640-pixel-wide image imported at `w`=16 gives `xscale`=40, so
		// target column 3 reads source column 120.
		float xscale = (float) frame.getWidth() / w, yscale = (float) frame.getHeight() / h;
		if (profile.colorspace == MatrixProfile.COL_GRAY) {
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int rgb = frame.getRGB((int) (x * xscale), (int) (y * yscale));
					// A weighted sum of 0.3 red, 0.59 green and 0.11 blue; the lowest byte of
					// `rgb` is blue.
					rgb = (int) Math.round((rgb & 0xff) * 0.11 + (rgb >> 8 & 0xff) * 0.59 + (rgb >> 16 & 0xff) * 0.3);
					// The gray level is copied into all four bytes, alpha included.
					surf.setPixel(x, y, rgb | (rgb << 8) | (rgb << 16) | (rgb << 24));
				}
		} else if (profile.colorspace == MatrixProfile.COL_RG) {
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int rgb = frame.getRGB((int) (x * xscale), (int) (y * yscale));
					// Each of red and green is switched fully on only above 128; blue is dropped.
					rgb = (Col.getRValue(rgb) > 128 ? 0x00ff0000 : 0) | (Col.getGValue(rgb) > 128 ? 0x0000ff00 : 0);
					surf.setPixel(x, y, rgb);
				}
		} else {
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					surf.setPixel(x, y, frame.getRGB((int) (x * xscale), (int) (y * yscale)));
		}
		// Inserting shifts the frames already at `targetpos` and after it one place later.
		target.insertElementAt(new SurfaceFrame(surf, delay), targetpos);
	}
	public static void importVideo(String name, MatrixProfile profile, final Vector<Frames> target,
			int targetpos, final int w, final int h, ImportInProgress status) throws IOException {
		// The temp file gives a unique name, which is then deleted and recreated as a directory.
		File dir = File.createTempFile("telravia-import", "vid");
		Process p = null;
		dir.delete();
		dir.mkdir();
		try {
			int vidw = w, vidh = h;
			// Both sides double together until each is at least 64, keeping the ratio. Example:
			// 10x6 becomes 160x96.
			while (vidw < 64 || vidh < 64) {
				vidw *= 2;
				vidh *= 2;
			}
			// Width doubles until it is at least the height. Example: 48x64 first becomes 96x128
			// above, then 192x128 here.
			while (vidh > vidw) {
				vidw *= 2;
			}
			String wh = vidw + ":" + vidh;
			// Its messages are discarded, so a full pipe can never stop mplayer.
			p = new ProcessBuilder(
					"mplayer", "-nosound", "-quiet", "-vo", "png", "-vf", "scale=" + wh, "-aspect", wh, "-fps", "10000", name
						).directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			int code = -1;
			status.setAsyncStatus("Mplayer is reading frames", 0, 0);
			// `waitFor` is retried after an interrupt until the process has finished.
			while (code == -1)
				try {
					code = p.waitFor();
				} catch (InterruptedException e) {
				}
			System.out.println(dir);
			String[] list = dir.list();
			// Names are sorted so frames are inserted in file name order.
			Arrays.sort(list);
			status.setAsyncStatus("Processing data", 0, list.length);
			for (int i = 0; i < list.length; i++) {
				status.setAsyncStatus("Processing frame " + i, i, list.length);
				File f = new File(dir, list[i]);
				// The post-increment places each frame right after the one before, each with a 125
				// ms delay.
				importFrame(f, profile, target, targetpos++, w, h, 125);
				// Each PNG is deleted once imported, so the final `dir.delete()` finds the
				// directory empty.
				f.delete();
			}
		} finally {
			dir.delete();
		}
	}
}
