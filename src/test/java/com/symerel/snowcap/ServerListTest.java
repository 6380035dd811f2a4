/*
 * Runs the list, details and share screens against a local stub server. Users are created through
 * the stub's sign-in redirect, and items are uploaded directly with SnowcapAPI. The screens are
 * then opened and driven with touches and menu clicks while waitFor polls for the results.
 * SnowcapAPI's static login and the download cache singleton are shared by all screens, so setUp
 * clears both. tearDown closes every list screen that was opened and waits for app threads before
 * the next test.
 */
package com.symerel.snowcap;

import static com.symerel.snowcap.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.symerel.snowcap.animationgif.AnimationGifView;
import com.symerel.snowcap.data.AnimationInfo;
import com.symerel.snowcap.giflib.GifLibTest;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;
import com.symerel.snowcap.snowcapserver.SnowcapCacheDB;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCacheDBOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

	private Application app;
	private StubServer stub;
	/**
	 * Every list screen opened in a test, kept so tearDown can take each through its end.
	 */
	private final List<ActivityController<AnimationListActivity>> lists = new ArrayList<ActivityController<AnimationListActivity>>();
	/**
	 * A three-frame GIF, red, green and blue, used as the upload for every item.
	 */
	private File gif;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.resetDownloadCache();
		// Clears a static login that a previous test may have left.
		SnowcapAPI.clearLoginInfo();
		TestSupport.mountSdCard();
		SnowcapDownloadCacheDBOpenHelper.initDB(app, Constants.getAppSubDir(app, Constants.DOWNLOAD_CACHE_DIR));
		// Started for each test; stopped in tearDown, and earlier by one test.
		stub = TestSupport.startServer(app);
		gif = GifLibTest.writeGif(new File(app.getCacheDir(), "upload.gif"), 480, 5, new int[] { 0xff0000, 0x00ff00, 0x0000ff },
				new int[] { 0, 0, 240, 240 }, new int[] { 240, 240, 240, 240 });
	}

	private ActivityController<AnimationListActivity> openListScreen() {
		ActivityController<AnimationListActivity> list = Robolectric.buildActivity(AnimationListActivity.class).setup();
		lists.add(list);
		return list;
	}

	/** The list screens end as the user leaves them, so their threads do not reach the next test. */
	@After
	public void tearDown() throws InterruptedException {
		for (ActivityController<AnimationListActivity> list : lists) {
			// finish() comes first, so isFinishing holds while pause, stop and destroy run.
			list.get().finish();
			list.pause().stop().destroy();
		}
		stub.stop();
		TestSupport.awaitAppThreads();
	}
	/** A new user signed in with the stub's sign-in service: "session_key user_id user_name". */
	private String signIn() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + stub.getPort() + "/api/login").openConnection();
		// Redirects are not followed, so the Location header of the stub's reply can be read; its
		// query carries the new user.
		connection.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(connection.getHeaderField("Location"));
		connection.disconnect();
		// upload and useLogin split this on spaces: field 0 is the session key, 1 the user id, 2
		// the user name.
		return callback.getQueryParameter("session_key") + " " + callback.getQueryParameter("user_id") + " " + callback.getQueryParameter("user_name");
	}

	/** Uploads the test GIF as the user of the session; returns the new item. */
	private AnimationInfo upload(String login, String title, int categoryId) throws Exception {
		// Only the session key part of the login is passed for the upload.
		String response = new SnowcapAPI().uploadImage(app, login.split(" ")[0], gif, null, title, categoryId, null);
		// The raw response is the failure message, so a server error shows its body.
		assertEquals(response, 0, SnowcapAPI.getApiErrorCode(response));
		// The result object becomes the item that the tests compare with list rows.
		return new AnimationInfo(new JSONObject(response).getJSONObject("result"));
	}

	private static void useLogin(String login) {
		String[] parts = login.split(" ");
		// Sets the static login that the screens opened afterwards use.
		SnowcapAPI.setLoginInfo(parts[0], parts[1], parts[2]);
	}

	private AnimationListActivity openList(int rows) throws Exception {
		final AnimationListActivity activity = openListScreen().get();
		final ListView list = activity.findViewById(R.id.list_animation);
		// The row count must equal rows, not merely reach it.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return activity;
	}

	private static void swipeUp(ListView list) {
		// Down at the bottom edge and up at the top, with no move: one row forward.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
	}

	@Test
	public void publicListPagesSwipesAndPlaysTheDownloadedGif() throws Exception {
		String login = signIn();
		// 31 items against a first page of 30 rows, as asserted below, leave title1 for the second
		// page.
		for (int i = 1; i <= 31; i++) {
			upload(login, "title" + i, 1);
		}
		final AnimationListActivity activity = openList(30);
		final ListView list = activity.findViewById(R.id.list_animation);
		// Newest first: title31 on top and title2 last on the first page.
		assertEquals("title31", ((AnimationInfo) list.getAdapter().getItem(0)).title);
		assertEquals("title2", ((AnimationInfo) list.getAdapter().getItem(29)).title);

		// The first row: its GIF is downloaded with progress, split into frames and set in the view.
		final AnimationInfo first = (AnimationInfo) list.getAdapter().getItem(0);
		final AnimationGifView view = activity.findViewById(R.id.view_animation_gif);
		// Visible and set to the cached file of the first row's URL, so the download has finished.
		waitFor(() -> view.getVisibility() == View.VISIBLE && view.isGifFileSet(SnowcapDownloadCache.getInstance().getCacheImage(first.image_url), first.image_url));
		File cached = SnowcapDownloadCache.getInstance().getCacheImage(first.image_url);
		assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(cached.toPath()));
		// The upload has three frames, so three split images are cached.
		assertEquals(3, SnowcapDownloadCache.getInstance().getCacheDisasmImages(first.image_url, false).length);
		// Received and total sizes are equal, both the upload's byte length, so the progress text
		// shows the whole file arrived.
		assertEquals(gif.length() + " / " + gif.length() + " bytes", ((TextView) activity.findViewById(R.id.text_progress_download_size)).getText().toString());
		// waitFor also takes a value here, ending once the bitmap is non-null.
		waitFor(() -> view.getImageBitmap());

		// Each swipe moves one row; the last row fetches the next page, which first fails: the server
		// cannot be reached.
		for (int i = 1; i < 30; i++) {
			// Just before the swipe to the last row, index 29, the app is pointed at port 1 on
			// localhost, so the page fetch that row starts fails.
			if (i == 29) {
				TestSupport.writeConfig(app, "SERVER_DOMAIN_NAME=localhost:1", "AVOID_SSL_ERROR=1");
			}
			swipeUp(list);
			final int row = i;
			// Each swipe must land on the next row and finish scrolling before the next one; row
			// copies i into a final local for the lambda.
			waitFor(() -> activity.getCurrentAnimationInfo() == list.getAdapter().getItem(row) && !activity.mIsScrolling);
		}
		final String refused = app.getString(R.string.CONNECTION_ERROR);
		// Waits for the connection error dialog raised by the failed page fetch.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// The pages already loaded stay: the user swipes back a row, and up again with the server back.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		// The reverse of swipeUp: down at the top, up at the bottom moves back one row, to index
		// 28.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, list.getHeight() - 1, 0));
		waitFor(() -> activity.getCurrentAnimationInfo() == list.getAdapter().getItem(28) && !activity.mIsScrolling);
		// Points the app back at the stub before moving to the last row again.
		TestSupport.writeConfig(app, "SERVER_DOMAIN_NAME=localhost:" + stub.getPort(), "AVOID_SSL_ERROR=1");
		swipeUp(list);
		shadowOf(Looper.getMainLooper()).idle();
		// The last row's GIF arrives while its next page loads, and the page is refreshed.
		activity.refreshPage();
		shadowOf(Looper.getMainLooper()).idle();
		// Polls up to 600 times 50 ms, about 30 seconds, until the list's update thread field is
		// cleared.
		for (int i = 0; i < 600 && activity.mUpdateAnimationListThread != null; i++)
			Thread.sleep(50);
		waitFor(() -> list.getAdapter().getCount() == 31);
		// The second page adds title1 as row 30, after the 30 first-page rows.
		assertEquals("title1", ((AnimationInfo) list.getAdapter().getItem(30)).title);
	}

	/**
	 * The download's thread is held at the cache's database, so what it posted runs on the UI
	 * thread before it goes on, as a device's UI thread may run it.
	 */
	@Test
	public void eachOpenedGifIsFetchedOnce() throws Exception {
		String login = signIn();
		final AnimationInfo second = upload(login, "second", 1);
		final AnimationInfo first = upload(login, "first", 1);
		final AnimationListActivity activity = openList(2);
		final AnimationGifView view = activity.findViewById(R.id.view_animation_gif);
		waitFor(() -> view.isGifFileSet(SnowcapDownloadCache.getInstance().getCacheImage(first.image_url), first.image_url));
		// Lets the first download's threads end, so the blocked thread found below belongs to the
		// second row.
		TestSupport.awaitAppThreads();
		// Holding the cache database's monitor makes the next download thread block when it
		// reaches that object.
		synchronized (SnowcapCacheDB.getInstance()) {
			swipeUp((ListView) activity.findViewById(R.id.list_animation));
			waitFor(() -> {
				// Looks for a thread whose class is named DownloadCacheImageThread in BLOCKED
				// state, that is, waiting to enter a monitor.
				for (Thread thread : Thread.getAllStackTraces().keySet())
					if (thread.getClass().getSimpleName().equals("DownloadCacheImageThread") && thread.getState() == Thread.State.BLOCKED)
						return true;
				return false;
			});
			// While the download is held, the main looper runs what has been posted so far; the
			// lock is released when the block ends.
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> view.isGifFileSet(SnowcapDownloadCache.getInstance().getCacheImage(second.image_url), second.image_url));
		TestSupport.awaitAppThreads();
		// Both counts must be one: the UI work run while the download was held did not start a
		// second fetch of either image.
		assertEquals(1, stub.getImageFetches(first.data_id));
		assertEquals(1, stub.getImageFetches(second.data_id));
	}

	/** Confirms the dialog the button opened and waits for the answer the app shows. */
	private static String confirm(View button) throws Exception {
		button.performClick();
		// The question is the latest dialog right after the click; it is kept so the answer can be
		// told apart from it.
		final AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The lambda yields null until a dialog other than the question is latest, then returns
		// that answer's message.
		return waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString() : null);
	}

	private static AnimationInfoActivity openDetails(AnimationListActivity list) {
		// The detail menu starts AnimationInfoActivity for a result; its intent is replayed into a
		// new activity.
		shadowOf(list).clickMenuItem(R.id.action_detail);
		return Robolectric.buildActivity(AnimationInfoActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
	}

	private AnimationInfoActivity details(AnimationInfo item) {
		// Opens details directly in the own-images mode, without going through a list screen.
		return Robolectric.buildActivity(AnimationInfoActivity.class, new Intent(app, AnimationInfoActivity.class)
				.putExtra("animationInfo", item).putExtra("queryMode", AnimationListActivity.QUERY_MODE_MYIMAGE)).setup().get();
	}

	@Test
	public void detailsShowAuthorDateAndUrlReportOnceAndOwnerDeletes() throws Exception {
		String owner = signIn();
		upload(owner, "kept", 1);
		// Category 2 and the newest item, so it is the first row and the item whose details are
		// checked below.
		AnimationInfo item = upload(owner, "gone", 2);
		// A second user views the owner's items from here on.
		useLogin(signIn());
		AnimationInfoActivity info = openDetails(openList(2));
		assertEquals(owner.split(" ")[2], ((TextView) info.findViewById(R.id.animation_user_name)).getText().toString());
		SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// create_time is parsed as UTC and formatted in the default zone; for example, 00:00:00
		// UTC shows as 09:00:00 in a zone at UTC+9.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(utc.parse(item.create_time)),
				((TextView) info.findViewById(R.id.animation_create_time)).getText().toString());
		// Plain http on the stub's port, with the item's data id as the query.
		String url = "http://localhost:" + stub.getPort() + "/web/mimage?data_id=" + item.data_id;
		info.findViewById(R.id.animation_url).performClick();
		Intent viewer = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.parse(url), viewer.getData());
		// The viewer is not the owner, so the delete button is gone.
		assertEquals(View.GONE, info.findViewById(R.id.animation_delete).getVisibility());
		assertEquals(app.getString(R.string.complete_report), confirm(info.findViewById(R.id.animation_report)));
		// A second report of the same item gets the already-reported answer.
		assertEquals(app.getString(R.string.message_already_report), confirm(info.findViewById(R.id.animation_report)));

		// The owner deletes it from the list of their own animations, which then reloads without it.
		useLogin(owner);
		ActivityController<AnimationListActivity> controller = openListScreen();
		final AnimationListActivity mine = controller.get();
		// Only ACTION_UP is sent, and that is enough to switch the list to the user's own items.
		mine.findViewById(R.id.btn_myanim).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The mode must switch and a current item be loaded before the detail menu is used.
		waitFor(() -> mine.mQueryMode == AnimationListActivity.QUERY_MODE_MYIMAGE && mine.getCurrentAnimationInfo() != null);
		info = openDetails(mine);
		View delete = info.findViewById(R.id.animation_delete);
		// The owner sees the delete button shown and enabled.
		assertTrue(delete.isShown() && delete.isEnabled());
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final AnimationInfoActivity deleting = info;
		// The details screen finishes after a successful delete, and a toast confirms it.
		waitFor(() -> deleting.isFinishing());
		assertEquals(app.getString(R.string.complete_delete), ShadowToast.getTextOfLatestToast());
		// Pausing and resuming makes the list reload, now without the deleted item.
		controller.pause().resume();
		final ListView list = mine.findViewById(R.id.list_animation);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("kept", ((AnimationInfo) list.getAdapter().getItem(0)).title);
	}

	@Test
	public void shareUploadsTitleAndGenreAndTheItemAppearsInThePublicList() throws Exception {
		String login = signIn();
		useLogin(login);
		final ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
				new Intent(app, ShareActivity.class).putExtra("path", gif.getAbsolutePath())).setup().get();
		((EditText) share.findViewById(R.id.share_animation_title)).setText("Snow day");
		((Spinner) share.findViewById(R.id.share_genre)).setSelection(3);
		// Starts the upload of the path, title and genre set above.
		share.onComplete(null);
		waitFor(() -> share.isFinishing());
		// RESULT_OK is set for the caller once the upload has succeeded.
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

		ListView list = openList(1).findViewById(R.id.list_animation);
		AnimationInfo shown = (AnimationInfo) list.getAdapter().getItem(0);
		assertEquals("Snow day", shown.title);
		// Spinner position 3 is stored as category 3.
		assertEquals(3, shown.category_id);
		assertEquals(login.split(" ")[1], shown.user_id);
		// The recorded size is the file's byte length.
		assertEquals(gif.length(), shown.size);
	}

	@Test
	public void genreButtonReloadsThatGenreOnlyAndIsKeptForTheNextStart() throws Exception {
		String login = signIn();
		upload(login, "a", 1);
		upload(login, "b", 2);
		upload(login, "c", 1);
		AnimationListActivity activity = openList(3);
		LinearLayout genres = activity.findViewById(R.id.spinner_genre);
		// The first child of the second entry in the genre bar; in these tests it selects category
		// 1.
		View gag = ((LinearLayout) genres.getChildAt(1)).getChildAt(0);
		// ACTION_UP alone acts as the tap.
		gag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		final ListView list = activity.findViewById(R.id.list_animation);
		// Three items exist, so a count of two means only category 1 is listed; openList(2) below
		// passes only if that genre is still chosen on the next start.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Only category 1 remains: c, then a, newest first.
		assertEquals("c", ((AnimationInfo) list.getAdapter().getItem(0)).title);
		assertEquals("a", ((AnimationInfo) list.getAdapter().getItem(1)).title);
		// The next start opens with that genre.
		openList(2);
	}

	@Test
	public void aGenreWithNoItemsOffersNoShare() throws Exception {
		upload(signIn(), "b", 2);
		final AnimationListActivity activity = openList(1);
		// The list starts with its single row as the current item.
		waitFor(() -> activity.getCurrentAnimationInfo() != null);
		LinearLayout genres = activity.findViewById(R.id.spinner_genre);
		View gag = ((LinearLayout) genres.getChildAt(1)).getChildAt(0);
		gag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		final View nothing = activity.findViewById(R.id.layout_nothing_animationlist);
		// Category 1 holds nothing, so the empty layout shows.
		waitFor(() -> nothing.getVisibility() == View.VISIBLE);
		Menu menu = new RoboMenu(activity);
		// Both menu callbacks run, as the framework runs them, so visibility set in
		// onPrepareOptionsMenu is seen.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_share).isVisible());
	}

	@Test
	public void pagesFollowTheCreateTimeOfTheLastItem() throws Exception {
		String login = signIn();
		for (int i = 1; i <= 5; i++) {
			upload(login, "t" + i, 1);
		}
		SnowcapAPI api = new SnowcapAPI();
		StringBuilder titles = new StringBuilder();
		String before = null;
		for (int page = 0; page < 3; page++) {
			// Each page after the first passes the create_time of the previous page's last item;
			// the first passes null.
			JSONArray images = new JSONObject(api.getImageList(null, false, 2, before, 0)).getJSONObject("result").getJSONArray("images");
			for (int i = 0; i < images.length(); i++) {
				titles.append(images.getJSONObject(i).getString("title")).append(' ');
				before = images.getJSONObject(i).getString("create_time");
			}
		}
		// All five titles appear once each, newest first, so no item repeats or goes missing at
		// page boundaries.
		assertEquals("t5 t4 t3 t2 t1 ", titles.toString());
	}

	@Test
	public void thumbnailJpegIsCachedAndShownWithoutTheServer() throws Exception {
		final AnimationInfo item = upload(signIn(), "a", 1);
		openList(1);
		// The list screen caches the thumbnail on its own; waitFor returns the file once it
		// exists.
		File thumbnail = waitFor(() -> SnowcapDownloadCache.getInstance().getCacheThumbnail(item.data_id));
		byte[] jpeg = Files.readAllBytes(thumbnail.toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals(0xff, jpeg[0] & 0xff);
		assertEquals(0xd8, jpeg[1] & 0xff);
		// With the stub stopped, the bitmap can only come from the cached file.
		stub.stop();
		Bitmap bitmap = SnowcapDownloadCache.getInstance().getCacheThumbnailBitmap(item.data_id, item.thumbnail_jpeg_url);
		assertEquals(480, bitmap.getWidth());
		// The 0xf0f0f0 mask drops the low bits of each channel to absorb JPEG error; for example,
		// 0xfe0102 masks to 0xf00000.
		assertEquals(0xf00000, bitmap.getPixel(10, 10) & 0xf0f0f0);
	}

	@Test
	public void serverErrorsShowTheirMessagesAndALostSessionSignsOut() throws Exception {
		String owner = signIn();
		AnimationInfo item = upload(owner, "a", 1);
		AnimationInfo others = upload(signIn(), "b", 1);
		useLogin(owner);
		// -922 is not asked for: only the owner's delete button is enabled.
		assertFalse(details(others).findViewById(R.id.animation_delete).isEnabled());
		final AnimationInfoActivity info = details(item);
		// -921: the item is gone from the server.
		new SnowcapAPI().deleteImage(owner.split(" ")[0], item.data_id);
		// The item was deleted behind the screen, so the screen's delete gets the server's code
		// placed in error_connect's format.
		assertEquals(String.format(app.getString(R.string.error_connect), -921), confirm(info.findViewById(R.id.animation_delete)));
		// -2: the server no longer knows the session.
		SnowcapAPI.setLoginInfo("expired", owner.split(" ")[1], owner.split(" ")[2]);
		// The previous delete's thread must be done before the next click.
		waitFor(() -> info.mAPIThread == null);
		// The session key was replaced above, so the server answers with the auth error.
		assertEquals(app.getString(R.string.message_auth_error), confirm(info.findViewById(R.id.animation_delete)));
		// The lost session also cleared the static login.
		assertNull(SnowcapAPI.getLoginInfo());
	}
}
