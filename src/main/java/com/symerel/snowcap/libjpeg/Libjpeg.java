package com.symerel.snowcap.libjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * JPEG writing and JPEG to GIF conversion of one frame.
 */
public class Libjpeg {
	private static Libjpeg sInstance = null;

	public static synchronized Libjpeg getInstance() {
		if(sInstance == null) {
			sInstance = new Libjpeg();
		}
		return sInstance;
	}

	/**
	 * Reduces the pixels to the 6x7x6 colour cube (252 colours) with Floyd-Steinberg error
	 * diffusion. gifencoder then takes the colours as they are; its own quantizing takes seconds
	 * per 480x480 frame.
	 */
	private static void reduceColors(int[] pixels, int width, int height) {
		int[] steps = { 5, 6, 5 };
		int[] cur = new int[(width + 2) * 3];
		int[] next = new int[(width + 2) * 3];
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				int c = pixels[y * width + x];
				int out = 0xff000000;
				for(int ch = 0; ch < 3; ch++) {
					int shift = 16 - 8 * ch;
					int v = Math.max(0, Math.min(255, ((c >> shift) & 0xff) + cur[(x + 1) * 3 + ch] / 16));
					int q = (v * steps[ch] + 127) / 255 * 255 / steps[ch];
					int e = v - q;
					cur[(x + 2) * 3 + ch] += e * 7;
					next[x * 3 + ch] += e * 3;
					next[(x + 1) * 3 + ch] += e * 5;
					next[(x + 2) * 3 + ch] += e;
					out |= q << shift;
				}
				pixels[y * width + x] = out;
			}
			int[] t = cur;
			cur = next;
			next = t;
			Arrays.fill(next, 0);
		}
	}

	/**
	 * Writes width x height pixels (0xAARRGGBB, alpha ignored) as a JPEG of that quality.
	 * Returns 0, or -1 on failure (no file is left then).
	 */
	public int nativeCjpegRgba(int[] pixels, String jpgPath, int width, int height, int quality) {
		File file = new File(jpgPath);
		try {
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			boolean written;
			try {
				written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
			if(written) {
				return 0;
			}
		} catch(Exception e) {
			// 下で削除
		}
		file.delete();
		return -1;
	}

	/**
	 * Decodes the JPEG and writes it as a one-frame GIF of the same size. Returns 0, or -1 on
	 * failure (no file is left then).
	 */
	public int nativeDjpeg(String jpgPath, String gifPath) {
		File file = new File(gifPath);
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(jpgPath);
			if(bitmap != null) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				reduceColors(pixels, width, height);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				try {
					GifEncoder encoder = new GifEncoder(out, width, height, 0);
					encoder.addImage(pixels, width, new ImageOptions());
					encoder.finishEncoding();
				} finally {
					out.close();
				}
				return 0;
			}
		} catch(Exception e) {
			// 下で削除
		}
		file.delete();
		return -1;
	}
}
