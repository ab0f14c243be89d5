/*
 * Checks the back key on each tab and the exit confirmation. Back from the More and Contact tabs
 * returns to the Dialer. Back on the Dialer shows a dialog whose yes button unregisters the app,
 * deletes the debug log file and finishes the activity.
 */
package com.calverel.dialer;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitTest extends AppTestSupport {

	private void backFromTab(int tab) {
		main.getTabHost().setCurrentTab(tab);
		idle();
		main.onBackPressed();
		idle();
	}

	@Test
	public void backReturnsToTheDialerWhereItAsksToExit() throws Exception {
		start();
		signIn("1001", "secret");
		File log = new File(main.getFilesDir(), "ckslog.txt");
		assertTrue(log.exists());
		backFromTab(1); // the More page
		assertEquals(2, main.getTabHost().getCurrentTab());
		// The More page's views are gone from the hierarchy once the Dialer tab is shown.
		assertNull(main.findViewById(R.id.more_reconnect));
		backFromTab(3);
		assertEquals(2, main.getTabHost().getCurrentTab());
		backFromTab(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Please confirm action", ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		dialog.findViewById(R.id.yesButton).performClick();
		idle();
		// The static manager is cleared, so @After finds nothing to unregister.
		assertNull(Receiver.mManager);
		assertFalse(log.exists());
		assertTrue(main.isFinishing());
	}
}
