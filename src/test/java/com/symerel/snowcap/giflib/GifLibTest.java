/*
 * Tests GifLib's GIF calls on real files: Gifdisasm splits a GIF into one-frame files and returns
 * its delay, GetGifInfo reports a file's image rectangle as {left, top, width, height}, and Gifasm
 * joins files into one GIF. Input GIFs come from writeGif, which uses the gifencoder library;
 * another test builds frames through Libjpeg and assembles them with
 * AnimationGifUtil.createGifFile. The last test checks that bad input gives null or -1 and leaves
 * no output file.
 */
package com.symerel.snowcap.giflib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.symerel.snowcap.Constants;
import com.symerel.snowcap.TestSupport;
import com.symerel.snowcap.animationgif.AnimationGifUtil;
import com.symerel.snowcap.libjpeg.Libjpeg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GifLibTest {

	private final GifLib lib = GifLib.getInstance();
	/**
	 * Every test writes into the application's cache directory, and some reuse the same names,
	 * such as a.gif and out.gif.
	 */
	private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

	/**
	 * Writes a GIF as a device would hold one: frame 0 whole in colors[0], frame i (i > 0) only the
	 * rectangle rects[i - 1] = {left, top, width, height} in colors[i].
	 */
	public static File writeGif(File file, int size, int delay, int[] colors, int[]... rects) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// The logical screen is size × size; the last argument is the encoder's loop count.
		GifEncoder encoder = new GifEncoder(out, size, size, 0);
		for (int i = 0; i < colors.length; i++) {
			// Frame 0 always fills the whole screen; a later frame i is drawn only inside its
			// rectangle.
			int[] r = (i == 0) ? new int[] { 0, 0, size, size } : rects[i - 1];
			int[] pixels = new int[r[2] * r[3]];
			Arrays.fill(pixels, colors[i]);
			// r[2] is the row width; the delay is passed in hundredths of a second as delay × 10
			// ms, so delay 7 is 70 ms and Gifdisasm returns 7.
			encoder.addImage(pixels, r[2], new ImageOptions().setLeft(r[0]).setTop(r[1]).setDelay(delay * 10, TimeUnit.MILLISECONDS));
		}
		encoder.finishEncoding();
		out.close();
		return file;
	}

	private static int pixel(File file, int x, int y) {
		// Masking off alpha leaves 0xRRGGBB, the form the tests compare against.
		return BitmapFactory.decodeFile(file.getAbsolutePath()).getPixel(x, y) & 0xffffff;
	}

	private static void assertNear(int expected, int actual) {
		// Compares blue, green and red one byte at a time and allows each to differ by up to 39,
		// enough for a JPEG round trip; for example 0xc0 expected and 0xa0 actual differ by 32 and
		// pass.
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Integer.toHexString(actual), Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 40);
	}

	@Test
	public void disasmWritesOneFileEachInFrameOrderKeepingRectanglesAndReturnsDelay() throws Exception {
		File gif = writeGif(new File(dir, "a.gif"), 480, 7, new int[] { 0xff0000, 0x00ff00, 0x0000ff },
				new int[] { 10, 20, 30, 40 }, new int[] { 100, 200, 50, 60 });
		File out = new File(dir, "disasm");
		out.mkdir();

		assertEquals(7, lib.Gifdisasm(gif.getAbsolutePath(), out + "/out"));

		String[] names = out.list();
		Arrays.sort(names);
		// Output names are the given prefix plus a three-digit frame index plus .gif.
		assertArrayEquals(new String[] { "out000.gif", "out001.gif", "out002.gif" }, names);
		File[] frames = out.listFiles();
		Arrays.sort(frames);
		assertArrayEquals(new int[] { 0, 0, 480, 480 }, lib.GetGifInfo(frames[0].getAbsolutePath()));
		assertArrayEquals(new int[] { 10, 20, 30, 40 }, lib.GetGifInfo(frames[1].getAbsolutePath()));
		assertArrayEquals(new int[] { 100, 200, 50, 60 }, lib.GetGifInfo(frames[2].getAbsolutePath()));
		// Each frame file decodes alone, on the logical screen, with its image at its rectangle.
		assertEquals(0xff0000, pixel(frames[0], 5, 5));
		assertEquals(0x00ff00, pixel(frames[1], 15, 25));
		assertEquals(0x0000ff, pixel(frames[2], 120, 230));
	}

	@Test
	public void exportFramesFromLibjpegAssembleIntoSquareGifWithMoveAreaFrames() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.mountSdCard();
		// The move-area file holds "left top width height"; createGifFile applies it to the later
		// frames, as the check on parts[2] confirms.
		File area = new File(Constants.getAppSubDir(app, ".cggen_area"), "area");
		Files.write(area.toPath(), "40 60 100 80\n".getBytes());
		// Opaque ARGB colors; alpha is masked off before comparing.
		int[] colors = { 0xffc03020, 0xff2080e0, 0xff40c040 };
		File[] frames = new File[colors.length];
		for (int i = 0; i < colors.length; i++) {
			int[] pixels = new int[480 * 480];
			Arrays.fill(pixels, colors[i]);
			String jpg = dir + "/rgba_" + i + ".gif.jpg";
			frames[i] = new File(dir, "rgba_00" + i + ".gif");
			assertEquals(0, Libjpeg.getInstance().nativeCjpegRgba(pixels, jpg, 480, 480, 100));
			// Byte 1 of a JPEG file is 0xD8, the second byte of the start-of-image marker, so the
			// encoder really wrote JPEG.
			assertEquals((byte) 0xd8, Files.readAllBytes(new File(jpg).toPath())[1]);
			// Decodes the JPEG into the frame file named rgba_00i.gif that createGifFile takes.
			assertEquals(0, Libjpeg.getInstance().nativeDjpeg(jpg, frames[i].getAbsolutePath()));
		}
		File gif = new File(Constants.getAppSubDir(app, "animation"), "export.gif");

		assertTrue(AnimationGifUtil.createGifFile(app, frames, gif, 4));

		assertArrayEquals(new int[] { 0, 0, 480, 480 }, lib.GetGifInfo(gif.getAbsolutePath()));
		File out = new File(dir, "exported");
		out.mkdir();
		assertEquals(4, lib.Gifdisasm(gif.getAbsolutePath(), out + "/f"));
		File[] parts = out.listFiles();
		Arrays.sort(parts);
		assertEquals(3, parts.length);
		// The last frame covers only the move area: x 40 to 139 and y 60 to 139.
		assertArrayEquals(new int[] { 40, 60, 100, 80 }, lib.GetGifInfo(parts[2].getAbsolutePath()));
		assertNear(colors[0] & 0xffffff, pixel(parts[0], 200, 300));
		// (139, 139) is the last pixel inside the area, since 40 + 100 − 1 = 139 and 60 + 80 − 1 =
		// 139.
		assertNear(colors[2] & 0xffffff, pixel(parts[2], 139, 139));
	}

	@Test
	public void asmKeepsLaterFramesWholeWithoutMoveArea() throws Exception {
		File a = writeGif(new File(dir, "a.gif"), 64, 1, new int[] { 0xff0000 });
		File b = writeGif(new File(dir, "b.gif"), 64, 1, new int[] { 0x0000ff });
		File gif = new File(dir, "out.gif");

		// dir + "/none" is a move-area path that does not exist, so no area is applied; Gifasm
		// returns 0 on success.
		assertEquals(0, lib.Gifasm(new String[] { a.getPath(), b.getPath() }, gif.getPath(), dir + "/none", 3));

		File out = new File(dir, "whole");
		out.mkdir();
		assertEquals(3, lib.Gifdisasm(gif.getPath(), out + "/f"));
		// The second frame spans the whole 64×64 screen instead of a smaller rectangle.
		assertArrayEquals(new int[] { 0, 0, 64, 64 }, lib.GetGifInfo(out + "/f001.gif"));
		assertEquals(0x0000ff, pixel(new File(out, "f001.gif"), 0, 0));
	}

	@Test
	public void failuresReturnNullOrMinusOneAndLeaveNoFile() throws Exception {
		File text = new File(dir, "notes.gif");
		Files.write(text.toPath(), "not a picture".getBytes());
		File gif = new File(dir, "out.gif");

		assertNull(lib.GetGifInfo(text.getPath()));
		assertNull(lib.GetGifInfo(dir + "/missing.gif"));
		// A file that is not a GIF gives -1, and no partial first-frame file is left behind.
		assertEquals(-1, lib.Gifdisasm(text.getPath(), dir + "/f"));
		assertFalse(new File(dir, "f000.gif").exists());
		File a = writeGif(new File(dir, "a.gif"), 64, 1, new int[] { 0xff0000 });
		// One unreadable input fails the whole assembly, even though a.gif is valid.
		assertEquals(-1, lib.Gifasm(new String[] { a.getPath(), text.getPath() }, gif.getPath(), dir + "/none", 3));
		assertFalse(gif.exists());
		// An empty input list also gives -1.
		assertEquals(-1, lib.Gifasm(new String[0], gif.getPath(), dir + "/none", 3));
		assertEquals(-1, Libjpeg.getInstance().nativeDjpeg(text.getPath(), gif.getPath()));
		assertFalse(gif.exists());
	}
}
