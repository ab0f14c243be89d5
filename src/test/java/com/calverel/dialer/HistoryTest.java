/*
 * Checks the History tab. It must start empty, then list one dialed and one missed call, filter
 * them through its bars, and put a tapped row's number back on the Dialer. Calls are made by
 * pressing keys or by the shadow engine's incoming call, and each is ended from a fresh in-call
 * screen once it reaches the state passed to endCall. The list is read row by row through the
 * adapter's getView, and the date format is checked on each row.
 */
package com.calverel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.component.CkslibraryEnum;
import com.component.ShadowCkslibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

	@Test
	public void historyListsDialedAndMissedCallsAndRedials() throws Exception {
		start();
		signIn("1001", "secret");
		tab(0);
		assertEquals(0, list().getCount());
		tab(2);
		for (int key : new int[] { R.id.five, R.id.five, R.id.two })
			click(key);
		click(R.id.btnCall);
		// A dialed call is ended once it is established, so it is stored as dialed with a short
		// duration.
		endCall(CkslibraryEnum.ECallEstablished);
		ShadowCkslibrary.incomingCall("5559876");
		// An incoming call ended while it is still ringing is stored as missed, with duration 0.
		endCall(CkslibraryEnum.ECallReceiving);
		tab(0);
		// The list only reloads in showLog, so each round clicks the All bar again until both
		// calls have been written.
		waitFor(() -> {
			click(R.id.allLog);
			return list().getCount() == 2;
		});
		// The row comes first, and it has no stored name, so its number is shown on both lines.
		assertEquals("5559876 5559876 0:00", row(0));
		// The dialed call lasted a few seconds, so only the minutes and the tens digit are fixed.
		assertTrue(row(1).matches("552 552 0:0\\d"));
		click(R.id.dialedLog);
		assertEquals(1, list().getCount());
		assertTrue(row(0).startsWith("552 "));
		click(R.id.missedLog);
		assertEquals(1, list().getCount());
		assertEquals("5559876 5559876 0:00", row(0));
		// Tapping the row goes through onItemClick to Main.selectContact, which fills the Dialer's
		// number field.
		list().performItemClick(null, 0, 0);
		idle();
		assertEquals("5559876", text(R.id.EditTextPhoneNumber));
	}

	private void tab(int index) {
		main.getTabHost().setCurrentTab(index);
		idle();
	}

	/** Waits for the call to reach the state, then ends it on the in-call screen. */
	private void endCall(CkslibraryEnum state) throws Exception {
		waitFor(() -> StateManager.mState == state);
		// Assumes the next started intent is the in-call screen for this call.
		Robolectric.buildActivity(IncallActivity.class, nextActivity()).setup().get()
				.findViewById(R.id.button_end_call).performClick();
		waitFor(() -> !StateManager.mInCall);
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.log_list);
	}

	/** The row as shown: name or number, number, duration (the date is checked on the way). */
	private String row(int i) {
		// Passing a null convertView makes the adapter inflate a fresh row, so no recycled view
		// affects the text.
		View row = list().getAdapter().getView(i, null, list());
		assertTrue(field(row, R.id.date).matches("\\d\\d/\\d\\d/20\\d\\d \\d\\d:\\d\\d [AP]M"));
		return field(row, R.id.line1) + " " + field(row, R.id.number) + " " + field(row, R.id.duration);
	}

	private static String field(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
