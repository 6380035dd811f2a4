/*
 * Robolectric tests of signing in, signing out and the screens that depend on the account, run
 * against a stub server started fresh for each test. setUp clears the static state that would
 * otherwise carry over between tests, then starts the server; tearDown stops it and waits for the
 * app's threads to end. signIn drives LoginActivity's WebView by fetching each URL through
 * request, which carries the CookieManager's cookies, and by handing redirects and page events to
 * the app's WebViewClient. awaitStarted and returnResult play the startActivityForResult round
 * trip between screens. The tests then check SnowcapAPI's static login info, the saved cookie file
 * and the dialogs shown.
 */
package com.symerel.snowcap;

import static com.symerel.snowcap.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.symerel.snowcap.data.AnimationInfo;
import com.symerel.snowcap.preference.PimActivity;
import com.symerel.snowcap.share.CryptUtil;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCacheDBOpenHelper;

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
import org.robolectric.shadows.ShadowCookieSyncManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Application app;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Robolectric keeps statics between the tests of one sandbox; each test is a new process.
		ReflectionHelpers.setStaticField(ShadowCookieSyncManager.class, "sRef", null);
		// What creating a WebView does on a device, and Robolectric's WebView does not.
		CookieSyncManager.createInstance(app);
		// Dropping the CryptUtil singleton makes its next use build it again, as a freshly started
		// process would.
		ReflectionHelpers.setStaticField(CryptUtil.class, "mInstance", null);
		TestSupport.resetDownloadCache();
		// SnowcapAPI holds the signed-in user in static fields, so this keeps every test from
		// starting signed in.
		SnowcapAPI.clearLoginInfo();
		TestSupport.mountSdCard();
		SnowcapDownloadCacheDBOpenHelper.initDB(app, Constants.getAppSubDir(app, Constants.DOWNLOAD_CACHE_DIR));
		// The server is started last; its port is part of every URL and of the saved cookie file's
		// name.
		server = TestSupport.startServer(app);
	}

	@After
	public void tearDown() throws InterruptedException {
		server.stop();
		// Waiting for the app's threads before clearing the login info keeps anything they set
		// from reaching the next test.
		TestSupport.awaitAppThreads();
		SnowcapAPI.clearLoginInfo();
	}

	/** One request as the WebView makes it: the browser's cookies sent, its Set-Cookie kept, no redirect followed. */
	private static HttpURLConnection request(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed here, so signIn sees each Location header and can offer it to
		// the app's client the way a WebView would.
		connection.setInstanceFollowRedirects(false);
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		// getResponseCode sends the request; every header read below comes from this one response.
		connection.getResponseCode();
		// getHeaderField returns only the last Set-Cookie header, so only that cookie reaches the
		// CookieManager.
		if (connection.getHeaderField("Set-Cookie") != null)
			CookieManager.getInstance().setCookie(url, connection.getHeaderField("Set-Cookie"));
		connection.disconnect();
		// Callers read Location from the returned connection after disconnect; the headers were
		// already fetched by getResponseCode.
		return connection;
	}

	/** Starts LoginActivity and plays its WebView: each page fetched from the stub, redirects and page events handed to the app's client. */
	private LoginActivity signIn(Intent intent, String expectedStartPath) throws IOException {
		// setup runs create, start and resume, so by now the WebView has loaded its first URL.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		WebView web = login.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = shadowOf(web).getLastLoadedUrl();
		// The first path shows which flow was chosen: "/api/login" with no saved cookie,
		// "/api/accessControlServiceCallback" when one is saved.
		assertEquals(expectedStartPath, Uri.parse(url).getPath());
		// Each round is one page. With no redirect the page finishes and the loop ends. A redirect
		// the client overrides also ends it; otherwise the redirect is fetched next.
		while (url != null) {
			client.onPageStarted(web, url, null);
			String next = request(url).getHeaderField("Location");
			if (next == null)
				client.onPageFinished(web, url);
			else if (client.shouldOverrideUrlLoading(web, next))
				next = null;
			url = next;
		}
		// Every flow has to close the screen, whether it succeeds or not.
		assertTrue(login.isFinishing());
		return login;
	}

	/** Hands a finished screen's result back to the screen that started it, with the lifecycle around it. */
	private static void returnResult(ActivityController<?> caller, ShadowActivity.IntentForResult started, Activity callee) {
		// Pausing and stopping before receiveResult, then restarting and resuming after it,
		// matches the lifecycle a caller goes through around onActivityResult.
		caller.pause().stop();
		shadowOf(caller.get()).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		caller.restart().resume();
	}

	private ShadowActivity.IntentForResult awaitStarted(Activity caller, Class<?> screen, int requestCode) throws Exception {
		// The one-element array lets the lambda keep the intent it took;
		// getNextStartedActivityForResult removes it from the shadow's queue.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (started[0] = shadowOf(caller).getNextStartedActivityForResult()) != null);
		assertEquals(screen.getName(), started[0].intent.getComponent().getClassName());
		assertEquals(requestCode, started[0].requestCode);
		return started[0];
	}

	private File savedCookieFile() {
		// This name is the host key "localhost:<port>", the same key that
		// refusedOrFailedCallbackSignsOut passes to saveCookie.
		return new File(app.getFilesDir(), "cookie/localhost:" + server.getPort());
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null before any dialog has been shown, so the waitFor checks call equals on the
		// expected string and never on null.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void signInKeepsTheSessionAndSignOutClearsIt() throws Exception {
		// With no saved cookie, the sign-in starts at "/api/login".
		LoginActivity login = signIn(new Intent(app, LoginActivity.class), "/api/login");

		Intent result = shadowOf(login).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNotNull(SnowcapAPI.getSessionKey());
		assertEquals(SnowcapAPI.getSessionKey(), result.getStringExtra("session_key"));
		assertEquals("1", SnowcapAPI.getUserId());
		assertEquals("user1", SnowcapAPI.getUsername());
		assertEquals("user1", result.getStringExtra("user_name"));
		// Besides the in-memory login, a successful sign-in writes the cookie to disk.
		assertTrue(savedCookieFile().exists());

		// logout clears all three: the login in memory, the cookie file and the browser's cookie.
		assertTrue(LoginActivity.logout(app));
		assertNull(SnowcapAPI.getLoginInfo());
		assertFalse(savedCookieFile().exists());
		assertNull(CookieManager.getInstance().getCookie("https://localhost:" + server.getPort() + "/"));
	}

	@Test
	public void savedCookieIsEncryptedAndSignsTheSameUserInAfterARestart() throws Exception {
		signIn(new Intent(app, LoginActivity.class), "/api/login");
		String userId = SnowcapAPI.getUserId();
		String sessionKey = SnowcapAPI.getSessionKey();
		// The stub's session cookie is named FedAuth, and CookieManager returns it as
		// "FedAuth=<value>".
		String fedAuth = CookieManager.getInstance().getCookie("https://localhost:" + server.getPort() + "/");
		assertTrue(fedAuth.startsWith("FedAuth="));
		byte[] saved = Files.readAllBytes(savedCookieFile().toPath());
		// Decoding as ISO-8859-1 maps each byte to one char, so a plain copy of the cookie value
		// anywhere in the file would be found.
		assertFalse(new String(saved, "ISO-8859-1").contains(fedAuth.substring("FedAuth=".length())));

		new SnowcapAPI().setUserInfo(sessionKey, "雪 cap");

		// A new start of the app: no login in memory, the browser's cookies gone, the key read back.
		SnowcapAPI.clearLoginInfo();
		// The name was changed on the server just before this, so the name seen after the restart
		// can only have come from the server.
		CookieManager.getInstance().removeAllCookie();
		ReflectionHelpers.setStaticField(CryptUtil.class, "mInstance", null);
		// With the cookie file present, the flow starts at the callback path instead of the login
		// page.
		signIn(new Intent(app, LoginActivity.class), "/api/accessControlServiceCallback");

		assertEquals(userId, SnowcapAPI.getUserId());
		assertEquals("雪 cap", SnowcapAPI.getUsername());
		// Each sign-in yields a new session key, even though the user stays the same.
		assertNotEquals(sessionKey, SnowcapAPI.getSessionKey());
	}

	@Test
	public void refusedOrFailedCallbackSignsOut() throws Exception {
		// A cookie the sign-in service no longer knows: it sends the app to its error page.
		LoginActivity.saveCookie(app, "localhost:" + server.getPort(), "FedAuth=0123456789abcdef");
		// Stale login info is set so the refusal can be seen to clear it.
		SnowcapAPI.setLoginInfo("old", "7", "someone");
		LoginActivity refused = signIn(new Intent(app, LoginActivity.class), "/api/accessControlServiceCallback");
		// A refusal still ends with RESULT_OK, but with no result intent, so no session is handed
		// back.
		assertEquals(Activity.RESULT_OK, shadowOf(refused).getResultCode());
		assertNull(shadowOf(refused).getResultIntent());
		assertNull(SnowcapAPI.getLoginInfo());
		assertFalse(savedCookieFile().exists());

		// The callback page with an error code.
		LoginActivity failed = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// This screen was built with no intent and is given the callback URL directly; the query
		// carries a session, but error_code ERROR_LOGIN overrides it.
		shadowOf(failed.mWebView).getWebViewClient().onPageFinished(failed.mWebView, "https://localhost:" + server.getPort()
				+ "/api/loginCallback?session_key=abc&user_id=3&user_name=x&error_code=" + SnowcapAPI.ERROR_LOGIN);
		assertTrue(failed.isFinishing());
		assertNull(shadowOf(failed).getResultIntent());
		assertNull(SnowcapAPI.getLoginInfo());
	}

	/** Signs a user in at the stub as a browser would and uploads GIFs as that user; returns the user id. */
	private String uploadAs(String... titles) throws Exception {
		// Fetches the login URL without a WebView. The stub answers with a redirect whose query
		// holds session_key and user_id, and request keeps the stub's cookie in the CookieManager.
		String location = request(LoginActivity.getSnowcapLoginUrl()).getHeaderField("Location");
		File gif = new File(app.getCacheDir(), "upload.gif");
		// A blank 480x480 indexed-colour GIF written to the cache directory; its content does not
		// matter to the upload.
		ImageIO.write(new BufferedImage(480, 480, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
		for (String title : titles) {
			// An API error code of 0 means the upload was accepted.
			String response = new SnowcapAPI().uploadImage(app, Uri.parse(location).getQueryParameter("session_key"), gif, null, title, 1, null);
			assertEquals(0, SnowcapAPI.getApiErrorCode(response));
		}
		return Uri.parse(location).getQueryParameter("user_id");
	}

	private static void tap(Activity activity, int id) {
		// One ACTION_UP with no ACTION_DOWN before it, so the button reacts through its touch
		// handling and not through performClick.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void myAnimationsAskPrivacyTermsOnceThenSignInThenListOnlyTheUsersUploads() throws Exception {
		// An upload by another user that must not show up in "mine".
		uploadAs("someone else's");
		// Clearing the browser's cookies makes the next uploadAs sign in as a new user at the
		// stub.
		CookieManager.getInstance().removeAllCookie();
		// This user stays signed in at the sign-in service in the browser.
		String userId = uploadAs("first", "second");

		ActivityController<AnimationListActivity> list = Robolectric.buildActivity(AnimationListActivity.class).setup();
		tap(list.get(), R.id.btn_myanim);
		// The first tap on "mine" shows the privacy terms screen before any sign-in.
		ShadowActivity.IntentForResult terms = awaitStarted(list.get(), PimActivity.class, Constants.REQUESTCODE_PIM);
		PimActivity pim = Robolectric.buildActivity(PimActivity.class, terms.intent).setup().get();
		pim.findViewById(R.id.pim_agree).performClick();
		// Agreeing and returning the result makes the list screen go on to the sign-in screen.
		returnResult(list, terms, pim);

		ShadowActivity.IntentForResult signIn = awaitStarted(list.get(), LoginActivity.class, Constants.REQUESTCODE_LOGIN);
		// The sign-in reuses the cookie left by uploadAs, so the stub signs in the same user.
		returnResult(list, signIn, signIn(signIn.intent, "/api/login"));
		assertEquals(userId, SnowcapAPI.getUserId());

		ListView rows = list.get().findViewById(R.id.list_animation);
		// The list loads in the background, so the test polls until both of this user's uploads
		// are present.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		ListAdapter adapter = rows.getAdapter();
		// The newest upload comes first: "second" was uploaded after "first".
		assertEquals("second", ((AnimationInfo) adapter.getItem(0)).title);
		assertEquals("first", ((AnimationInfo) adapter.getItem(1)).title);
		assertEquals(userId, ((AnimationInfo) adapter.getItem(1)).user_id);

		// The terms are not asked again: after a sign-out "mine" goes straight to the sign-in screen.
		LoginActivity.logout(app);
		// Switching to the public list and back triggers "mine" again, now while signed out.
		tap(list.get(), R.id.btn_public_anim);
		tap(list.get(), R.id.btn_myanim);
		awaitStarted(list.get(), LoginActivity.class, Constants.REQUESTCODE_LOGIN);
	}

	@Test
	public void myAnimationsWithALostSessionSignOut() throws Exception {
		// The stub does not know the session key "lost", so the list request is refused.
		SnowcapAPI.setLoginInfo("lost", "7", "someone");
		AnimationListActivity list = Robolectric.buildActivity(AnimationListActivity.class).setup().get();
		tap(list, R.id.btn_myanim);

		// The refusal shows reLoginError and clears the login info.
		waitFor(() -> app.getString(R.string.reLoginError).equals(latestDialogMessage()));
		assertNull(SnowcapAPI.getLoginInfo());
	}

	@Test
	public void profileServerSwitchSignsInAndOutAndNicknameChangesOnServerAndScreen() throws Exception {
		// Marks the terms as already accepted under "pim_key", so the switch goes straight to the
		// sign-in screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pim_key", true).commit();
		ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
		ToggleButton serverSwitch = profile.get().findViewById(R.id.profile_control_azure_button);
		Button nickname = profile.get().findViewById(R.id.profile_nikname_button);

		serverSwitch.performClick();
		ShadowActivity.IntentForResult started = awaitStarted(profile.get(), LoginActivity.class, Constants.REQUESTCODE_LOGIN);
		// After the result returns, the switch reads as on and the nickname button shows the
		// stub's user name.
		returnResult(profile, started, signIn(started.intent, "/api/login"));
		assertTrue(serverSwitch.isChecked());
		assertEquals("user1", nickname.getText().toString());

		nickname.performClick();
		// Tapping the nickname opens a dialog with a text field for the new name.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.user_name_input_text)).setText("雪 cap");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> nickname.getText().toString().equals("雪 cap"));
		// Reads the name back from the server, so both the screen and the server side are checked.
		assertEquals("雪 cap", SnowcapAPI.getUsername(new SnowcapAPI().getUserInfo(SnowcapAPI.getSessionKey())));

		// Switching off signs out locally: the session key is gone, the default nickname is shown
		// and the cookie file is removed.
		serverSwitch.performClick();
		assertFalse(serverSwitch.isChecked());
		assertNull(SnowcapAPI.getSessionKey());
		assertEquals(app.getString(R.string.profile_nikname_default), nickname.getText().toString());
		assertFalse(savedCookieFile().exists());
	}

	@Test
	public void nicknameChangeWithTheServerUnreachableShowsTheNetworkError() throws Exception {
		SnowcapAPI.setLoginInfo("key", "7", "someone");
		// The server is stopped before the screen sends anything, so the name change cannot
		// connect.
		server.stop();
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.profile_nikname_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.user_name_input_text)).setText("other");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> app.getString(R.string.CONNECTION_ERROR).equals(latestDialogMessage()));
		// After the network error the button still shows the old name.
		assertEquals("someone", ((Button) profile.findViewById(R.id.profile_nikname_button)).getText().toString());
	}

	@Test
	public void refusedNicknameShowsTheServerErrorAndKeepsTheName() throws Exception {
		// Signs in at the stub without LoginActivity and sets the login info straight from the
		// callback query.
		Uri callback = Uri.parse(request(LoginActivity.getSnowcapLoginUrl()).getHeaderField("Location"));
		String name = callback.getQueryParameter("user_name");
		SnowcapAPI.setLoginInfo(callback.getQueryParameter("session_key"), callback.getQueryParameter("user_id"), name);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		Button nickname = profile.findViewById(R.id.profile_nikname_button);
		nickname.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.user_name_input_text)).setText("");
		// An empty name is sent, and the server refuses it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The refusal is shown as snowcap_server_error formatted with the API code -1, and the old
		// name stays.
		waitFor(() -> String.format(app.getString(R.string.snowcap_server_error), -1).equals(latestDialogMessage()));
		assertEquals(name, nickname.getText().toString());
		// The session is still live: the next tap asks for the name again, not for a sign-in.
		nickname.performClick();
		// No screen was started by the second tap, so no sign-in was asked for.
		assertNull(shadowOf(profile).getNextStartedActivity());
		assertEquals(name, ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.user_name_input_text)).getText().toString());
		// A null name, which the API takes, is sent empty and refused the same way.
		assertEquals(-1, SnowcapAPI.getApiErrorCode(new SnowcapAPI().setUserInfo(SnowcapAPI.getSessionKey(), null)));
		// After both refusals the name held in memory is unchanged.
		assertEquals(name, SnowcapAPI.getUsername());
	}
}
