/*
 * Drives the more page on the settings tab after a sign-in: the update entry opens the store page,
 * the value-added-services entry replaces the page until Cancel, reconnect returns to the dialer
 * and signs in again, and the IVR entry places a call that the test ends itself.
 */
package com.calverel.dialer;

import static org.junit.Assert.*;

import com.component.CkslibraryEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestSupport {

	/**
	 * Tab 1 holds the settings; the reconnect entry being there proves the more page, not the
	 * settings form, is showing.
	 */
	private void openSettingsTab() {
		main.getTabHost().setCurrentTab(1);
		idle();
		assertNotNull(main.findViewById(R.id.more_reconnect));
	}

	@Test
	public void theMorePageOnTheSettingsTab() throws Exception {
		start();
		signIn("1001", "secret");
		openSettingsTab();
		click(R.id.more_check_update);
		assertEquals("market://details?id=com.calverel.dialer", nextActivity().getDataString());
		click(R.id.more_vas);
		assertNull(main.findViewById(R.id.more_reconnect));
		click(R.id.cancel); // Cancel on saved settings brings the page back
		click(R.id.more_reconnect);
		assertEquals(2, main.getTabHost().getCurrentTab());
		waitFor(() -> text(R.id.dialerState).equals("Getting Ready..."));
		waitFor(() -> text(R.id.dialerState).equals("Registered"));
		openSettingsTab();
		click(R.id.more_ivr);
		waitFor(() -> StateManager.mState == CkslibraryEnum.ECalling);
		assertEquals("5551000", StateManager.mStateInfo);
		StateManager.callEnd(); // what the in-call screen's End does, so no call outlives the test
		waitFor(() -> !StateManager.mInCall);
	}
}
