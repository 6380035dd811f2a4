/*
 * Shows the live camera preview in a SurfaceView and sizes the view to the preview frame. When the
 * surface is created, the handler's chosen video size sets the display rotation and a layout size
 * that fits inside the view, and only after that is the preview attached and started. A failure
 * shows an error and closes the activity. A touch-down asks the handler to autofocus, and
 * destroying the surface disposes the handler.
 */
package com.symerel.snowcap.capture;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.symerel.snowcap.AlertDialogUtil;
import com.symerel.snowcap.R;

public class CggenCameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	private CggenCameraHandler mCamera = null;
	private int mCameraIndex = 0;
	private boolean mIsSurfaceCreated = false;
	private Activity mActivity = null;
	private SurfaceHolder mHolder = null;
	private static int mApiVersion = 0;
	private boolean mIsOrientationLandscape = false;

	public CggenCameraPreview(Activity activity, CggenCameraHandler camera,
			int cameraIndex) {
		// The view is built on the application context, and the activity is kept separately for
		// the display rotation and the error dialog.
		super(activity.getApplicationContext());
		mCamera = camera;
		mCameraIndex = cameraIndex;
		mActivity = activity;

		mHolder = getHolder();
		mHolder.addCallback(this);
		// Early Android versions needed push buffers for a camera preview surface, and later
		// versions set the type themselves.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		 // Static, so every preview shares the value, and it only chooses the orientation path
		 // below.
		 mApiVersion = Build.VERSION.SDK_INT;
	}


	/** Display Orientation */
	private void setCameraDisplayOrientation(int w, int h) {

		int degrees = 0;
		int result = 0;
		int widthTemp = w;
		int heightTemp = h;


		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

		// Before Gingerbread there is no CameraInfo, so the rotation comes from the portrait or
		// landscape setting alone: portrait turns the preview 90 degrees and swaps the sides.
		if (mApiVersion < Build.VERSION_CODES.GINGERBREAD) {
			int current_oriention = getResources().getConfiguration().orientation;
			 if(current_oriention == Configuration.ORIENTATION_PORTRAIT) {
				 result = 90;
				 widthTemp = h;
				 heightTemp = w;
			} else {
				widthTemp = w;
				heightTemp = h;
			}
		} else {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraIndex, info);

			switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0: degrees = 0; widthTemp = h; heightTemp = w; break;
			case Surface.ROTATION_90: degrees = 90; widthTemp = w; heightTemp = h; break;
			case Surface.ROTATION_180: degrees = 180; widthTemp = h; heightTemp = w; break;
			case Surface.ROTATION_270: degrees = 270; widthTemp = w; heightTemp = h; break;
			default: degrees = 0; widthTemp = h; heightTemp = w; break;
			}

			// A front camera is mirrored, so the sum is negated mod 360. For example, sensor 270
			// at ROTATION_0 gives (360 - 270) % 360 = 90, and a reported 90 is handled as 270.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (info.orientation == 90) {
					result = 270;
				} else {
					result = info.orientation;
				}
				result = (result + degrees) % 360;
				result = (360 - result) % 360;
			} else {
				// Back camera: for example, sensor 90 at ROTATION_90 gives (90 - 90 + 360) % 360 =
				// 0.
				result = (info.orientation - degrees + 360) % 360;
			}
		}

		// calculate scale for both directions
		if (heightTemp > widthTemp) {
			// landscape
			mIsOrientationLandscape = true;
		} else {
			// Portrait
			int swapTemp = widthTemp;
			widthTemp = heightTemp;
			heightTemp = swapTemp;
		}

		// After the swap heightTemp is the longer side, and the smaller ratio keeps both sides
		// inside the view. For example, a 1080x1920 view and a 480x640 frame give min(3, 2.25) =
		// 2.25, so the view becomes 1080 wide by 1440 high.
		float scale1 = (float) getHeight()/(float) heightTemp;
		float scale2 = (float) getWidth()/(float) widthTemp;
		float scale = scale1 < scale2 ? scale1 : scale2;

		layoutParams.height = (int) (heightTemp * scale);
		layoutParams.width = (int) (widthTemp * scale);

		mCamera.getActiveCamera().setDisplayOrientation(result);
		this.setLayoutParams(layoutParams);
	}

	public boolean isOrientationBaseLandscape() {
		return mIsOrientationLandscape;
	}

	public boolean isSurfaceCreated() {
		return mIsSurfaceCreated;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mCamera.execAutoFocus();
		}
		// Returns true for every event, so the view keeps receiving the rest of each gesture.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		if (mHolder.getSurface() == null){
			// preview surface does not exist
			return;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// The Surface has been created, now tell the Camera where to draw the preview.
		try {
			Camera.Size curPreviewSize = mCamera.getSupportedVideoSizeAtIndex();
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setCameraDisplayOrientation(curPreviewSize.width, curPreviewSize.height);
			else
				setCameraDisplayOrientation(curPreviewSize.height, curPreviewSize.width);

			mCamera.getActiveCamera().setPreviewDisplay(holder);
			mCamera.getActiveCamera().startPreview();

			// Stays false when any step above throws.
			mIsSurfaceCreated = true;
		} catch (Exception e) {
			// The preview cannot start: the user is told, and the capture screen closes.
			AlertDialogUtil.showAndFinish(mActivity, mActivity.getString(R.string.camera_error));
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		mIsSurfaceCreated = false;

		if (null != mCamera)
			mCamera.disposeCameraHandler();
	}
}
