package com.symerel.snowcap.giflib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * GIF reading, splitting and assembling. Splitting copies each frame's blocks into a GIF of its
 * own (no re-encoding); assembling encodes with gifencoder.
 */
public class GifLib {
	private static GifLib sInstance = null;

	public static synchronized GifLib getInstance() {
		if(sInstance == null) {
			sInstance = new GifLib();
		}
		return sInstance;
	}

	/** One image of a GIF: byte ranges of its graphics control extension and its image. */
	private static class Frame {
		int gceStart = -1;
		int gceEnd;
		int imageStart;
		int end;
		int left, top, width, height;
		int delay;
	}

	/** Header, logical screen and global colour table, then the frames; null when no GIF. */
	private static class Gif {
		byte[] data;
		int headerEnd;
		ArrayList<Frame> frames = new ArrayList<Frame>();
	}

	private static int u16(byte[] d, int p) {
		return (d[p] & 0xff) | ((d[p + 1] & 0xff) << 8);
	}

	private static int skipSubBlocks(byte[] d, int p) {
		while(d[p] != 0) {
			p += (d[p] & 0xff) + 1;
		}
		return p + 1;
	}

	private static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int)file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int n = 0;
			while(n < data.length) {
				int r = in.read(data, n, data.length - n);
				if(r < 0) {
					throw new IOException("short read");
				}
				n += r;
			}
		} finally {
			in.close();
		}
		return data;
	}

	/** Parses the block structure; with firstOnly it stops after the first image descriptor. */
	private static Gif parse(String path, boolean firstOnly) {
		try {
			byte[] d = readFile(path);
			if(d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
				return null;
			}
			Gif gif = new Gif();
			gif.data = d;
			int p = 13;
			if((d[10] & 0x80) != 0) {
				p += 3 << ((d[10] & 7) + 1);
			}
			gif.headerEnd = p;
			int gce = -1;
			int gceEnd = 0;
			int delay = 0;
			while(p < d.length && d[p] != 0x3b) {
				if(d[p] == 0x21) {
					int next = skipSubBlocks(d, p + 2);
					if((d[p + 1] & 0xff) == 0xf9) {
						gce = p;
						gceEnd = next;
						delay = u16(d, p + 4);
					}
					p = next;
				} else if(d[p] == 0x2c) {
					Frame f = new Frame();
					f.gceStart = gce;
					f.gceEnd = gceEnd;
					f.delay = delay;
					f.imageStart = p;
					f.left = u16(d, p + 1);
					f.top = u16(d, p + 3);
					f.width = u16(d, p + 5);
					f.height = u16(d, p + 7);
					int packed = d[p + 9];
					p += 10;
					if((packed & 0x80) != 0) {
						p += 3 << ((packed & 7) + 1);
					}
					if(firstOnly) {
						gif.frames.add(f);
						return gif;
					}
					p = skipSubBlocks(d, p + 1);
					f.end = p;
					gif.frames.add(f);
					gce = -1;
					delay = 0;
				} else {
					return null;
				}
			}
			return gif;
		} catch(IOException e) {
			return null;
		} catch(ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * {left, top, width, height} of the file's first image; null when the file is no GIF or has
	 * no image.
	 */
	public int[] GetGifInfo(String path) {
		Gif gif = parse(path, true);
		if(gif == null || gif.frames.isEmpty()) {
			return null;
		}
		Frame f = gif.frames.get(0);
		return new int[] { f.left, f.top, f.width, f.height };
	}

	/**
	 * Writes each frame as outPrefix + "000.gif", "001.gif", ... (name order is frame order), each
	 * with the source's header and colour table and the frame's own rectangle. Returns the first
	 * frame's delay in 1/100 s, or -1 when the file is no GIF or a frame can't be written.
	 */
	public int Gifdisasm(String gifPath, String outPrefix) {
		Gif gif = parse(gifPath, false);
		if(gif == null || gif.frames.isEmpty()) {
			return -1;
		}
		byte[] d = gif.data;
		try {
			for(int i = 0; i < gif.frames.size(); i++) {
				Frame f = gif.frames.get(i);
				OutputStream out = new BufferedOutputStream(
					new FileOutputStream(String.format("%s%03d.gif", outPrefix, i)));
				try {
					out.write(d, 0, gif.headerEnd);
					if(f.gceStart >= 0) {
						out.write(d, f.gceStart, f.gceEnd - f.gceStart);
					}
					out.write(d, f.imageStart, f.end - f.imageStart);
					out.write(0x3b);
				} finally {
					out.close();
				}
			}
		} catch(IOException e) {
			return -1;
		}
		return gif.frames.get(0).delay;
	}

	/** The move area {left, top, width, height} clipped to the screen; null when there is none. */
	private static int[] readArea(String areaFile, int width, int height) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(areaFile));
			String line;
			try {
				line = reader.readLine();
			} finally {
				reader.close();
			}
			String[] v = line.trim().split("\\s+");
			int left = Math.max(0, Integer.parseInt(v[0]));
			int top = Math.max(0, Integer.parseInt(v[1]));
			int right = Math.min(width, Integer.parseInt(v[0]) + Integer.parseInt(v[2]));
			int bottom = Math.min(height, Integer.parseInt(v[1]) + Integer.parseInt(v[3]));
			if(right <= left || bottom <= top) {
				return null;
			}
			return new int[] { left, top, right - left, bottom - top };
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Assembles the frame files, in the given order, into one looping GIF with the delay (1/100 s)
	 * on every frame. The first frame is whole; later ones are only the move area that areaFile
	 * gives ("left top width height"), or whole when it gives none. Returns 0, or -1 on failure
	 * (no output file is left then).
	 */
	public int Gifasm(String[] frameFiles, String gifPath, String areaFile, int delay) {
		if(frameFiles == null || frameFiles.length == 0) {
			return -1;
		}
		File gifFile = new File(gifPath);
		boolean success = false;
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(gifFile));
			try {
				GifEncoder encoder = null;
				int[] area = null;
				int width = 0;
				for(int i = 0; i < frameFiles.length; i++) {
					Bitmap bitmap = BitmapFactory.decodeFile(frameFiles[i]);
					if(bitmap == null) {
						return -1;
					}
					ImageOptions options = new ImageOptions().setDelay(delay * 10L, TimeUnit.MILLISECONDS);
					if(encoder == null) {
						width = bitmap.getWidth();
						encoder = new GifEncoder(out, width, bitmap.getHeight(), 0);
						area = readArea(areaFile, width, bitmap.getHeight());
						int[] pixels = new int[width * bitmap.getHeight()];
						bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
						encoder.addImage(pixels, width, options);
					} else {
						int[] r = (area != null) ? area : new int[] { 0, 0, width, bitmap.getHeight() };
						int[] pixels = new int[r[2] * r[3]];
						bitmap.getPixels(pixels, 0, r[2], r[0], r[1], r[2], r[3]);
						options.setLeft(r[0]).setTop(r[1]);
						encoder.addImage(pixels, r[2], options);
					}
				}
				encoder.finishEncoding();
				success = true;
			} finally {
				out.close();
				if(! success) {
					gifFile.delete();
				}
			}
		} catch(Exception e) {
			gifFile.delete();
			return -1;
		}
		return 0;
	}
}
