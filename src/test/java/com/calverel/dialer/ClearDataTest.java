package com.calverel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClearDataTest extends AppTestSupport {

	/** Ok runs "pm clear", which only a phone has: here it must not crash the app. */
	@Test
	public void codeThenCallAsksToClearData() throws Exception {
		start();
		signIn("1001", "secret");
		// Each key is a separate click, so the code goes through the same key handling a user's
		// presses would.
		for (int key : new int[] { R.id.star, R.id.pound, R.id.zero, R.id.one, R.id.zero, R.id.one, R.id.pound })
			click(key);
		assertEquals("*#0101#", text(R.id.EditTextPhoneNumber));
		click(R.id.btnCall);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Want to clear data?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}
}
