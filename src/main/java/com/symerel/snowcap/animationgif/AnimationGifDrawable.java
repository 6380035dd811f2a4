/*
 * Renders either one still image or a sequence of extracted GIF frame files into an RGB_565
 * offscreen bitmap the size of the bounds, then copies that bitmap onto the caller's canvas. draw
 * chooses the frame path when the AnimationGifInfo has mFileList, otherwise the single-file path.
 * Frame 0 paints the whole first bitmap, decoded from mFile and cached in the info. Later frames
 * paint only the region GifLib.GetGifInfo reports, placed through the scale matrix built on that
 * first decode. The offscreen persists, so each patch lands on the previous picture; mIndex lives
 * in the shared info and advances after each drawn frame unless paused.
 */
package com.symerel.snowcap.animationgif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.symerel.snowcap.Misc;
import com.symerel.snowcap.giflib.GifLib;

import java.io.File;

public class AnimationGifDrawable extends Drawable {
	/**
	 * Scale from the first bitmap's size to the bounds; null until getImageBitmap first decodes
	 * mFile, and later frame patches are placed through it.
	 */
	private Matrix mMatrix = null;
	
	/**
	 * When set, frames still draw but drawAnimationGif leaves mIndex where it is.
	 */
	private boolean mPauseFlg = false;
	private AnimationGifInfo mAnimationGifInfo = null;
	
	/**
	 * Kept between calls so each partial frame patch is drawn over the previous frame's pixels;
	 * null when the bounds have no area.
	 */
	private Bitmap mOffscreen = null;		// 再描画用オフスクリーン
	
	public AnimationGifDrawable(Rect rect, AnimationGifInfo animationGifInfo) {
		super();
		
		// コンストラクタで AnimationGifInfo があれば、最初から描画する
		if(animationGifInfo != null) {
			animationGifInfo.mIndex = 0;
		}
		
		setAnimationGifInfo(animationGifInfo);
		setBounds(rect);
		
		// A zero-size rect, such as the 0x0 one clearImageFile in AnimationGifView passes, leaves
		// mOffscreen null, so both draw paths return without drawing.
		if(0 < rect.height() && 0 < rect.width()) {
			mOffscreen = Bitmap.createBitmap(
				rect.width(),
				rect.height(),
				Bitmap.Config.RGB_565
			);
		}
	}

	private void drawAnimationGif(Canvas canvas, AnimationGifInfo animationGifInfo) {
		if(mOffscreen == null) {
			return;
		}
		
		Canvas offscreen = new Canvas(mOffscreen);
		try {
			// An empty mFileList throws here; the catch swallows it and the unchanged offscreen is
			// still copied out.
			File file = animationGifInfo.mFileList[animationGifInfo.mIndex];
			if((file == null) || ! file.exists()) {
				offscreen.drawColor(Color.CYAN);
				return;
			}
			
			// The four values are read as x, y, width and height of the changed region, as srcRect
			// below shows.
			int[] f = GifLib.getInstance().GetGifInfo(
				file.getAbsolutePath()
			);
			
			// 範囲情報が取れなければ、描画もフレーム送りもしない
			if((f == null) || (f.length != 4)) {
				// The finally block still copies the offscreen, so the previous picture stays on
				// screen and the index does not move.
				return;
			}
			
			// 最初のファイルならば、全体の大枠を適当に作成。
			if(0 == animationGifInfo.mIndex) {
				// Frame 0 redraws the whole picture from the cached first bitmap, whose first load
				// also creates mMatrix.
				Bitmap bitmap = getImageBitmap();
				// Without the first image the frame is skipped, so the later frames still play.
				if(bitmap != null) {
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();
					offscreen.drawBitmap(
						bitmap, 
						new Rect(0, 0, bitmapWidth, bitmapHeight),
						getBounds(),
						null);
				}
			} else {
				// 差分画像を読み込む
				Bitmap subBitmap = Misc.getBitmapAvoidOOM(
					file.getAbsolutePath(),
					Bitmap.Config.RGB_565,
					1
				);
				if(subBitmap != null) {
					// With a scale-only matrix, mapping f[2],f[3] scales the patch size; e.g.
					// scale 0.5 and f = {20,10,40,30} give src (20,10)-(60,40) and dst
					// (10,5)-(30,20). If mMatrix is still null, mapPoints throws, so this frame is
					// not drawn and the index does not advance.
					float pos1[] = {
						f[0], f[1],
					};
					float pos2[] = {
						f[2], f[3],
					};
					
					// 実際の座標位置を計算。
					mMatrix.mapPoints(pos1);
					mMatrix.mapPoints(pos2);
					
					float dstLeft = pos1[0];
					float dstTop = pos1[1];
					float dstRight = dstLeft + pos2[0];
					float dstBottom = dstTop + pos2[1];
					
					Rect srcRect = new Rect(f[0], f[1], f[0] + f[2], f[1] + f[3]);
					RectF dstRectF = new RectF(dstLeft, dstTop, dstRight, dstBottom);
					
					// The clip belongs to this per-call Canvas, so it limits only this patch and
					// is gone on the next call.
					offscreen.clipRect(dstRectF);
					
					offscreen.drawBitmap(
						subBitmap,
						srcRect,
						dstRectF,
						null
					);
				}
			}
			
			if(! getPause()) {
				// Wraps to 0 after the last frame: with 5 files the order is 0,1,2,3,4,0.
				if(animationGifInfo.mIndex < (animationGifInfo.mFileList.length - 1)) {
					animationGifInfo.mIndex++;
				} else {
					animationGifInfo.mIndex = 0;
				}
			}
		} catch(Exception e) {
			// いったん無視。
		} finally {
			// Runs after any failure or early return inside the try, so the last offscreen
			// contents are shown every time.
			canvas.drawBitmap(mOffscreen, 0, 0, null);
		}
	}
	
	public static void drawEmptyImage(Canvas canvas, int color) {
		canvas.drawColor(color);
	}

	private void drawImage(Canvas canvas, Bitmap bitmap, Matrix scrollMatrix) {
		// Copies mMatrix so the optional scroll transform is applied after the bitmap scale
		// without altering the shared matrix.
		Matrix m = new Matrix(mMatrix);
		if(scrollMatrix != null) {
			m.postConcat(scrollMatrix);
		}
		
		canvas.drawBitmap(bitmap, m, null);
	}

	private void drawImage(Canvas canvas, AnimationGifInfo animationGifInfo) {
		if(mOffscreen == null) {
			return;
		}
		
		Canvas offscreen = new Canvas(mOffscreen);
		try {
			if(animationGifInfo.mFile != null) {
				// The decoded bitmap is cached in the info, so only the first call reads the file.
				Bitmap bitmap = getImageBitmap();
		
				if(bitmap != null) {
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();
					offscreen.drawBitmap(
						bitmap, 
						new Rect(0, 0, bitmapWidth, bitmapHeight),
						getBounds(),
						null);
				}
			} else {
				offscreen.drawColor(Color.YELLOW);
			}
		} catch(Exception e) {
			// いったん無視。
		} finally {
			canvas.drawBitmap(mOffscreen, 0, 0, null);
		}
	}
	
	private int getHeight() {
		return getBounds().height();
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	public int getWidth() {
		return getBounds().width();
	}

	@Override
	public void draw(Canvas canvas) {
		draw(canvas, mAnimationGifInfo);
	}
	
	/**
	 * Draws the bitmap straight onto the canvas through mMatrix, bypassing the offscreen; a null
	 * bitmap is ignored.
	 */
	public void draw(Canvas canvas, Bitmap bitmap) {
		try {
			if(bitmap != null) {
				drawImage(canvas, bitmap);
			}
		} catch(Exception e) {
			// いったん無視
		}
	}
	
	public void draw(Canvas canvas, AnimationGifInfo animationGifInfo) {
		try {
			if(animationGifInfo != null) {
				// mFileList is checked first, so an info holding both frames and a source file
				// plays as an animation.
				if(animationGifInfo.mFileList != null) {
					// gifファイルの状態
					drawAnimationGif(canvas, animationGifInfo);
				} else if(animationGifInfo.mFile != null) {
					// jpegやpngの状態
					drawImage(canvas, animationGifInfo);
				}
			}
		} catch(Exception e) {
			// いったん無視
		}
	}
	
	public void drawImage(Canvas canvas, Bitmap bitmap) {
		drawImage(canvas, bitmap, null);
	}

	/**
	 * 画像を連続表示している時のフレーム間時間を返す
	 */
	public long getDelay() {
		// Returns 0 when nothing is set; AnimationGifView skips the wait when this is 0.
		return (mAnimationGifInfo != null) ? (mAnimationGifInfo.delay) : (0);
	}
	
	/**
	 * 画像ファイルを返す
	 * @return  セットされていれば ファイルオブジェクト、セットされていなければ nullを返す
	 */
	public File getFile() {
		return (mAnimationGifInfo != null) ? (mAnimationGifInfo.mFile) : (null);
	}
	
	/**
	 * Returns the cached first bitmap, or decodes mFile once, caches it and builds mMatrix; e.g.
	 * 200x100 bounds and a 400x200 bitmap give scale 0.5 on both axes. Returns null with no info,
	 * no file, or a failed decode.
	 */
	public Bitmap getImageBitmap() {
		Bitmap ret = null;
		
		if(mAnimationGifInfo != null) {
			if(mAnimationGifInfo.mFirstBitmap != null) {
				ret = mAnimationGifInfo.mFirstBitmap;
			} else if(mAnimationGifInfo.mFile != null) {
				Bitmap bitmap = Misc.getBitmapAvoidOOM(
					mAnimationGifInfo.mFile.getAbsolutePath(),
					Bitmap.Config.RGB_565,
					1
				);
				ret = bitmap;
				if(bitmap != null) {
					if(mAnimationGifInfo.mFirstBitmap == null) {
						mAnimationGifInfo.mFirstBitmap = bitmap;
						
						// bitmapの比率を合わせる。
						mMatrix = new Matrix();
						mMatrix.postScale(
							(float)getWidth() / (float)bitmap.getWidth(),
							(float)getHeight() / (float)bitmap.getHeight()
						);
					}
				}
			}
		}
		
		return ret;
	}

	@Override
	public int getOpacity() {
		return 0;
	}
	
	public boolean getPause() {
		return mPauseFlg;
	}

	public boolean hasFileList() {
		boolean ret = false;
		// An empty array counts as no list, so AnimationGifView applies no frame delay for it.
		if((mAnimationGifInfo != null) && (mAnimationGifInfo.mFileList != null) && (mAnimationGifInfo.mFileList.length > 0)) {
			ret = true;
		}
		
		return ret;
	}
	
	public void setAnimationGifInfo(AnimationGifInfo animationGifInfo) {
		synchronized (this) {
			// 引数のAnimationGifInfo を AnimationGifInfoクラスのメンバ変数に
			// セットし、先頭のアニメーションから再生するようにする
			if(animationGifInfo != null) {
				animationGifInfo.mIndex = 0;
			}
			mAnimationGifInfo = animationGifInfo;
		}
	}
	
	public void setPause(boolean pause) {
		mPauseFlg = pause;
	}
}
