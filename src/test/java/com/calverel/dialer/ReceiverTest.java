package com.calverel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.component.CkslibraryEnum;
import com.component.ShadowCkslibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest extends AppTestSupport {

	/** Signs in, then starts FreeDialerService, which registers the Receiver, as a phone would. */
	private void startService() throws Exception {
		start();
		signIn("1001", "secret");
		Robolectric.buildService(FreeDialerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	private static void phone(String state) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	@Test
	public void connectivityLostUnregistersAndRegainedSignsIn() throws Exception {
		startService();
		// A connectivity broadcast flagged as having no network leads the dialer to
		// "Unregistered".
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		waitFor(() -> text(R.id.dialerState).equals("Unregistered"));
		// The same action without that flag counts as the network regained and runs the whole
		// sign-in again.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> text(R.id.dialerState).equals("Getting Ready..."));
		waitFor(() -> text(R.id.dialerState).equals("Registered"));
		click(R.id.one);
		click(R.id.btnCall);
		waitFor(() -> StateManager.mState == CkslibraryEnum.ECallEstablished);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the network, regained during a call, leaves the call be
		ShadowCkslibrary.reset(); // lets the engine answer
		assertEquals(CkslibraryEnum.ECallEstablished, StateManager.mState);
	}

	@Test
	public void gsmCallHoldsUnholdsAndCancelsTheVoipCall() throws Exception {
		startService();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		// A ringing GSM call while no VoIP call is up holds nothing.
		assertFalse(ShadowCkslibrary.hold());
		click(R.id.one);
		click(R.id.btnCall);
		waitFor(() -> StateManager.mInCall);
		// A ringing broadcast carrying the extra named after the app, set to true, must not hold
		// the call, unlike the plain one that follows.
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(main.getString(R.string.app_name), true));
		assertFalse(ShadowCkslibrary.hold());
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		waitFor(ShadowCkslibrary::hold);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		waitFor(() -> !ShadowCkslibrary.hold());
		// Answering the GSM call (off-hook) ends the VoIP call rather than holding it.
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		waitFor(() -> !StateManager.mInCall);
	}
}
