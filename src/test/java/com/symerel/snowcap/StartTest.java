/*
 * Drives the app's first screen under Robolectric and plays the device and the user around it: the
 * SD card, the settings file and the answer on the terms screen. MainActivity asks for the terms
 * screen by result, so startWithTerms hands that request to a real EulaActivity, clicks a button
 * and returns its result across a pause, stop and restart. The app continues on a thread of its
 * own in real time, so awaitStartedActivity polls and moves the main looper's clock along with it.
 * setUp clears the app's init flag and the download cache singletons before each test, so every
 * test starts as a fresh install. The last two tests call the settings reader and cache compaction
 * directly.
 */
package com.symerel.snowcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.symerel.snowcap.preference.EulaActivity;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCacheDBOpenHelper;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The Robolectric application of the current test, fetched again in each setUp.
	 */
	private Application app;

	@Before
	public void setUp() throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		// Robolectric keeps statics between the tests of one sandbox; each test is a new process.
		ReflectionHelpers.setStaticField(SnowcapApplication.class, "mInited", false);
		// Waits for the app threads of the test before, then drops the cache and its database
		// helper singletons so this test opens them again.
		TestSupport.resetDownloadCache();
	}

	/** Starts MainActivity and plays the terms screen: its result goes back to MainActivity. */
	private ActivityController<MainActivity> startWithTerms(int button) {
		// setup() runs create, start and resume; while eula_key is unset, MainActivity asks for
		// the terms screen by result, which the following lines check.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.IntentForResult terms = shadowOf(main.get()).getNextStartedActivityForResult();
		// The terms request is also recorded on the application, so it is cleared here; otherwise
		// awaitStartedActivity could return it instead of the screen MainActivity starts
		// afterwards.
		shadowOf(app).clearNextStartedActivities();
		assertEquals(EulaActivity.class.getName(), terms.intent.getComponent().getClassName());
		assertEquals(Constants.REQUESTCODE_EULA, terms.requestCode);
		// EulaActivity gets the same intent the system would deliver, so it sees any extras
		// MainActivity put in it.
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, terms.intent).setup().get();
		// button is R.id.eula_agree or R.id.eula_disagree, and either one must finish the terms
		// screen.
		eula.findViewById(button).performClick();
		assertTrue(eula.isFinishing());
		// MainActivity is stopped while the terms screen covers it, then gets the result before
		// restart and resume, in the order the platform uses.
		main.pause().stop();
		shadowOf(main.get()).receiveResult(terms.intent, shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
		main.restart().resume();
		return main;
	}

	/**
	 * MainActivity waits 2 s on its own thread, in real time (Robolectric does not instrument the
	 * app's classes); the main looper's clock is moved along with it.
	 */
	private Intent awaitStartedActivity() throws InterruptedException {
		// 30 s deadline, which leaves room for the 2 s wait plus slow test machines; on timeout
		// null is returned and the caller's getComponent() call fails the test.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return intent;
			// The sleep lets the app's thread run in real time; idleFor then advances the looper
			// clock by the same 50 ms, so delayed posts come due.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return null;
	}

	private File newFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		// Creates an empty file, or truncates one that already exists; the tests check only
		// whether it exists.
		new FileOutputStream(file).close();
		return file;
	}

	@Test
	public void agreeInitialisesAndOpensListAndLaterStartsSkipTerms() throws Exception {
		// Without mounted storage, MainActivity shows the no-SD notice instead (see
		// noSdCardShowsNoticeAndCloses).
		TestSupport.mountSdCard();
		Files.write(new File(app.getFilesDir(), "motiongraph.conf").toPath(), "SERVER_DOMAIN_NAME=localhost:8765\r\n".getBytes());
		// An earlier run left a cache row older than a month.
		File cacheDir = Constants.getAppSubDir(app, Constants.DOWNLOAD_CACHE_DIR);
		SnowcapDownloadCacheDBOpenHelper.initDB(app, cacheDir);
		File old = newFile(cacheDir, "old.gif");
		// Row dated 2000/01/01, far past the one-month age limit, so compactCache must delete both
		// the row and old.gif.
		SnowcapDownloadCache.getInstance().setCacheImage("https://localhost/old", "1", old, null, 0, "2000/01/01 00:00:00");
		// Calling setUp again drops the singletons that initDB and setCacheImage just filled, so
		// the app reopens the cache from the database file on disk, as on a real restart.
		setUp();

		ActivityController<MainActivity> main = startWithTerms(R.id.eula_agree);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eula_key", false));
		Intent list = awaitStartedActivity();
		assertEquals(AnimationListActivity.class.getName(), list.getComponent().getClassName());
		// MainActivity's thread finishes it right after starting the list.
		TestSupport.waitFor(() -> main.get().isFinishing());
		assertEquals("localhost:8765", AppConfig.getAppConfig(AppConfig.SERVER_DOMAIN_NAME));
		assertNotNull(SnowcapDownloadCacheDBOpenHelper.getHelper());
		// compactCache runs on a thread of its own.
		for (int i = 0; i < 600 && old.exists(); i++)
			Thread.sleep(50);
		assertFalse(old.exists());

		// setUp is not run again and eula_key is now true, so this start skips the terms screen
		// and goes straight to the list.
		Robolectric.buildActivity(MainActivity.class).setup();
		list = awaitStartedActivity();
		assertEquals(AnimationListActivity.class.getName(), list.getComponent().getClassName());
	}

	@Test
	public void declineClosesApp() {
		TestSupport.mountSdCard();
		ActivityController<MainActivity> main = startWithTerms(R.id.eula_disagree);
		// Disagreeing finishes MainActivity itself, and eula_key keeps its default of false.
		assertTrue(main.get().isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eula_key", false));
	}

	@Test
	public void noSdCardShowsNoticeAndCloses() {
		// No mountSdCard here, so external storage is not reported as mounted.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs what MainActivity posted to the main looper, which includes showing the notice.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.message_no_sdcard), shadowOf(notice).getMessage().toString());
		notice.dismiss();
		// Dismissing the notice posts the work that finishes the activity; this idle runs it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsFileIsReadWithDefaultsAndLogged() throws Exception {
		// writeConfig writes these lines and then calls AppConfig.initAppConfig, so the values
		// below are read from the file.
		TestSupport.writeConfig(app, "# the server", "SERVER_DOMAIN_NAME = localhost:9443", "AVOID_SSL_ERROR=1", "TWITTER_APP=a=b");
		// Spaces around '=' are dropped from both key and value.
		assertEquals("localhost:9443", AppConfig.getAppConfig(AppConfig.SERVER_DOMAIN_NAME));
		assertEquals("1", AppConfig.getAppConfig(AppConfig.AVOID_SSL_ERROR));
		// A line with a second '=' does not set TWITTER_APP; the default "Motiongraph" stays.
		assertEquals("Motiongraph", AppConfig.getAppConfig(AppConfig.TWITTER_APP));
		assertNull(AppConfig.getAppConfig("# the server"));
		// The reader logs each setting to .motiongraph.log as key=value with CRLF, using the
		// trimmed form.
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), ".motiongraph.log").toPath()));
		assertTrue(log.contains("SERVER_DOMAIN_NAME=localhost:9443\r\n"));
	}

	@Test
	public void compactCacheRemovesOldRowsAndRowsPastLimit() throws Exception {
		TestSupport.mountSdCard();
		File cacheDir = Constants.getAppSubDir(app, Constants.DOWNLOAD_CACHE_DIR);
		SnowcapDownloadCacheDBOpenHelper.initDB(app, cacheDir);
		SnowcapDownloadCache cache = SnowcapDownloadCache.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		long now = new Date().getTime();
		File old = newFile(cacheDir, "old.gif");
		cache.setCacheImage("https://localhost/old", "old", old, null, 0, "2000/01/01 00:00:00");
		File[] files = new File[33];
		for (int i = 0; i < files.length; i++) {
			files[i] = newFile(cacheDir, i + ".gif");
			// Row i is created i minutes before now, so row 0 is the newest and row 32 the oldest.
			Date created = new Date(now - i * 60000L);
			cache.setCacheImage("https://localhost/" + i, "id" + i, files[i], null, 0, format.format(created));
		}

		// Called directly on the test thread, so the checks below need no wait.
		cache.compactCache();

		assertFalse(old.exists());
		assertNull(cache.getCacheImage("https://localhost/old"));
		// The newest 30 rows stay; older ones go with their files.
		for (int i = 0; i < files.length; i++) {
			// Row 32 is only 32 minutes old, well inside a month, yet it is removed because it
			// falls past the 30 newest rows.
			assertEquals("row " + i, i < 30, files[i].exists());
			assertEquals("row " + i, i < 30, cache.getCacheImage("https://localhost/" + i) != null);
		}
	}
}
