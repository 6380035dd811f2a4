/*
 * Drives the animation list in local mode under Robolectric: GIFs are written into the app's
 * animation folder, the list activity is started, and the tests read its rows, the GIF view's
 * bitmap and the frames the view draws. Robolectric's main looper and SystemClock move only when a
 * test idles or sleeps them. So each wait loop alternates looper idling or SystemClock.sleep with
 * a short real sleep that lets the app's own threads run. setUp resets the download cache and
 * opens its database before any test builds an activity.
 */
package com.symerel.snowcap;

import static com.symerel.snowcap.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.symerel.snowcap.animationgif.AnimationGifView;
import com.symerel.snowcap.data.LocalAnimationInfo;
import com.symerel.snowcap.giflib.GifLibTest;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCacheDBOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalAnimationTest {

	/**
	 * Plain RGB without alpha; every pixel read below is masked with 0xffffff before it is
	 * compared with these.
	 */
	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

	private Application app;
	private File animationDir;

	@Before
	public void setUp() throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		// Robolectric keeps statics between the tests of one sandbox; each test is a new process.
		TestSupport.resetDownloadCache();
		TestSupport.mountSdCard();
		// The cache database is opened under the download-cache subfolder of the mounted card,
		// ahead of every activity the tests build.
		SnowcapDownloadCacheDBOpenHelper.initDB(app, Constants.getAppSubDir(app, Constants.DOWNLOAD_CACHE_DIR));
		// The folder the tests write GIFs into; openList relies on it holding GIFs so the first
		// start picks local mode.
		animationDir = Constants.getAppSubDir(app, "animation");
	}

	/** Opens the list (the first start picks local mode, as the folder holds GIFs) and waits for its rows. */
	private AnimationListActivity openList(int rows) throws InterruptedException {
		// setup() runs create, start and resume, so the list has begun loading before the loop
		// below.
		AnimationListActivity activity = Robolectric.buildActivity(AnimationListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list_animation);
		// Polls at most 500 times, about five seconds of sleeping, idling the main looper so
		// posted adapter updates apply; it returns without failing and leaves the row count to the
		// caller's asserts.
		for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return activity;
	}

	/** Waits until the view holds a GIF whose first frame is of that colour (frames split, drawable set). */
	private void awaitShown(AnimationGifView view, int color) throws InterruptedException {
		// The wait needs both a bitmap and a matching top-left pixel, so a GIF that has not yet
		// been replaced does not end it; after 500 tries the assert below reports the colour
		// actually found.
		for (int i = 0; i < 500 && (view.getImageBitmap() == null || (view.getImageBitmap().getPixel(0, 0) & 0xffffff) != color); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(color, view.getImageBitmap().getPixel(0, 0) & 0xffffff);
	}

	/** The display: the view draws each frame into the screen bitmap, and each post is handed on. */
	private static ShadowSurfaceView.FakeSurfaceHolder display(final Bitmap screen, final Runnable posted) {
		return new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// Every lockCanvas wraps the same bitmap, so each frame overwrites what the
				// previous one drew.
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// Runs on whatever thread the view posts from, so the callback must guard anything
				// it shares with the test.
				posted.run();
			}
		};
	}

	private File writeSquareGifs() throws Exception {
		// Three frames: red, green and blue. The samples in the first test show frame 1 painting
		// the top-left quarter and frame 2 the bottom-right.
		File older = GifLibTest.writeGif(new File(animationDir, "older.gif"), 480, 5, new int[] { RED, GREEN, BLUE },
				new int[] { 0, 0, 240, 240 }, new int[] { 240, 240, 240, 240 });
		// Backdated one minute so it sorts after newer.gif in the newest-first list.
		older.setLastModified(System.currentTimeMillis() - 60000);
		GifLibTest.writeGif(new File(animationDir, "newer.gif"), 480, 5, new int[] { GREEN });
		return older;
	}

	@Test
	public void localListShowsSquareGifsNewestFirstAndPlaysTheChosenOne() throws Exception {
		File older = writeSquareGifs();
		// A GIF written with 240 instead of 480, plus a text file: neither reaches the list, which
		// must hold exactly two rows.
		GifLibTest.writeGif(new File(animationDir, "small.gif"), 240, 5, new int[] { RED });
		Files.write(new File(animationDir, "notes.txt").toPath(), "no picture".getBytes());

		AnimationListActivity activity = openList(2);
		ListView list = activity.findViewById(R.id.list_animation);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("newer.gif", ((LocalAnimationInfo) adapter.getItem(0)).file.getName());
		assertEquals(older, ((LocalAnimationInfo) adapter.getItem(1)).file);

		AnimationGifView view = activity.findViewById(R.id.view_animation_gif);
		// The first row, newer.gif, is shown without any touch.
		awaitShown(view, GREEN);
		// The user swipes up one row, to the older GIF.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
		awaitShown(view, RED);

		// The display: each frame the view posts is sampled at the centres of the two quarters that
		// frames 1 and 2 paint.
		final int size = view.getLayoutParams().width;
		// Filled from the drawing thread through the display callback and read here, hence the
		// locks on it.
		final List<String> shown = new ArrayList<String>();
		final Bitmap screen = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		ShadowSurfaceView.FakeSurfaceHolder display = display(screen, () -> {
			synchronized (shown) {
				// Integer.toHexString drops leading zeros: green 0x00ff00 prints as ff00 and blue
				// 0x0000ff as ff, as the expected strings below show.
				shown.add(Integer.toHexString(screen.getPixel(size / 4, size / 4) & 0xffffff) + " "
						+ Integer.toHexString(screen.getPixel(size * 3 / 4, size * 3 / 4) & 0xffffff));
			}
		});
		// From here the view posts its frames into screen, and each post adds one sample.
		view.surfaceChanged(display, 0, size, size);
		// The view waits each frame's delay (5 = 50 ms) on the clock, which moves only when this test moves it.
		for (int i = 0; i < 500 && shown.size() < 4; i++) {
			// Each step moves the fake clock 10 ms, so one 50 ms frame delay passes in five steps;
			// the real 2 ms sleep lets the drawing thread run.
			SystemClock.sleep(10);
			Thread.sleep(2);
		}
		// surfaceDestroyed runs on its own thread so this one can keep advancing the clock until
		// that call returns, or 500 steps pass.
		Thread stop = new Thread(() -> view.surfaceDestroyed(display));
		stop.start();
		for (int i = 0; i < 500 && stop.isAlive(); i++) {
			SystemClock.sleep(10);
			Thread.sleep(2);
		}
		synchronized (shown) {
			// Four samples cover one full loop plus the return to the first frame; the list's text
			// is the failure message.
			assertTrue(shown.toString(), shown.size() >= 4);
			assertEquals("ff0000 ff0000", shown.get(0));
			assertEquals("ff00 ff0000", shown.get(1));
			assertEquals("ff00 ff", shown.get(2));
			// The fourth post shows red in both quarters again: the animation restarted at frame 0
			// instead of staying on blue.
			assertEquals("ff0000 ff0000", shown.get(3));
		}
	}

	@Test
	public void aFolderWithoutSquareGifsShowsNoRowsAndTakesAnUpwardDrag() throws Exception {
		// Only a 240-sized GIF, which the first test shows is kept out of the list.
		GifLibTest.writeGif(new File(animationDir, "small.gif"), 240, 5, new int[] { RED });
		AnimationListActivity activity = Robolectric.buildActivity(AnimationListActivity.class).setup().get();
		final View nothing = activity.findViewById(R.id.layout_nothing_animationlist);
		waitFor(() -> nothing.getVisibility() == View.VISIBLE);
		ListView list = activity.findViewById(R.id.list_animation);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 1, 0));
		// Unlike a row swipe, this drag includes a move; with no rows it must go through without
		// error, and the adapter stays unset.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
		assertNull(list.getAdapter());
	}

	/** Threads the GIF view started to split a file into frames. */
	private static int splitThreads() {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// The $ matches nested and anonymous classes of the view; break counts each thread
				// once however many such frames it holds.
				if (frame.getClassName().startsWith(AnimationGifView.class.getName() + "$")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	/** The GIF view: a thumbnail set before any GIF is shown, and a file that cannot be split is tried once. */
	@Test
	public void gifViewShowsAnEarlyThumbnailAndTriesAFileThatCannotBeSplitOnce() throws Exception {
		AnimationGifView view = new AnimationGifView(app);
		// Laid out 48 by 48 with no parent, the same size given to the surface below.
		view.layout(0, 0, 48, 48);
		Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		thumbnail.eraseColor(0xff000000 | BLUE);
		view.setThumbnailBitmap(thumbnail);
		final Bitmap screen = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		// -1 marks that nothing has been posted yet; a colour masked with 0xffffff can never equal
		// it.
		final int[] shown = { -1 };
		ShadowSurfaceView.FakeSurfaceHolder display = display(screen, () -> shown[0] = screen.getPixel(24, 24) & 0xffffff);
		view.surfaceChanged(display, 0, 48, 48);
		// Only real sleeps here: the thumbnail must be drawn without the fake clock being moved.
		for (int i = 0; i < 500 && shown[0] == -1; i++) {
			Thread.sleep(10);
		}
		view.surfaceDestroyed(display);
		// BLUE proves the thumbnail was drawn while no GIF had been set.
		assertEquals(BLUE, shown[0]);

		File broken = new File(animationDir, "broken.gif");
		// Text rather than GIF data, so splitting it into frames fails.
		Files.write(broken.toPath(), "no picture".getBytes());
		view.setImageGifFile(broken, "file://" + broken.getAbsolutePath(), 48, 48);
		int idle = 0;
		// The loop needs ten zero counts in a row, about 100 ms with no splitting thread. If the
		// view kept restarting the split, a nonzero count would reset idle, and the 300 samples
		// would run out first.
		for (int i = 0; i < 300 && idle < 10; i++) {
			idle = splitThreads() == 0 ? idle + 1 : 0;
			Thread.sleep(10);
		}
		assertEquals(10, idle);
	}

	@Test
	public void sendMenuStartsSendWithTheShownGif() throws Exception {
		writeSquareGifs();
		AnimationListActivity activity = openList(2);
		// newer.gif is the GIF shown when the menu item is clicked.
		awaitShown((AnimationGifView) activity.findViewById(R.id.view_animation_gif), GREEN);

		shadowOf(activity).clickMenuItem(R.id.action_animation_to_gif);

		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
		assertEquals("image/gif", sent.intent.getType());
		assertEquals(Uri.parse("file://" + new File(animationDir, "newer.gif").getAbsolutePath()),
				sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(110, sent.requestCode);
	}
}
