/*
 * Covers the settings form: which tab a start opens depending on whether settings were saved, the
 * checks made before saving, the echo-cancel toggle that writes its preference at once, and what a
 * successful save stores.
 */
package com.calverel.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	// The blocked tabs (touch listeners on the TabWidget's indicators) can't be seen: Robolectric's TabWidget has none.
	@Test
	public void firstStartOpensSettingsAndALaterStartTheDialer() {
		start();
		// Without the saved-settings flag a start lands on tab 1, the form; with it set, on tab 2,
		// the dialer.
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertNotNull(main.findViewById(R.id.save));
		prefs().edit().putBoolean(DialerSettings.APP_SETTINGS, true).commit();
		start();
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertNotNull(main.findViewById(R.id.dialerState));
	}

	@Test
	public void theFormBeforeSaving() {
		start();
		// Each row is opcode, username, password and the expected alert; each row breaks one
		// field, and "12a" shows a non-empty opcode must also be all digits.
		String[][] cases = { { "", "1001", "secret", "Please enter Opcode" }, { "12a", "1001", "secret", "Opcode must be numeric" },
				{ "1234", "", "secret", "Please enter Username" }, { "1234", "1001", "", "Please enter Password" } };
		for (String[] c : cases) {
			save(c[0], c[1], c[2]);
			assertEquals(c[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		assertFalse(DialerSettings.isSettingsSaved(main));
		// Cancel with nothing saved doesn't bring up the more page.
		click(R.id.cancel);
		assertNull(main.findViewById(R.id.more_reconnect));
		click(R.id.echoCancel);
		assertTrue(((CheckedTextView) main.findViewById(R.id.echoCancel)).isChecked());
		// The opposite defaults make each check pass only on a stored value: default false proves
		// true was written, default true proves false was written.
		assertTrue(prefs().getBoolean(DialerSettings.PREF_ECHO_CANCEL, false));
		click(R.id.echoCancel);
		assertFalse(prefs().getBoolean(DialerSettings.PREF_ECHO_CANCEL, true));
		click(R.id.requestDemoButton);
		assertEquals("http://demo-portal.example/request-demo/", nextActivity().getDataString());
	}

	@Test
	public void saveStoresTheSettingsAndSignsInOnTheDialer() throws Exception {
		start();
		signIn("1001", "secret");
		assertEquals("Settings Updated", ShadowToast.getTextOfLatestToast());
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertEquals(1234, prefs().getInt(DialerSettings.PREF_OPCODE, 0));
		assertEquals("1001", prefs().getString(DialerSettings.PREF_USERNAME, ""));
		assertEquals("secret", prefs().getString(DialerSettings.PREF_PASSWORD, ""));
		// The numeric username 1001 also becomes the phone number; a non-numeric one gets nine
		// random digits instead.
		assertEquals("1001", prefs().getString(DialerSettings.PREF_PHONENO, ""));
		assertTrue(DialerSettings.isSettingsSaved(main));
		main.getTabHost().setCurrentTab(1);
		idle();
		// Changing only the password's letter case still counts as a change and is stored.
		save("1234", "1001", "Secret"); // only the case changed
		assertEquals("Secret", prefs().getString(DialerSettings.PREF_PASSWORD, ""));
	}
}
