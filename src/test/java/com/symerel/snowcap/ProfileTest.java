/*
 * Checks the profile screen's links and its debug menu under Robolectric. Each test clicks a view
 * or a menu item as a user would, then inspects the intent that was started or the dialog that was
 * shown. Started intents are taken one at a time from the activity's shadow, so each click is
 * checked against its own intent.
 */
package com.symerel.snowcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.symerel.snowcap.preference.AboutActivity;
import com.symerel.snowcap.preference.EulaActivity;
import com.symerel.snowcap.preference.PimActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private ProfileActivity profile;

	@Before
	public void setUp() {
		TestSupport.mountSdCard();
		profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
	}

	/** Clicks the profile's button with this text, as the user does, and returns what it started. */
	private Intent click(int text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches text that contains the label, ignoring case, so the
		// exact-one assert guards against a second view carrying the same words.
		profile.getWindow().getDecorView().findViewsWithText(found, profile.getString(text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
		// getNextStartedActivity removes the intent it returns, so a later click never sees this
		// one; null means the click started nothing.
		Intent started = shadowOf(profile).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	@Test
	public void linksOpenTheTermsPrivacyTermsAboutAndTheirWebPages() {
		assertEquals(EulaActivity.class.getName(), click(R.string.profile_eula).getComponent().getClassName());
		assertEquals(PimActivity.class.getName(), click(R.string.profile_pim).getComponent().getClassName());
		Intent about = click(R.string.profile_about);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// The About intent is replayed into a new activity to read the name and version it shows.
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Snowcap", ((TextView) screen.findViewById(R.id.about_app_name)).getText().toString());
		assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());

		// Each pair is a button label and the string resource holding the address that button must
		// open.
		int[][] links = { { R.string.profile_faq, R.string.faq_path }, { R.string.profile_site, R.string.sdna_home_path },
				{ R.string.profile_twitter_info, R.string.prof_twitter_info } };
		for (int[] link : links) {
			Intent web = click(link[0]);
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals(profile.getString(link[1]), web.getDataString());
		}
	}

	@Test
	public void debugInfoMenuShowsTheAppNameAndVersionInADebuggableBuild() {
		String packageName = profile.getPackageName();
		// The flag is set on the package info the shadow returns before the menu is created, so
		// the menu is built as for a debuggable build.
		shadowOf(profile.getPackageManager()).getInternalMutablePackageInfo(packageName).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Menu menu = new RoboMenu(profile);
		// A fresh RoboMenu holds only what onCreateOptionsMenu adds: here the single debug item.
		assertTrue(profile.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals(profile.getString(R.string.menu_debug_info), menu.getItem(0).getTitle().toString());

		// Clicking by id goes through the activity's item handler, which opens the dialog read
		// next.
		shadowOf(profile).clickMenuItem(menu.getItem(0).getItemId());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message has a header line, then the app name, then the version with the Debug
		// suffix.
		assertEquals("[Client]\nSnowcap\nver: 1.0 Debug", shadowOf(dialog).getMessage().toString());
	}
}
