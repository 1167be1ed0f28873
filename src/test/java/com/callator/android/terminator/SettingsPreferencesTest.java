/*
 * Tests two parts of SettingsPreferences under Robolectric. A click on the privacy preference
 * opens an alert dialog with the privacy policy text. getStringPrefAsFloat parses a stored string,
 * accepts a decimal comma, and returns the given default for a malformed, empty or missing value.
 */
package com.callator.android.terminator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {

	@Test
	public void thePrivacyStatementOpensItsDialog() {
		SettingsPreferences settings = Robolectric.buildActivity(SettingsPreferences.class).setup().get();
		Preference privacy = settings.findPreference("pref_privacy");
		// The listener is called directly, so the test does not depend on the preference being
		// shown on screen.
		privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
		assertEquals(settings.getString(R.string.pref_privacy_policy),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void getStringPrefAsFloatTakesADecimalCommaAndFallsBackToTheDefault() {
		SharedPreferences prefs = MainTest.prefs();
		prefs.edit().putString("comma", "51,5").putString("junk", "1.2.3").putString("empty", "").commit();
		assertEquals(51.5f, SettingsPreferences.getStringPrefAsFloat(prefs, "comma", 9), 0);
		assertEquals(9f, SettingsPreferences.getStringPrefAsFloat(prefs, "junk", 9), 0);
		assertEquals(9f, SettingsPreferences.getStringPrefAsFloat(prefs, "empty", 9), 0);
		assertEquals(9f, SettingsPreferences.getStringPrefAsFloat(prefs, "missing", 9), 0);
	}
}
