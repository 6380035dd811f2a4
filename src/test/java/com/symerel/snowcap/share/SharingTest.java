/*
 * Tests signing in to the sharing services and posting through them, against a stub HTTPS server
 * on a fixed local port. The stub plays the Snowcap server and the Twitter API, while the
 * test-side Facebook class records posts in Facebook.POSTS. Twitter sign-in runs through
 * TwitterActivity's web view: signInTwitter loads the stub's redirect and hands the callback URL
 * to the app's WebViewClient. Tokens are checked in memory and in their encrypted files in the
 * files dir. setUp clears every sign-in static before each test, and tearDown waits for the app's
 * threads so their posts cannot reach the next test.
 */
package com.symerel.snowcap.share;

import static com.symerel.snowcap.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.facebook.android.Facebook;
import com.symerel.snowcap.ProfileActivity;
import com.symerel.snowcap.R;
import com.symerel.snowcap.ShareActivity;
import com.symerel.snowcap.TestSupport;
import com.symerel.snowcap.preference.PimActivity;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;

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
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	/** The port twitter4j.properties (test resources) points twitter4j at. */
	private static final int PORT = 18443;
	/**
	 * Started on the first setUp and reused by later tests, since it is started only while the
	 * field is null.
	 */
	private static StubServer stub;

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (stub == null) {
			// The temp directory holds the stub's files; the PKCS#12 file and its password give
			// the stub its TLS certificate.
			stub = StubServer.start(PORT, Files.createTempDirectory("sharing").toFile(), new File("stubs/server/localhost.p12"), "changeit".toCharArray());
		}
		TestSupport.mountSdCard();
		// refusedPostsShowShareErrorAndSignOut swaps FACEBOOK_APP to Motiongraph to sign in under
		// the other app name.
		TestSupport.writeConfig(app, "SERVER_DOMAIN_NAME=localhost:" + PORT, "AVOID_SSL_ERROR=1", "FACEBOOK_APP=Snowcap");
		// Robolectric keeps statics between the tests of one sandbox; each test is a new install.
		ReflectionHelpers.setStaticField(FacebookUtil.class, "mFacebook", null);
		TwitterUtil.setAccessToken(null, null);
		SnowcapAPI.clearLoginInfo();
		// Clears the posts recorded by the previous test, so size and isEmpty checks count only
		// this test's posts.
		Facebook.POSTS.clear();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Runs after every test, including failed ones, so leftover app threads are joined before
		// the next test.
		TestSupport.awaitAppThreads();
	}

	/** The redirect the stub answers, as a browser sees it before following it. */
	private static String location(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Without this, the connection would follow the redirect and the Location header would be
		// lost; getHeaderField sends the request.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}

	/**
	 * Plays the browser in the TwitterActivity the launcher started: the stub grants access and
	 * its callback URL goes to the app's LoginWebViewClient. The result goes back to the launcher.
	 */
	private void signInTwitter(final Activity launcher) throws Exception {
		// The request may appear only after the main looper has run what the app posted, so it is
		// polled with waitFor.
		ShadowActivity.IntentForResult started = waitFor(() -> shadowOf(launcher).getNextStartedActivityForResult());
		assertEquals(TwitterActivity.class.getName(), started.intent.getComponent().getClassName());
		final TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, started.intent).setup().get();
		final WebView webView = twitter.mWebView;
		// The app loads the authorization URL only after getting a request token from the stub, so
		// this waits for it too.
		String authorizationUrl = waitFor(() -> shadowOf(webView).getLastLoadedUrl());
		// Passes the redirect target, the callback URL, as the page the web view would start; the
		// app's client then finishes the sign-in and closes the activity.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, location(authorizationUrl), null);
		waitFor(() -> twitter.isFinishing());
		shadowOf(launcher).receiveResult(started.intent, shadowOf(twitter).getResultCode(), null);
	}

	private static void assertEncryptedFile(File file, String token) throws Exception {
		// ISO-8859-1 maps each byte to one char, so any file content decodes; the token must not
		// appear in plain text.
		String content = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertTrue(content.length() > 0);
		assertFalse(content.contains(token));
	}

	/** Signs in with the stub's sign-in service and keeps the session as LoginActivity does. */
	private static void signInServer() throws Exception {
		// The stub's /api/login redirects to a callback that carries session_key, user_id and
		// user_name as query parameters.
		Uri callback = Uri.parse(location("https://localhost:" + PORT + "/api/login"));
		SnowcapAPI.setLoginInfo(callback.getQueryParameter("session_key"), callback.getQueryParameter("user_id"), callback.getQueryParameter("user_name"));
	}

	/** The share screen for an exported GIF, with a title typed in. */
	private ShareActivity startShare(String title) throws Exception {
		File gif = new File(app.getFilesDir(), "export.gif");
		// A blank 48×48 GIF is enough; only its path goes to ShareActivity.
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "gif", gif);
		Intent intent = new Intent(app, ShareActivity.class).putExtra("path", gif.getAbsolutePath());
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		((EditText) share.findViewById(R.id.share_animation_title)).setText(title);
		return share;
	}

	@Test
	public void twitterSwitchInProfileSignsInStoresTokenEncryptedAndSignsOut() throws Exception {
		ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
		ProfileActivity profile = controller.get();
		final ToggleButton twitter = (ToggleButton) profile.findViewById(R.id.profile_control_twitter_button);
		twitter.performClick();
		// TwitterActivity covers the profile screen, so the profile is paused until the result
		// comes back.
		controller.pause();
		signInTwitter(profile);
		controller.resume();
		// The switch turns on only after the app has finished the sign-in with the result it
		// received.
		waitFor(() -> twitter.isChecked());

		String token = TwitterUtil.getAccessToken(app);
		assertNotNull(token);
		assertEncryptedFile(new File(app.getFilesDir(), "twitter_crypt_1"), token);
		// The next start of the app reads it back.
		TwitterUtil.setAccessToken(null, null);
		// Reads the encrypted file back into memory, as the next app start would.
		TwitterUtil.loadAccessToken(app);
		assertEquals(token, TwitterUtil.getAccessToken(app));

		// Switching off signs out and deletes the token file.
		twitter.performClick();
		assertNull(TwitterUtil.getAccessToken(app));
		assertFalse(new File(app.getFilesDir(), "twitter_crypt_1").exists());
	}

	@Test
	public void facebookSwitchInProfileSignsInSurvivesRestartAndSignsOut() throws Exception {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		final ToggleButton facebook = (ToggleButton) profile.findViewById(R.id.profile_control_facebook_button);
		facebook.performClick();
		waitFor(() -> facebook.isChecked());
		String token = FacebookUtil.getAccessToken();
		assertNotNull(token);
		// Signing in also turns on Facebook sharing.
		assertTrue(FacebookUtil.loadShareFlg(app));
		File file = new File(app.getFilesDir(), "facebook_crypt_1");
		assertEncryptedFile(file, token);

		// Dropping the in-memory client mimics a restart, so only the file can restore the token.
		ReflectionHelpers.setStaticField(FacebookUtil.class, "mFacebook", null);
		FacebookUtil.loadAccessToken(app);
		assertEquals(token, FacebookUtil.getAccessToken());

		facebook.performClick();
		// Sign-out finishes through the main looper, so it is waited for.
		waitFor(() -> FacebookUtil.getAccessToken() == null);
		assertFalse(file.exists());
	}

	@Test
	public void uploadPostsLinkToFacebookTwitterAndMail() throws Exception {
		// A server session avoids the privacy terms screen (see
		// leavingThePrivacyTermsKeepsTheShareScreen).
		signInServer();
		ShareActivity share = startShare("Snow day");
		share.findViewById(R.id.facebook_on_off).performClick();
		share.findViewById(R.id.twitter_on_off).performClick();
		// Turning Twitter on without a token starts its sign-in from the share screen.
		signInTwitter(share);
		waitFor(() -> TwitterUtil.loadShareFlg(app));
		share.findViewById(R.id.email_on_off).performClick();

		// Starts the upload and the posts; the mail request comes at the end of it, so once it is
		// waited for below, the posts can be checked.
		share.onComplete(null);
		ShadowActivity.IntentForResult mail = waitFor(() -> shadowOf(share).getNextStartedActivityForResult());

		assertEquals(1, Facebook.POSTS.size());
		Bundle post = Facebook.POSTS.get(0);
		String link = post.getString("link");
		// The posted link points into the server's mobile site.
		assertTrue(link, link.startsWith(SnowcapAPI.getMobileUrl("")));
		assertEquals("Snow day\n", post.getString("message"));
		HttpURLConnection picture = (HttpURLConnection) new URL(post.getString("picture")).openConnection();
		// The posted picture URL must be served by the stub.
		assertEquals(200, picture.getResponseCode());
		List<String> statuses = stub.getStatuses();
		// The tweet is the link, a space, then the title and its trailing newline.
		assertEquals(link + " Snow day\n", statuses.get(statuses.size() - 1));
		assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
		// The mail body puts the message before the link; the subject is the bare title.
		assertEquals("Snow day\n" + link, mail.intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Snow day", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// Posts that went through leave both services signed in.
		assertNotNull(FacebookUtil.getAccessToken());
		assertNotNull(TwitterUtil.getAccessToken(app));

		shadowOf(share).receiveResult(mail.intent, Activity.RESULT_OK, null);
		// RESULT_OK from the mail screen finishes the share screen.
		assertTrue(share.isFinishing());
	}

	/** Sharing without a sign-in asks the privacy terms first; leaving them with Back keeps the screen. */
	@Test
	public void leavingThePrivacyTermsKeepsTheShareScreen() throws Exception {
		ShareActivity share = startShare("Snow day");
		// With no server session, the share first asks for PimActivity.
		share.onComplete(null);
		ShadowActivity.IntentForResult terms = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(PimActivity.class.getName(), terms.intent.getComponent().getClassName());
		// A cancelled result, as from Back, leaves the share screen open.
		shadowOf(share).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
		assertFalse(share.isFinishing());
	}

	@Test
	public void refusedPostsShowShareErrorAndSignOut() throws Exception {
		// A Facebook token made for the other app, and a Twitter token the service no longer knows.
		TestSupport.writeConfig(app, "SERVER_DOMAIN_NAME=localhost:" + PORT, "AVOID_SSL_ERROR=1", "FACEBOOK_APP=Motiongraph");
		// The Facebook token is obtained under the Motiongraph app name, so posting under Snowcap
		// is refused.
		Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(R.id.profile_control_facebook_button).performClick();
		TestSupport.writeConfig(app, "SERVER_DOMAIN_NAME=localhost:" + PORT, "AVOID_SSL_ERROR=1", "FACEBOOK_APP=Snowcap");
		// Reloads the saved token after switching the config back to Snowcap.
		FacebookUtil.loadAccessToken(app);
		// Per the comment above, the stub no longer knows this Twitter token; enabling its share
		// flag makes the upload try it.
		TwitterUtil.saveAccessToken(app, "12-revoked", "secret");
		TwitterUtil.loadAccessToken(app);
		TwitterUtil.saveShareFlg(app, true);
		// Counted before the upload, so the check below proves no tweet was added.
		int statuses = stub.getStatuses().size();
		signInServer();

		ShareActivity share = startShare("Snow day");
		share.onComplete(null);
		ShadowAlertDialog dialog = shadowOf(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()));
		// A single dialog lists the Facebook error, then the Twitter error on the next line.
		assertEquals(app.getString(R.string.error_sharing_facebook) + "\n" + app.getString(R.string.error_sharing_twitter), dialog.getMessage().toString());
		assertNull(FacebookUtil.getAccessToken());
		assertFalse(new File(app.getFilesDir(), "facebook_crypt_1").exists());
		assertNull(TwitterUtil.getAccessToken(app));
		assertFalse(new File(app.getFilesDir(), "twitter_crypt_1").exists());
		assertTrue(Facebook.POSTS.isEmpty());
		assertEquals(statuses, stub.getStatuses().size());
		assertFalse(share.isFinishing());
	}

	@Test
	public void facebookSwitchedOffInShareKeepsSignInAndPostsNothing() throws Exception {
		signInServer();
		ShareActivity share = startShare("Snow day");
		final ToggleButton facebook = (ToggleButton) share.findViewById(R.id.facebook_on_off);
		// The first click signs in and turns Facebook on; the second only turns sharing off.
		facebook.performClick();
		waitFor(() -> facebook.isChecked());
		facebook.performClick();
		assertFalse(FacebookUtil.loadShareFlg(app));
		// The token stays after sharing is switched off.
		assertNotNull(FacebookUtil.getAccessToken());

		share.onComplete(null);
		// Sharing with no service switched on still completes, finishing with RESULT_OK and no
		// post.
		waitFor(() -> share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		assertTrue(Facebook.POSTS.isEmpty());
	}

	@Test
	public void facebookTokenFileThatDoesNotDecryptLeavesSignedOut() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "facebook_crypt_1"));
		// 20 zero bytes that do not decrypt to a token; loading must leave the user signed out
		// without failing.
		out.write(new byte[20]);
		out.close();
		FacebookUtil.loadAccessToken(app);
		assertNull(FacebookUtil.getAccessToken());
	}
}
