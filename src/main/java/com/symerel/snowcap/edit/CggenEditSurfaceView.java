/*
 * A square SurfaceView runs a drawing thread that repeatedly asks a CggenEditManager for a frame.
 * It paces each draw to the manager's wait time and draws the frame scaled by mMatrix. Touches are
 * mapped back through the inverse matrix and sent to Cggen.OnTouch with mMove. surfaceCreated
 * sizes the view and starts the thread, surfaceChanged allocates the preview buffers, and
 * surfaceDestroyed stops the thread and frees them. The remaining public methods forward settings
 * and export commands to the manager or Cggen.
 */
package com.symerel.snowcap.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.symerel.snowcap.Constants;
import com.symerel.snowcap.cggen.Cggen;

public class CggenEditSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {

	private CggenEditManager mCggenEditManager = null;

	private byte[] mFrame;

	
	/**
	 * Scales CG coordinates to the square side of the view; it is built in surfaceCreated.
	 */
	private Matrix mMatrix;

	private SurfaceHolder mHolder;
	/**
	 * Value passed to Cggen.OnTouch: 255 when moving is on, 0 when off.
	 */
	protected int mMove;

	private volatile boolean mThreadRun;
	/**
	 * The drawing thread of the current surface; a thread of an earlier surface ends at its next
	 * pass.
	 */
	private volatile Thread mThread;
	private int mPreviewWidth = Constants.IMAGE_WIDTH;
	private int mPreviewHeight = Constants.IMAGE_HEIGHT;
	
	private long mCameraRecStartTime = 0;
	private long mCameraRecEndTime = 0;

	public CggenEditSurfaceView(Context context, Handler handler, long startTime, long endTime) {
		super(context);
		
		// カメラの撮影開始時間、撮影終了時間
		mCameraRecStartTime = startTime;
		mCameraRecEndTime = endTime;
		
		// The manager gets the recording length in milliseconds, end minus start.
		mCggenEditManager = new CggenEditManager(context, handler, (mCameraRecEndTime - mCameraRecStartTime));
		mHolder = getHolder();
		mHolder.addCallback(this);
		
		mMove = 255;
		mPreviewWidth = Constants.IMAGE_WIDTH;
        mPreviewHeight = Constants.IMAGE_HEIGHT;
        mFrame = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
	}

	public void forceStopSaveGif() {
		if (mCggenEditManager != null)
			mCggenEditManager.forceStopSaveGif();

	}

	public boolean getLoop() {
		if (mCggenEditManager == null)
			return false;
		return mCggenEditManager.getLoop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Points are mapped from view coordinates back to CG coordinates; if the matrix cannot be
		// inverted, the raw coordinates are used.
		float[] touch = new float[] { event.getX(), event.getY() };
		float[] result = new float[] { event.getX(), event.getY() };
		Matrix matrix = new Matrix();
		if (mMatrix.invert(matrix)) {
			matrix.mapPoints(result, touch);
		}
		// Only down and move events reach Cggen; up and cancel do nothing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Cggen.OnTouch((int) result[0], (int) result[1], mMove);
			break;
		case MotionEvent.ACTION_UP:
		    break;
		case MotionEvent.ACTION_CANCEL:
		    break;
		case MotionEvent.ACTION_MOVE:
			Cggen.OnTouch((int) result[0], (int) result[1], mMove);
			break;
		}

		// Returning true consumes the down event, which Android needs in order to deliver the
		// following move events.
		return true;
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
        long endTime;
        
		mThreadRun = true;
		long waitMs = 0;
        // The identity check makes a thread from an earlier surface exit once surfaceCreated has
        // started a new one.
        while (mThreadRun && mThread == Thread.currentThread()) {
        	// The wait is read on each pass, so speed and smoothness changes apply to the very
        	// next frame.
        	if(mCggenEditManager != null)
        		waitMs = mCggenEditManager.getWaitTimeMillisecond();
        	else
        		mThreadRun = false;
        	
            Bitmap bitmap = null;
            // Any exception from processLoop, including the rethrown GIF_ERROR, ends the loop.
            try {
                bitmap = mCggenEditManager.processLoop(mFrame,mPreviewWidth, mPreviewHeight);
            } catch (Exception e) {
                e.printStackTrace();
                mThreadRun = false;
            }

            // processLoop returns null during export passes, so those passes run with no sleep and
            // no draw.
            if (bitmap != null) {
                endTime = System.currentTimeMillis();
                long length = endTime - startTime;
                // Sleeps for the rest of the interval measured since the last post, e.g. waitMs
                // 100 with 30 ms elapsed sleeps 70 ms.
                if (length <= waitMs) {
                    try {
                        Thread.sleep(waitMs - length);
                    } catch (InterruptedException e) {
                    }
                }

                // lockCanvas can return null when the surface is not ready; startTime is reset
                // only after a frame is posted.
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null) {
                    canvas.drawBitmap(bitmap, mMatrix, null);
                    mHolder.unlockCanvasAndPost(canvas);
                    startTime = System.currentTimeMillis();
                }
            }
        }
	}

	public void setColorMask(boolean colorMask) {
		Cggen.CmdSetColorMask(colorMask);
	}

	/* リピート設定 */
	public void setLoop(boolean repeat) {

		if (mCggenEditManager != null) {
			mCggenEditManager.setLoop(repeat);
		}
	}

	public void setMoveOff() {

		mMove = 0;
	}

	public void setMoveOn() {

		mMove = 255;
	}

	public void setSmooth(float smooth) {
		if (mCggenEditManager != null) {
			mCggenEditManager.setSmooth(smooth);
		}
	}

	/* スピード設定 */
	public void setSpeed(float speed) {
		if (mCggenEditManager != null) {
			mCggenEditManager.setSpeed(speed);
		}
	}

	public void startSaveGif() {

		if (mCggenEditManager != null) {
			mCggenEditManager.startSaveGif();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Buffers are sized to the preview size, not the surface size, and are reallocated on
		// every surface change.
		mCggenEditManager.onPreviewStarted(mPreviewWidth, mPreviewHeight);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The side of the square is the shorter dimension, e.g. 1080 × 1920 gives 1080.
		int size = Math.min(getWidth(), getHeight());
		setLayoutParams(new RelativeLayout.LayoutParams(size, size));

		
		mMatrix = new Matrix();
		// e.g. a side of 1080 with a CG width of 360 gives a horizontal scale of 3.
		mMatrix.postScale((float) size / (float) Cggen.GetCGWidth(), (float) size / (float) Cggen.GetCGHeight());
		mThread = new Thread(this);
		mThread.start();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The drawing thread sees this flag at its next loop check.
		mThreadRun = false;
		// Releases the preview buffers, after which processLoop returns null.
		mCggenEditManager.onPreviewStopped();
	}
}
