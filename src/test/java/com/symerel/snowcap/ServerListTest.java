package com.symerel.snowcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.snowcap.animationgif.AnimationGifView;
import com.symerel.snowcap.data.AnimationInfo;
import com.symerel.snowcap.giflib.GifLibTest;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCacheDBOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

	private Application app;
	private StubServer stub;
	private File gif;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Statics outlive a test in the sandbox; each test is a new install.
		ReflectionHelpers.setStaticField(SnowcapDownloadCacheDBOpenHelper.class, "mSnowcapDownloadCacheDBOpenHelper", null);
		ReflectionHelpers.setStaticField(SnowcapDownloadCache.class, "mDownloadCache", null);
		SnowcapAPI.clearLoginInfo();
		TestSupport.mountSdCard();
		SnowcapDownloadCacheDBOpenHelper.initDB(app, Constants.getAppSubDir(app, Constants.DOWNLOAD_CACHE_DIR));
		stub = TestSupport.startServer(app);
		gif = GifLibTest.writeGif(new File(app.getCacheDir(), "upload.gif"), 480, 5, new int[] { 0xff0000, 0x00ff00, 0x0000ff },
				new int[] { 0, 0, 240, 240 }, new int[] { 240, 240, 240, 240 });
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** Idles the main looper until the condition gives a value other than null or false. */
	private static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** A new user signed in with the stub's sign-in service; returns its session key. */
	private String signIn() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + stub.getPort() + "/api/login").openConnection();
		connection.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(connection.getHeaderField("Location"));
		connection.disconnect();
		return callback.getQueryParameter("session_key") + " " + callback.getQueryParameter("user_id") + " " + callback.getQueryParameter("user_name");
	}

	/** Uploads the test GIF as the user of the session; returns the new item. */
	private AnimationInfo upload(String login, String title, int categoryId) throws Exception {
		String response = new SnowcapAPI().uploadImage(app, login.split(" ")[0], gif, null, title, categoryId, null);
		assertEquals(response, 0, SnowcapAPI.getApiErrorCode(response));
		return new AnimationInfo(new JSONObject(response).getJSONObject("result"));
	}

	private static void useLogin(String login) {
		String[] parts = login.split(" ");
		SnowcapAPI.setLoginInfo(parts[0], parts[1], parts[2]);
	}

	private AnimationListActivity openList(int rows) throws Exception {
		final AnimationListActivity activity = Robolectric.buildActivity(AnimationListActivity.class).setup().get();
		final ListView list = activity.findViewById(R.id.list_animation);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return activity;
	}

	private static void swipeUp(ListView list) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
	}

	// J3
	@Test
	public void publicListPagesSwipesAndPlaysTheDownloadedGif() throws Exception {
		String login = signIn();
		for (int i = 1; i <= 31; i++) {
			upload(login, "title" + i, 1 + i % 2);
		}
		final AnimationListActivity activity = openList(30);
		final ListView list = activity.findViewById(R.id.list_animation);
		assertEquals("title31", ((AnimationInfo) list.getAdapter().getItem(0)).title);
		assertEquals("title2", ((AnimationInfo) list.getAdapter().getItem(29)).title);

		// The first row: its GIF is downloaded with progress, split into frames and set in the view.
		final AnimationInfo first = (AnimationInfo) list.getAdapter().getItem(0);
		final AnimationGifView view = activity.findViewById(R.id.view_animation_gif);
		waitFor(() -> view.getVisibility() == View.VISIBLE && view.isGifFileSet(SnowcapDownloadCache.getInstance().getCacheImage(first.image_url), first.image_url));
		File cached = SnowcapDownloadCache.getInstance().getCacheImage(first.image_url);
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(cached.toPath())));
		assertEquals(3, SnowcapDownloadCache.getInstance().getCacheDisasmImages(first.image_url, false).length);
		assertEquals(gif.length() + " / " + gif.length() + " bytes", ((TextView) activity.findViewById(R.id.text_progress_download_size)).getText().toString());
		waitFor(() -> view.getImageBitmap());

		// Each swipe moves one row; the last row fetches the next page.
		for (int i = 1; i < 30; i++) {
			swipeUp(list);
			final int row = i;
			System.err.println("SWIPE " + i + " h=" + list.getHeight() + " page=" + activity.mPageIndex + " scrolling=" + activity.mIsScrolling);
			waitFor(() -> activity.getCurrentAnimationInfo() == list.getAdapter().getItem(row) && !activity.mIsScrolling);
		}
		waitFor(() -> list.getAdapter().getCount() == 31);
		assertEquals("title1", ((AnimationInfo) list.getAdapter().getItem(30)).title);
	}
}
