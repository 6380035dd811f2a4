package com.symerel.snowcap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCacheDBOpenHelper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Plays the device's part for the tests: external storage mounted with free space, and the
 * settings file that a user of this build writes; and what every test needs around the app's
 * threads and statics.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	/** Starts the stub server on a free loopback port and points the app's settings at it. */
	public static StubServer startServer(Context context) throws Exception {
		StubServer server = StubServer.start(0, new File(context.getCacheDir(), "stubserver"),
				new File("stubs/server/localhost.p12"), "changeit".toCharArray());
		writeConfig(context, "SERVER_DOMAIN_NAME=localhost:" + server.getPort(), "AVOID_SSL_ERROR=1");
		return server;
	}

	/** Writes motiongraph.conf into the files dir, one CRLF line each, and reads it in. */
	public static void writeConfig(Context context, String... lines) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(line).append("\r\n");
		}
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "motiongraph.conf"));
		out.write(text.toString().getBytes("UTF-8"));
		out.close();
		AppConfig.initAppConfig(context);
	}

	/**
	 * Waits until the app's own threads of this test have ended (a test's end drops what they
	 * posted to the main looper; a later post would reach the next test). The thumbnail thread
	 * runs until its field is null, and a list thread may start a new one; the players' loops are
	 * left to their screens.
	 */
	public static void awaitAppThreads() throws InterruptedException {
		boolean waited = true;
		long end = System.currentTimeMillis() + 30000;
		while (waited && System.currentTimeMillis() < end) {
			waited = false;
			if (SnowcapDownloadCache.getInstance() != null) {
				ReflectionHelpers.setField(SnowcapDownloadCache.getInstance(), "mDownloadThumbnailTread", null);
			}
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement frame : thread.getStackTrace()) {
					String name = frame.getClassName();
					if (thread != Thread.currentThread() && name.startsWith("com.symerel.snowcap.")
							&& !name.startsWith("com.symerel.snowcap.animationgif.") && !name.startsWith("com.symerel.snowcap.edit.")
							&& !name.startsWith("com.symerel.snowcap.capture.")) {
						thread.join(10000);
						waited = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Robolectric keeps statics between the tests of one sandbox, and each test is a new install:
	 * the download cache is dropped once the threads of the test before that use it have ended.
	 */
	public static void resetDownloadCache() throws InterruptedException {
		awaitAppThreads();
		ReflectionHelpers.setStaticField(SnowcapDownloadCacheDBOpenHelper.class, "mSnowcapDownloadCacheDBOpenHelper", null);
		ReflectionHelpers.setStaticField(SnowcapDownloadCache.class, "mDownloadCache", null);
	}

	/**
	 * Runs the main looper, where the app's own threads post their results, until the condition
	 * gives a value other than null or false, and returns it.
	 */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
