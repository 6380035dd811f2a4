/*
 * Robolectric tests of the edit screen, built on a loop recorded into the Cggen engine. setUp
 * records 50 synthetic frames, reads the result out, and starts CggenEditActivity with a 1950 ms
 * recording time. The tests bring up the surface by hand, paint with touches, drag trim thumbs and
 * move the speed and smoothness bars. They then read the engine's loop state, the manager's wait
 * time and its preview bitmap. export walks through the OK and confirm dialogs, waits for the
 * share screen and splits the written GIF with GifLib to check its frames. The engine is reached
 * through static Cggen calls, so each test starts by initialising and filling it again.
 */
package com.symerel.snowcap;

import static com.symerel.snowcap.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.symerel.snowcap.cggen.Cggen;
import com.symerel.snowcap.edit.CggenEditManager;
import com.symerel.snowcap.edit.CggenEditSurfaceView;
import com.symerel.snowcap.giflib.GifLib;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

	private ActivityController<CggenEditActivity> controller;
	private CggenEditActivity activity;
	private CggenEditSurfaceView view;
	private CggenEditManager manager;
	private float scale;

	/** What the capture screen leaves behind: 50 frames recorded and processed, 1950 ms long. */
	@Before
	public void setUp() {
		TestSupport.mountSdCard();
		// 480x480 matches the picture size used by paint, the preview bitmap and the GetData
		// buffer.
		Cggen.CmdInit(480, 480);
		Cggen.CmdRec(true);
		for (int i = 0; i < 50; i++) {
			// Each frame is a 640x480 NV21 grey level from CaptureTest, a different level for each
			// frame.
			Cggen.Trans(640, 480, CaptureTest.nv21(i), true);
		}
		assertEquals(1000, Cggen.GetData(new int[480 * 480], true));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CggenEditActivity.class)
				.putExtra("cameraRecStartTime", 10000L).putExtra("cameraRecEndTime", 11950L);
		controller = Robolectric.buildActivity(CggenEditActivity.class, intent).setup();
		controller.windowFocusChanged(true);
		// Idling runs the work posted by setup and by gaining focus before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		activity = controller.get();
		view = activity.mCggenSurfaceView;
		manager = ReflectionHelpers.getField(view, "mCggenEditManager");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Destroying the surface stops the player's thread; the sleep gives it time to end before
		// the activity is torn down.
		view.surfaceDestroyed(view.getHolder());
		Thread.sleep(100);
		controller.pause().stop().destroy();
	}

	/** Plays the display: the surface comes up (the player's thread starts) and gets its size. */
	private void showSurface() throws InterruptedException {
		int size = Math.min(view.getWidth(), view.getHeight());
		// The view shows the 480x480 picture in a square with side equal to the smaller dimension.
		// For a 720 side the scale is 1.5; a zero size gives 1, so coordinates pass through
		// unchanged.
		scale = size > 0 ? size / 480f : 1;
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, size, size);
		// Gives the player's thread time to start drawing.
		Thread.sleep(100);
	}

	private static void touch(View target, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		View button = activity.findViewById(id);
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Paints with the current brush at a point of the 480x480 picture. */
	private void paint(int x, int y) {
		touch(view, MotionEvent.ACTION_DOWN, x * scale, y * scale);
		touch(view, MotionEvent.ACTION_UP, x * scale, y * scale);
	}

	/** Drags the in (0) or out (1) thumb of the trim tab from one frame to another. */
	private void trim(int thumb, int from, int to) {
		View tab = activity.findViewById(R.id.cggen_trim_bar_tab);
		// The tab's width is split into 39 steps, one for each of frames 0 to 39.
		float step = tab.getWidth() / 39f;
		int half = activity.findViewById(R.id.TrimSeekBarFrom).getHeight() / 2;
		touch(tab, MotionEvent.ACTION_DOWN, from * step, 1);
		// The move lands just short of the target, and for the out thumb also half a thumb height
		// short; the up event then lands on the target itself.
		touch(tab, MotionEvent.ACTION_MOVE, to * step - thumb * half - 1, 1);
		touch(tab, MotionEvent.ACTION_UP, to * step, 1);
	}

	/** The pixels the player showed at a point over a while. */
	private Set<Integer> played(int x, int y) throws InterruptedException {
		// Samples the shown pixel 20 times, 10 ms apart: one value means that point is still,
		// several mean it moves.
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			Bitmap shown = ReflectionHelpers.getField(manager, "mPreviewBitmap");
			seen.add(shown.getPixel(x, y));
		}
		return seen;
	}

	/** The loop positions the player visited over a while. */
	private static Set<Integer> positions() throws InterruptedException {
		Set<Integer> seen = new HashSet<Integer>();
		// 100 samples 2 ms apart of the engine's current loop position.
		for (int i = 0; i < 100; i++) {
			seen.add(Cggen.GetLoopCurrent());
			Thread.sleep(2);
		}
		return seen;
	}

	/**
	 * Export (OK, confirm), then waits for the share screen; returns the GIF split into frames. The
	 * progress runs over the frame positions of the loop.
	 */
	private File[] export(int positions, int frames) throws Exception {
		activity.findViewById(R.id.create_animation_gif).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The progress maximum is the number of positions in the loop.
		assertEquals(positions, progress.getMax());
		final ShadowActivity shadow = shadowOf(activity);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
		assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
		// The progress dialog closes after the share screen starts, and it must have moved.
		waitFor(() -> !progress.isShowing());
		assertTrue(progress.getProgress() > 0);
		File gif = new File(share.intent.getStringExtra("path"));
		assertEquals(Constants.getAppSubDir(activity, "animation"), gif.getParentFile());
		// The file name is eight digits, an underscore and six digits.
		assertTrue(gif.getName().matches("\\d{8}_\\d{6}\\.gif"));
		// GetGifInfo gives an origin of 0,0 and a 480x480 size.
		assertArrayEquals(new int[] {0, 0, 480, 480}, GifLib.getInstance().GetGifInfo(gif.getPath()));
		File split = Files.createTempDirectory("frames").toFile();
		// GIF frame delays count hundredths of a second, so a 25 ms wait is stored as 2.
		assertEquals(manager.getWaitTimeMillisecond() / 10,
				GifLib.getInstance().Gifdisasm(gif.getPath(), split + "/f"));
		File[] files = split.listFiles();
		// Sorting by name puts the split frames back in play order.
		Arrays.sort(files);
		assertEquals(frames, files.length);
		return files;
	}

	@Test
	public void editedLoopIsExportedAsGifThenShared() throws Exception {
		showSurface();
		// Painting the centre marks that area as moving.
		paint(240, 240);
		trim(1, 39, 19);
		trim(0, 0, 10);
		assertEquals(10, ((SeekBar) activity.findViewById(R.id.TrimSeekBarFrom)).getProgress());
		assertEquals(19, ((SeekBar) activity.findViewById(R.id.TrimSeekBarTo)).getProgress());
		Set<Integer> seen = positions();
		// Every visited position falls in the trimmed range 10 to 19, and more than one is
		// visited, so it plays.
		assertTrue(seen.toString(), seen.size() > 1 && seen.stream().allMatch(p -> p >= 10 && p <= 19));
		// speed x2: 1950 ms over 39 frame steps, 50 ms a frame, gives 25 ms
		((SeekBar) activity.findViewById(R.id.SpeedSeekBar)).setProgress(50);
		// The speed bar at 50 halves the 50 ms step, giving 25 ms.
		assertEquals(25, manager.getWaitTimeMillisecond());
		// Positions 10 to 19 give 10 positions and 10 frames.
		export(10, 10);
		// The temporary directory is empty once the export is done.
		assertEquals(0, Constants.getAppSubDir(activity, ".cggen_asm").list().length);
	}

	@Test
	public void loopRunsThereAndBackAndExportsBothWays() throws Exception {
		showSurface();
		paint(240, 240);
		trim(1, 39, 19);
		trim(0, 0, 10);
		activity.findViewById(R.id.loop_checkbox).performClick();
		// The loop checkbox switches the engine to there-and-back mode.
		assertTrue(Cggen.GetLoopMode() != 0);
		// 10 positions forward and 8 back gives 18.
		File[] frames = export(18, 18);
		// 10 11 .. 19 18 .. 11: the way back mirrors the way there without repeating the ends
		for (int i = 1; i < 9; i++) {
			// Frame i and frame 18-i hold the same position: for i = 1 both are 11, for i = 8 both
			// are 18.
			assertArrayEquals(Files.readAllBytes(frames[i].toPath()), Files.readAllBytes(frames[18 - i].toPath()));
		}
		// Neighbouring frames differ, so the mirror check above compares real motion.
		assertFalse(Arrays.equals(Files.readAllBytes(frames[1].toPath()), Files.readAllBytes(frames[2].toPath())));
	}

	@Test
	public void trimKeepsTheInPointTwoFramesBeforeTheOutPoint() {
		trim(1, 39, 12);
		// With the out point at 12, an in point of 11 is only one frame before it and is refused,
		// so the start stays 0.
		trim(0, 0, 11);
		assertEquals(0, Cggen.GetLoopStart());
		trim(0, 0, 10);
		// 10 is two frames before 12, so it is accepted.
		assertEquals(10, Cggen.GetLoopStart());
		trim(1, 12, 11);
		// Moving the out point to 11 would leave it one frame after the in point of 10, so it
		// stays at 12.
		assertEquals(12, Cggen.GetLoopEnd());
	}

	@Test
	public void smoothnessSkipsFramesAndSlowsEachStep() throws Exception {
		showSurface();
		// smoothness 0.5 over 40 frames skips 20: the player steps 0, 21, 0, ...
		((SeekBar) activity.findViewById(R.id.SmoothSeekBar)).setProgress(0);
		// With smoothness set to 0, 20 of the 40 frames are skipped, so each step waits 21 * 50 =
		// 1050 ms.
		assertEquals(21 * 50, manager.getWaitTimeMillisecond());
		paint(240, 240);
		// The loop still covers 40 positions, but it yields only two distinct frames.
		export(40, 2);
	}

	@Test
	public void brushesChooseWhatMovesAndPreviewShowsTheMask() throws Exception {
		showSurface();
		// Before any painting, the point does not move.
		assertEquals(1, played(100, 100).size());
		paint(100, 100);
		// Once painted, the point changes as the loop plays.
		assertTrue(played(100, 100).size() > 1);
		assertEquals(1, played(300, 300).size());
		int still = played(300, 300).iterator().next();
		// the mask is shown: the still part is tinted blue
		assertTrue((still & 0xff) > (still >> 16 & 0xff));
		// The delete brush erases the painted area, so the point stops moving again.
		tap(R.id.delete_button);
		paint(100, 100);
		assertEquals(1, played(100, 100).size());

		activity.findViewById(R.id.preview_checkbox).performClick();
		still = played(300, 300).iterator().next();
		// With the preview checkbox toggled the tint is gone: red equals blue, as in the grey
		// frames.
		assertEquals(still & 0xff, still >> 16 & 0xff);
		// The play button is disabled, and its base is shown instead.
		assertFalse(activity.findViewById(R.id.play_button).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button_base).getVisibility());
	}

	@Test
	public void cancelStopsTheExport() throws Exception {
		showSurface();
		activity.findViewById(R.id.create_animation_gif).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Cancel on the progress dialog, then confirm it in the question that follows.
		press(progress, DialogInterface.BUTTON_NEGATIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		final String notice = activity.getString(R.string.export_gif_fail);
		// The failure notice export_gif_fail is shown and the progress dialog closes.
		waitFor(() -> notice.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(progress.isShowing());
		// Waiting and idling gives a late share start the chance to show up, and it must not.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Nothing is left in the animation directory.
		assertEquals(0, Constants.getAppSubDir(activity, "animation").list().length);
	}

	/** The user taps Cancel, and the export ends while the question is open; either answer then stops nothing. */
	@Test
	public void exportEndingWhileCancelIsAskedLeavesNothingToStop() throws Exception {
		showSurface();
		// Both answers are tried, one after the other.
		for (int answer : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			activity.findViewById(R.id.create_animation_gif).performClick();
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			press((ProgressDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
			AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
			// The export ends while the question is still open: the activity drops its progress
			// dialog, and the share screen has already started.
			waitFor(() -> activity.mOutputGifProgressDialog == null);
			assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
			press(question, answer);
			// Answering afterwards leaves no dialog showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/**
	 * The surface goes and comes back (the app leaves the screen and returns) while the player
	 * waits out a slow frame: then one thread draws.
	 */
	@Test
	public void aSurfaceMadeAgainIsDrawnByOneThread() throws Exception {
		((SeekBar) activity.findViewById(R.id.SmoothSeekBar)).setProgress(0);
		// Smoothness was set to 0 just before, so the player waits 1050 ms per frame while the
		// surface is destroyed and made again.
		showSurface();
		view.surfaceDestroyed(view.getHolder());
		showSurface();
		// Sleeping past one full wait lets a thread that outlived the old surface reach its
		// drawing.
		Thread.sleep(manager.getWaitTimeMillisecond() + 200);
		int drawing = 0;
		// Counts the threads whose stacks are inside the surface view's run method.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(CggenEditSurfaceView.class.getName()) && frame.getMethodName().equals("run")) {
					drawing++;
				}
			}
		}
		assertEquals(1, drawing);
	}

	@Test
	public void disposeAsksThenClosesAndReleasesTheEngine() {
		activity.findViewById(R.id.dispose_animation_gif).performClick();
		// Answering no keeps the screen open.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.dispose_animation_gif).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Answering yes closes it with RESULT_CANCELED.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// After release the engine reports state -1.
		assertEquals(-1, Cggen.GetState());
	}
}
