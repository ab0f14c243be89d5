/*
 * Follows sign-in, from the settings form or from a later start, through the dialer's states:
 * 1001/secret under opcode 1234 registers, while guest/wrong is refused.
 */
package com.calverel.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

	@Test
	public void saveSignsInAndTheDialerShowsEachState() throws Exception {
		start();
		save("1234", "1001", "secret");
		waitFor(() -> text(R.id.dialerState).equals("Getting Ready..."));
		waitFor(() -> text(R.id.dialerState).equals("Registering..."));
		assertEquals("CalverelTalk", text(R.id.dialerName));
		waitFor(() -> text(R.id.dialerState).equals("Registered"));
		waitFor(() -> text(R.id.dialerFooter).equals("Welcome to CalverelTalk"));
	}

	@Test
	public void wrongCredentialsShowErrorAndTheEnginesMessage() throws Exception {
		start();
		save("1234", "guest", "wrong");
		waitFor(() -> text(R.id.dialerState).equals("Error"));
		assertEquals("Invalid username or password", text(R.id.dialerError));
		// a username that is no number leaves a random 9-digit phone number
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString(DialerSettings.PREF_PHONENO, "").matches("[0-9]{9}"));
	}

	@Test
	public void aLaterStartSignsInOnTheConnectivityBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Writing the flag and credentials straight into preferences mimics an earlier save, so
		// the start skips the form.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(DialerSettings.APP_SETTINGS, true)
				.putInt(DialerSettings.PREF_OPCODE, 1234).putString(DialerSettings.PREF_USERNAME, "1001")
				.putString(DialerSettings.PREF_PASSWORD, "secret").commit();
		start();
		Intent service = shadowOf(app).getNextStartedService();
		// Robolectric runs no service on its own, so the one Main asked for is built and started
		// here before the broadcast can trigger sign-in.
		Robolectric.buildService(FreeDialerService.class, service).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> text(R.id.dialerState).equals("Registered"));
		assertEquals("CalverelTalk", text(R.id.dialerName));
	}
}
