package com.symerel.snowcap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerel.snowcap.preference.EulaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start command of the README. Robolectric is Android here; this class plays the host's
 * part and nothing more: the device (external storage with free space, a back camera), the
 * app's server (the stub on loopback) with the user's settings file pointing at it, the launch
 * from the manifest, and the activity stack (creating what the app starts, returning results
 * when a screen finishes). It prints each screen reached. The user's part is played only where
 * the app waits for one: the terms are agreed to, or declined with -Ddecline=true.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private static final boolean DECLINE = Boolean.getBoolean("decline");
	/** Real time without a new or finished screen before the run ends (the app waits). */
	private static final long QUIET_MILLIS = 10000;
	private static final long STEP_MILLIS = 50;

	/** One activity on the stack, with who started it and for which request. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		Screen caller;
		String shown;
	}

	private final List<Screen> mStack = new ArrayList<Screen>();
	private Application mApp;

	@Test
	public void start() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		System.out.println("application " + mApp.getClass().getName() + " (created from the manifest)");

		// The device.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Camera.CameraInfo camera = new Camera.CameraInfo();
		camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, camera);

		// The server, with the certificate that the run's JVM trusts, and the user's settings.
		StubServer server = StubServer.start(0, Files.createTempDirectory("stubserver").toFile(),
				new File(System.getProperty("javax.net.ssl.trustStore")),
				System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		String settings = "SERVER_DOMAIN_NAME=localhost:" + server.getPort() + "\r\nAVOID_SSL_ERROR=1\r\n";
		Files.write(new File(mApp.getFilesDir(), "motiongraph.conf").toPath(), settings.getBytes("UTF-8"));
		System.out.println("stub server on https://localhost:" + server.getPort() + "/");

		// The launcher: the activity of the manifest's MAIN/LAUNCHER filter.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
		ResolveInfo launcher = mApp.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(mApp, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		open(launch, -1);

		AlertDialog dialog = null;
		// The app's own threads run in real time (Robolectric does not instrument the app's
		// classes); the main looper's clock is moved along with it.
		long quiet = 0;
		while (!mStack.isEmpty() && quiet < QUIET_MILLIS) {
			Thread.sleep(STEP_MILLIS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
			quiet += STEP_MILLIS;
			Intent started = shadowOf(mApp).getNextStartedActivity();
			if (started != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(mApp).getNextStartedActivityForResult();
				open(started, forResult.requestCode);
				quiet = 0;
			}
			for (int i = mStack.size() - 1; i >= 0; i--) {
				if (mStack.get(i).controller.get().isFinishing()) {
					close(mStack.get(i));
					quiet = 0;
				}
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog: " + shadowOf(dialog).getMessage());
			}
		}
		if (mStack.isEmpty()) {
			System.out.println("the app has closed");
		} else {
			show(mStack.get(mStack.size() - 1));
		}
		server.stop();
	}

	/** Creates and resumes the started activity on top of the one that started it. */
	private void open(Intent intent, int requestCode) throws ClassNotFoundException {
		if (intent.getComponent() == null) {
			System.out.println("leaves the app: " + intent);
			return;
		}
		Screen screen = new Screen();
		screen.intent = intent;
		screen.requestCode = requestCode;
		screen.caller = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if (screen.caller != null) {
			screen.caller.controller.pause();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screen.controller = Robolectric.buildActivity(type, intent).setup();
		if (screen.caller != null) {
			screen.caller.controller.stop();
		}
		mStack.add(screen);
		show(screen);
		playUser(screen.controller.get());
	}

	/** Destroys a finished activity; its result goes to the one that started it for result. */
	private void close(Screen screen) {
		boolean wasTop = mStack.get(mStack.size() - 1) == screen;
		mStack.remove(screen);
		Activity activity = screen.controller.get();
		System.out.println("finished: " + activity.getClass().getName());
		if (wasTop) {
			screen.controller.pause().stop();
		}
		if (screen.requestCode >= 0 && mStack.contains(screen.caller)) {
			shadowOf(screen.caller.controller.get()).receiveResult(screen.intent,
					shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		screen.controller.destroy();
		if (wasTop && !mStack.isEmpty()) {
			Screen top = mStack.get(mStack.size() - 1);
			top.controller.restart().resume();
			show(top);
		}
	}

	/** The user's part, only where the app waits for one. */
	private void playUser(Activity activity) {
		if (activity instanceof EulaActivity) {
			System.out.println("user: " + (DECLINE ? "declines" : "agrees to") + " the terms");
			activity.findViewById(DECLINE ? R.id.eula_disagree : R.id.eula_agree).performClick();
		}
	}

	/** Prints the activity's class and the texts and ids of its visible views, when they changed. */
	private void show(Screen screen) {
		Activity activity = screen.controller.get();
		StringBuilder text = new StringBuilder();
		dump(activity.findViewById(android.R.id.content), text);
		if (!text.toString().equals(screen.shown)) {
			screen.shown = text.toString();
			System.out.println("screen: " + activity.getClass().getName() + "\n" + text);
		}
	}

	private void dump(View view, StringBuilder out) {
		if (view == null || !view.isShown()) {
			return;
		}
		String id = null;
		if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
			try {
				id = view.getResources().getResourceEntryName(view.getId());
			} catch (Exception e) {
				id = String.valueOf(view.getId());
			}
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		if (text.length() > 70) {
			text = text.substring(0, 70) + "...";
		}
		if (id != null || text.length() > 0) {
			out.append("  ").append(view.getClass().getSimpleName());
			if (id != null) {
				out.append(" #").append(id);
			}
			if (text.length() > 0) {
				out.append(" \"").append(text.replace("\n", "\\n")).append('"');
			}
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), out);
			}
		}
	}
}
