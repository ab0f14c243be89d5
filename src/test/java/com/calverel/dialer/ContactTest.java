/*
 * Checks both results of picking a contact from the Contact tab. The test registers a content
 * provider for the authority "picked" that answers one contact. A cancelled pick must leave the
 * Dialer shown. An accepted pick must fill the Dialer with the contact's name and a digits-only
 * number and start a call to that number, which the test then ends from the in-call screen.
 */
package com.calverel.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTestSupport {

	@Test
	public void pickedContactIsCalledAndACancelledPickReturnsToTheDialer() throws Exception {
		ShadowContentResolver.registerProviderInternal("picked", new ContentProvider() {
			public boolean onCreate() { return true; }
			// Fills whatever two columns the app asks for: the first gets a formatted number and
			// the second a name.
			public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
				MatrixCursor row = new MatrixCursor(columns);
				row.newRow().add(columns[0], "+1 (555) 123-4567").add(columns[1], "Ann Lee");
				return row;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		start();
		signIn("1001", "secret");
		pick(Activity.RESULT_CANCELED, null);
		// Tab 2 is the Dialer. A cancelled pick must switch back to it from the Contact tab.
		assertEquals(2, main.getTabHost().getCurrentTab());
		pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
		assertEquals(2, main.getTabHost().getCurrentTab());
		waitFor(() -> StateManager.mInCall);
		assertEquals("Ann Lee", text(R.id.dialerContact));
		// Every character except digits is dropped, so "+1 (555) 123-4567" becomes "15551234567",
		// losing the plus sign as well.
		assertEquals("15551234567", text(R.id.EditTextPhoneNumber));
		IncallActivity incall = Robolectric.buildActivity(IncallActivity.class, nextActivity()).setup().get();
		assertEquals("15551234567", ((android.widget.TextView) incall.findViewById(R.id.incall_number)).getText().toString());
		incall.findViewById(R.id.button_end_call).performClick();
		// Waits for the call to be torn down, so the @After cleanup does not run mid-call.
		waitFor(() -> !StateManager.mInCall);
	}

	/** Opens the Contact tab, which asks the contacts app for a pick, and hands back the result. */
	private void pick(int result, Intent data) {
		// Tab 3 is the Contact tab. Its onResume is what asks for the pick.
		main.getTabHost().setCurrentTab(3);
		idle();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers the result to Main's onActivityResult as the contacts app would.
		shadowOf(main).receiveResult(pick, result, data);
		idle();
	}
}
