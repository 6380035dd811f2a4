/*
 * Robolectric tests of the capture screen running on a shadow back camera. setUp sets up the
 * camera's info and its lists of supported modes, then builds CaptureActivity. The tests reach the
 * active camera through the controller's handler field, bring up the preview surface by hand with
 * showPreview, and push synthetic NV21 frames through the shadow camera's preview callback. They
 * check recording progress and the hand-off to the editor, a processing failure, a camera that
 * will not open, the option rows and pickers that set camera parameters, and the dropping of
 * frames that arrive too close together.
 */
package com.symerel.snowcap;

import static com.symerel.snowcap.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerel.snowcap.capture.CggenCameraController;
import com.symerel.snowcap.capture.CggenCameraHandler;
import com.symerel.snowcap.capture.CggenCameraPreview;
import com.symerel.snowcap.capture.OptionAdapter;
import com.symerel.snowcap.capture.OptionItemBase;
import com.symerel.snowcap.capture.OptionMapper;
import com.symerel.snowcap.capture.StringListOptionActivity;
import com.symerel.snowcap.cggen.Cggen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	private ActivityController<CaptureActivity> controller;
	private CaptureActivity activity;

	/** A 640x480 NV21 preview frame of one grey level, a different one for every frame number. */
	static byte[] nv21(int frame) {
		// 640*480*3/2 = 460800 bytes: a 307200-byte Y plane followed by the interleaved chroma
		// plane.
		byte[] data = new byte[640 * 480 * 3 / 2];
		// The luma is 16 + 4*frame: 16 for frame 0 and 252 for frame 59. Frame 60 would give 256,
		// which wraps to 0 in a byte.
		Arrays.fill(data, 0, 640 * 480, (byte) (16 + 4 * frame));
		// A chroma value of 128 is neutral, so every frame is a flat grey.
		Arrays.fill(data, 640 * 480, data.length, (byte) 128);
		return data;
	}
	/** The device: SD card and a back camera with these modes. */
	@Before
	public void setUp() {
		TestSupport.mountSdCard();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// The camera is opened once here only to set its parameters; the supported-mode keys are
		// the ones Camera.Parameters reads, such as getSupportedFlashModes reading
		// "flash-mode-values".
		Camera device = Camera.open(0);
		Camera.Parameters params = device.getParameters();
		params.set("flash-mode-values", "auto,on,off,torch");
		params.set("focus-mode-values", "auto,infinity,continuous-video");
		params.set("whitebalance-values", "auto,daylight,cloudy-daylight");
		params.set("whitebalance", "auto");
		params.set("scene-mode-values", "auto,night,sunset");
		params.set("scene-mode", "auto");
		device.release();
		// The activity is built after the camera is set up, so it sees these modes when it opens
		// the camera.
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private Camera camera() {
		// The controller keeps its CggenCameraHandler in a private field, read here through
		// reflection.
		CggenCameraHandler handler = ReflectionHelpers.getField(activity.mCggenCameraController, "mCameraDevice");
		return handler.getActiveCamera();
	}

	/** Plays the display: the preview's surface comes up. */
	private void showPreview() {
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.RelativeLayout03);
		// The preview is the last child of this layout.
		CggenCameraPreview preview = (CggenCameraPreview) layout.getChildAt(layout.getChildCount() - 1);
		// Robolectric creates no surfaces, so the surface callback is called by hand.
		preview.surfaceCreated(preview.getHolder());
		assertTrue(preview.isSurfaceCreated());
	}

	/**
	 * The camera delivers a frame, then the next one comes after the interval. The app's classes
	 * are not instrumented, so its System.currentTimeMillis is the real clock.
	 */
	private void feed(int frame, int intervalMsec) throws InterruptedException {
		shadowOf(camera()).invokePreviewCallback(nv21(frame));
		// Idling the main looper runs whatever the callback posted before the next frame arrives.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(intervalMsec);
	}

	@Test
	public void captureRecordsFiftyFramesThenOpensEditor() throws Exception {
		showPreview();
		assertTrue(shadowOf(camera()).isPreviewing());
		// The preview is 640 wide, which matches the size of the nv21 frames.
		assertEquals(640, camera().getParameters().getPreviewSize().width);
		View button = activity.findViewById(R.id.CaptureButton);
		button.performClick();
		// The capture button stays disabled while recording.
		assertFalse(button.isEnabled());
		final ProgressBar captureBar = (ProgressBar) activity.findViewById(R.id.ProgressBar01);
		for (int i = 0; i < 25; i++) {
			feed(i, 40);
		}
		// 25 frames taken out of the 50 recorded puts the bar at 50.
		waitFor(() -> captureBar.getProgress() == 50);
		// Frames 25 to 59 are more than are needed, so recording reaches its end whatever the
		// timing.
		for (int i = 25; i < 60; i++) {
			feed(i, 40);
		}
		final ShadowActivity shadow = shadowOf(activity);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
		assertEquals(CggenEditActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(Constants.REQUESTCODE_EDIT, editor.requestCode);
		// 50 frames 40 ms apart: the end is taken at the last one
		assertTrue(editor.intent.getLongExtra("cameraRecEndTime", 0)
				- editor.intent.getLongExtra("cameraRecStartTime", 0) >= 49 * 40);
		// Once all 50 frames are in, the capture bar stands at 100.
		assertEquals(100, captureBar.getProgress());
		ProgressBar processBar = (ProgressBar) activity.findViewById(R.id.ProgressBar02);
		assertEquals(40, processBar.getMax());
		assertTrue(processBar.getProgress() > 0);
	}

	/** The engine cannot process the recording: the processing overlay closes and capture can start again. */
	@Test
	public void failedProcessingLetsTheUserCaptureAgain() throws Exception {
		showPreview();
		View button = activity.findViewById(R.id.CaptureButton);
		button.performClick();
		// frames are taken as they come, while the UI thread runs nothing
		for (int i = 0; (int) ReflectionHelpers.getField(activity, "mCopyCount") < 50; i++) {
			shadowOf(camera()).invokePreviewCallback(nv21(i));
			Thread.sleep(45);
		}
		// Forces the engine to exit, so processing fails.
		Cggen.SetForceExit();
		waitFor(() -> button.isEnabled());
		ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.CggenProgressLayout);
		for (int i = 0; i < overlay.getChildCount(); i++) {
			// The processing overlay is gone: no child still carries the "cggen_progress" tag.
			assertFalse("cggen_progress".equals(overlay.getChildAt(i).getTag()));
		}
		// No editor screen was started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/** The camera cannot be opened (here the device has none left): the user is told, and the screen closes. */
	@Test
	public void aCameraThatCannotBeOpenedIsReportedAndTheScreenCloses() {
		controller.pause();
		// With the camera info cleared, the resume below has no camera to open.
		ShadowCamera.clearCameraInfo();
		controller.resume();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.camera_error), shadowOf(notice).getMessage().toString());
		notice.dismiss();
		// Idling runs the dismiss handling, which finishes the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** Option rows: a value list longer than its keys, recycled rows, and no camera yet. */
	@Test
	public void optionRowsMapLongerValueListsAndRecycledRowsShowTheirOwnItem() {
		// "off" has no entry among the keys and is dropped. "auto" is key 0, so it maps to "Auto".
		// The extra value "Spare" goes unused.
		assertEquals(Arrays.asList("Auto"), OptionMapper.mapKeysToValues(Arrays.asList("off", "auto"),
				new String[] { "auto" }, new String[] { "Auto", "Spare" }));

		ColorDrawable icon = new ColorDrawable(Color.RED);
		OptionAdapter adapter = new OptionAdapter(activity, 0, Arrays.asList(new OptionItemBase("Off", icon, false, false),
				new OptionItemBase("On", icon, true, true), new OptionItemBase(null, icon, false, true)));
		// Row 1 is created fresh; its text colour is taken as the reference for the recycled case.
		View row = adapter.getView(1, null, null);
		TextView text = (TextView) row.findViewById(R.id.option_text);
		int enabledColor = text.getCurrentTextColor();
		// A row passed back in is reused, not inflated again.
		assertEquals(row, adapter.getView(0, row, null));
		adapter.getView(1, row, null);
		// Binding row 1 again into the view that row 0 used gives full image alpha and the first
		// text colour, so nothing from row 0 stays behind.
		assertEquals(255, ((ImageView) row.findViewById(R.id.option_image)).getImageAlpha());
		assertEquals(enabledColor, text.getCurrentTextColor());
		adapter.getView(2, row, null);
		// An item with null text shows an empty string.
		assertEquals("", text.getText().toString());

		// A new controller that has no camera open reports -1.
		assertEquals(-1, new CggenCameraController(activity).checkCameraHardware());
	}

	/** Opens the picker from the menu, checks what it shows, picks a row and brings the choice back. */
	private void choose(int menuItem, int selected, int pick, String... names) {
		shadowOf(activity).clickMenuItem(menuItem);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(StringListOptionActivity.class.getName(), request.intent.getComponent().getClassName());
		// Every option's list goes in the "previewSizeList" extra, with the current choice in
		// "selectedIndex".
		assertEquals(Arrays.asList(names), request.intent.getStringArrayListExtra("previewSizeList"));
		assertEquals(selected, request.intent.getIntExtra("selectedIndex", -1));
		StringListOptionActivity picker = Robolectric.buildActivity(StringListOptionActivity.class, request.intent)
				.setup().get();
		shadowOf((ListView) picker.findViewById(R.id.list_view)).performItemClick(pick);
		assertTrue(picker.isFinishing());
		// Pausing and resuming around receiveResult matches the lifecycle around onActivityResult.
		controller.pause();
		shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		controller.resume();
	}

	@Test
	public void optionsShowCameraValuesAndKeepTheChoice() {
		// Picking row 3 of the flash list, "Torch", is expected to set the flash mode to "torch"
		// below.
		choose(R.id.menu_flash, 2, 3, "Auto", "On", "Off", "Torch");
		choose(R.id.menu_focus, 2, 1, "Auto", "Infinity", "Continuous");
		choose(R.id.menu_wb, 0, 1, "Auto", "Daylight", "Cloudy");
		choose(R.id.menu_scene, 0, 1, "Auto", "Night", "Sunset");
		// All four choices have reached the camera's parameters.
		Camera.Parameters params = camera().getParameters();
		assertEquals("torch", params.getFlashMode());
		assertEquals("infinity", params.getFocusMode());
		assertEquals("daylight", params.getWhiteBalance());
		assertEquals("night", params.getSceneMode());
		// the next picker starts on the kept choice
		choose(R.id.menu_flash, 3, 3, "Auto", "On", "Off", "Torch");

		shadowOf(activity).clickMenuItem(R.id.menu_exposure);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RelativeLayout02).getVisibility());
		SeekBar bar = (SeekBar) activity.findViewById(R.id.Exposure_slider);
		// The slider spans 12 steps, with its middle at 6.
		assertEquals(12, bar.getMax());
		assertEquals(6, bar.getProgress());
		bar.setProgress(10);
		// Progress 10 is 4 steps above the middle of 6, so the compensation is 4; the screen shows
		// it as "2.0".
		assertEquals(4, camera().getParameters().getExposureCompensation());
		assertEquals("2.0", ((TextView) activity.findViewById(R.id.CurrExposureTextView)).getText().toString());
	}

	@Test
	public void framesCloserThanFortyMillisecondsApartAreDropped() throws Exception {
		showPreview();
		long start = System.currentTimeMillis();
		activity.findViewById(R.id.CaptureButton).performClick();
		// frames as fast as the camera can: at most one is taken per 40 ms, after the first two
		int delivered = 0;
		// Frames are pushed in a tight loop for 400 ms, with no sleeps.
		while (System.currentTimeMillis() - start < 400) {
			shadowOf(camera()).invokePreviewCallback(nv21(delivered++));
		}
		long elapsed = System.currentTimeMillis() - start;
		int copied = ReflectionHelpers.getField(activity, "mCopyCount");
		// The upper bound is elapsed/40 + 2: over 400 ms that allows at most 12 copies. At least 3
		// must be copied.
		assertTrue(copied + " in " + elapsed + " ms", copied <= elapsed / 40 + 2 && copied >= 3);
		// More than twice as many frames are delivered as copied, so most were dropped.
		assertTrue(delivered > copied * 2);
	}
}
