package com.symerel.snowcap;

import android.content.Context;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays the device's part for the tests: external storage mounted with free space, and the
 * settings file that a user of this build writes.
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
}
