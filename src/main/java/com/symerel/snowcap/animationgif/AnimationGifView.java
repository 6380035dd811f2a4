/*
 * A SurfaceView that draws on its own thread while its surface exists: surfaceChanged starts the
 * thread and surfaceDestroyed stops it. Each pass of the loop draws the current drawable. If no
 * drawable is set, it draws the thumbnail scaled to the view, and with neither it fills the
 * surface gray. setImageGifFile builds the drawable from cached frames, extracting them on a
 * background thread when needed. The drawable reference is swapped under a lock on this view.
 * After an animated frame the loop waits for the frame delay unless paused.
 */
package com.symerel.snowcap.animationgif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;

import java.io.File;

public class AnimationGifView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private Thread						mThread = null;
	protected SurfaceHolder				mHolder = null;
	/**
	 * volatile so the render thread sees the request made by stopAnimation.
	 */
	protected volatile boolean			mStopFlg = false;
	/**
	 * Only the wait between frames checks this; frame advance follows the drawable's own pause
	 * flag.
	 */
	protected boolean					mGifAnimationPauseFlg = false;
	
	private AnimationGifDrawable		mAnimationGifDrawable = null;
	
	/**
	 * Drawn scaled to the view while no drawable is set.
	 */
	private Bitmap						mThumbnailBitmap = null;
	
	public AnimationGifView(Context context) {
		super(context);
		init(context);
	}

	public AnimationGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AnimationGifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private AnimationGifDrawable getAnimationGifDrawable() {
		// Guards the reference that the extraction thread replaces while the render thread reads
		// it.
		synchronized (this) {
			return mAnimationGifDrawable;
		}
	}
	
	private void init(Context context) {
		// Translucent pixel format and top z-order; the registered callbacks start and stop the
		// render thread.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		getHolder().addCallback(this);
		setFocusable(true);
		setZOrderOnTop(true);
	}
	
	
	private void setAnimationGifDrawable(AnimationGifDrawable animationGifDrawable) {
		synchronized (this) {
			mAnimationGifDrawable = animationGifDrawable;
		}
	}
	
	private void setImageFile(AnimationGifInfo animationGifInfo, int width, int height) {
		Rect rect = new Rect(
			0,
			0,
			width,
			height
		);
		
		// Each call builds a new drawable, so playback starts again at frame 0.
		setAnimationGifDrawable(
				new AnimationGifDrawable(rect, animationGifInfo)
		);
	}
	
	/**
	 * 画像ファイル指定をクリアする
	 */
	public void clearImageFile() {
		// Leaves a non-null drawable with no info and a 0x0 rect: it draws nothing, and the loop
		// no longer falls back to the thumbnail or gray fill.
		setImageFile(null, 0, 0);
	}
	
	protected void draw(Canvas canvas, AnimationGifDrawable animationGifDrawable) {
		animationGifDrawable.draw(canvas);
	}
	
	public boolean getGifAnimationPause() {
		return mGifAnimationPauseFlg;
	}
	
	public Bitmap getImageBitmap() {
		Bitmap ret = null;
		
		synchronized (this) {
			if(mAnimationGifDrawable != null) {
				ret = mAnimationGifDrawable.getImageBitmap();
			}
		}
		
		return ret;
	}
	
	/**
	 * True only when the file exists and the cache already holds extracted frames for data, found
	 * with the same false-flag query setImageGifFile uses.
	 */
	public boolean isGifFileSet(final File file, final String data) {
		boolean ret = false;
		
		if(file != null) {
			if(file.exists()) {
				File [] files = SnowcapDownloadCache.getInstance().getCacheDisasmImages(
					data,
					false
				);
				
				if(files != null) {
					ret = true;
				}
			}
		}
		
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	}

	@Override
	public void run() {
		while(! mStopFlg) {
			try {
				AnimationGifDrawable animationGifDrawable = getAnimationGifDrawable();
				// A thumbnail set before any drawable is drawn in the drawable's place.
				if(animationGifDrawable != null || mThumbnailBitmap != null) {
					if(mHolder != null) {
						// lockCanvas returns null while the surface is unavailable; the frame is
						// then skipped and the loop tries again.
						Canvas canvas = mHolder.lockCanvas();
						if(canvas != null) {
							canvas.save();
							
							if(animationGifDrawable != null) {
								draw(canvas, animationGifDrawable);
							} else {
								// thumbnail をセットされていれば表示し、なければ空白表示
								if(mThumbnailBitmap != null) {
									Rect src = new Rect(
										0,
										0,
										mThumbnailBitmap.getWidth(),
										mThumbnailBitmap.getHeight()
									);

									Rect dst = new Rect(
										0,
										0,
										getWidth(),
										getHeight()
									);
									
									canvas.drawBitmap(
										mThumbnailBitmap,
										src,
										dst,
										null
									);
								} else {
									canvas.drawARGB(170, 255,255,255);
								}
							}
							
							canvas.restore();
							mHolder.unlockCanvasAndPost(canvas);
						}
					}
					
					if(animationGifDrawable != null && ! getGifAnimationPause()) {
						long delay = animationGifDrawable.getDelay();
						// Single images or a zero delay are redrawn right away with no wait.
						if(animationGifDrawable.hasFileList() && (delay > 0)) {
							try {
								// delay is multiplied by 10 for milliseconds and waited in 10 ms
								// steps: a delay of 8 waits at least 80 ms; an interrupt ends the
								// wait early.
								long sleepInterval = delay * 10;
								final long t = System.currentTimeMillis();
								while (System.currentTimeMillis() - t < sleepInterval) {
									Thread.sleep(10);
								}
							} catch (InterruptedException e) {
								// いったん無視
							}
						}
					}
				} else {
					if(mHolder != null) {
						Canvas canvas = mHolder.lockCanvas();
						if(canvas != null) {
							canvas.save();
							// Opaque gray while neither a drawable nor a thumbnail is set.
							canvas.drawARGB(255, 128, 128, 128);
							canvas.restore();
							mHolder.unlockCanvasAndPost(canvas);
						}
					}
				}
			} catch(Exception e) {
				// 基本、無視
			}
		}
	}
	
	public void setGifAnimationPause(boolean pause) {
		mGifAnimationPauseFlg = pause;
	}
	
	/**
	 * 指定されたgif画像ファイルを展開する
	 * @param file  画像ファイルオブジェクト
	 */
	public void setImageGifFile(final File file, final String data, final int width, final int height) {
		if(file != null) {
			if(file.exists()) {
				// Registers the file under data only once, so later cache lookups by data can find
				// it.
				if(SnowcapDownloadCache.getInstance().getCacheImage(data) == null) {
					SnowcapDownloadCache.getInstance().setCacheImage(
						data,
						null,
						file,
						null,
						0,
						null
					);
				}
				
				File [] files = SnowcapDownloadCache.getInstance().getCacheDisasmImages(
					data,
					false
				);
				
				if(files == null) {
					// 展開済みの画像がなければ、別スレッドで展開してから再設定する
					new Thread() {
						@Override
						public void run() {
							AnimationGifInfo info = new AnimationGifInfo();
							info.mFile = file;
							info.mFileList = SnowcapDownloadCache.getInstance().getCacheDisasmImages(
								data,
								true
							);
							// The call that extracts the frames returns null; they are read from the
							// cache once it is done. A file that cannot be extracted is set as it is.
							if(info.mFileList == null) {
								info.mFileList = SnowcapDownloadCache.getInstance().getCacheDisasmImages(
									data,
									false
								);
							}
							info.delay = SnowcapDownloadCache.getInstance().getCacheDelay(
								data
							);
							
							// Runs on the extraction thread; the lock in setAnimationGifDrawable
							// hands the new drawable to the render loop.
							setImageFile(info, width, height);
						}
					}.start();
				} else {
					// Frames already extracted: build the info and swap it in on the caller's
					// thread.
					AnimationGifInfo info = new AnimationGifInfo();
					info.mFile = file;
					info.mFileList = files;
					info.delay = SnowcapDownloadCache.getInstance().getCacheDelay(data);
					setImageFile(info, width, height);
				}
			}
		}
	}
	
	/**
	 * thumbnail のbitmap をセット。
	 * 画像がまだセットされていない時に、thumbnailを表示したいときに使用
	 * @param bitmap  bitmap オブジェクト
	 */
	public void setThumbnailBitmap(Bitmap bitmap) {
		mThumbnailBitmap = bitmap;
	}
	
	public void startAnimation() {
		// Starts at most one thread; a repeated surfaceChanged keeps the running one.
		if(mThread == null) {
			mStopFlg = false;
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	public void stopAnimation() {
		mStopFlg = true;
		// Busy-waits until the render thread sees mStopFlg and exits, so no drawing touches the
		// surface once this returns.
		while(mThread != null) {
			if(!mThread.isAlive()) {
				break;
			}
		}
		mThread = null;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The loop draws only once mHolder is set.
		mHolder = holder;
		startAnimation();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopAnimation();
	}
}
