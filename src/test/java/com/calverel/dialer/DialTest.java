/*
 * Checks the dial pad. Keys type a number, delete removes one character, long presses type a plus
 * or clear the field, and Call starts a call with the contact name looked up. After a call, Call
 * on an empty field restores the last number and contact, and Add Contact opens the contacts app
 * for that number. A second test checks that Call does nothing while registration has failed.
 * screens counts in-call intents across the whole test, because nextActivity consumes each intent
 * as it is read.
 */
package com.calverel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
public class DialTest extends AppTestSupport {

	/** The contacts app knows every number as Alice. */
	static class Alice extends BaseCursor {
		public int getCount() {
			return 1;
		}

		public boolean moveToFirst() {
			return true;
		}

		public String getString(int column) {
			return "Alice";
		}

		public void close() {
		}
	}

	private void longClick(int id) {
		main.findViewById(id).performLongClick();
		idle();
	}

	/**
	 * The running total of in-call screen starts seen so far. It is never reset, so later waits
	 * pass cumulative counts.
	 */
	private int screens;

	/** Whether the in-call screen has been started n times (calling, ringing, connected, ended). */
	private boolean screens(int n) {
		for (Intent i; (i = nextActivity()) != null;)
			if (i.getComponent().getClassName().equals(IncallActivity.class.getName()))
				screens++;
		// Exact equality means a count that overshoots n keeps the wait false until it times out.
		return screens == n;
	}

	private void type(int... keys) {
		for (int id : keys)
			click(id);
	}

	@Test
	public void keysTypeCallStartsTheCallEmptyCallRestoresAndAddContactOpensContacts() throws Exception {
		start();
		signIn("1001", "secret");
		shadowOf(main.getContentResolver()).setCursor(new Alice());
		// A long press on zero types a plus. Then 5519 is typed and delete removes the 9, leaving
		// "+551".
		longClick(R.id.zero);
		type(R.id.five, R.id.five, R.id.one, R.id.nine);
		click(R.id.btnDel);
		assertEquals("+551", text(R.id.EditTextPhoneNumber));
		click(R.id.btnCall);
		assertEquals("Alice", text(R.id.dialerContact));
		waitFor(() -> screens(1));
		assertEquals("+551", StateManager.mCallInfo.getPhoneNo());
		StateManager.callEnd();
		// The count of 4 includes the first start, so three more screens must follow the callEnd.
		waitFor(() -> screens(4));
		// A long press on delete clears both the number and the contact name.
		longClick(R.id.btnDel);
		assertEquals("", text(R.id.EditTextPhoneNumber) + text(R.id.dialerContact));
		click(R.id.btnCall);
		assertEquals("+551", text(R.id.EditTextPhoneNumber));
		assertEquals("Alice", text(R.id.dialerContact));
		click(R.id.btnAddContact);
		Intent add = nextActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());
		assertEquals("tel:+551", add.getDataString());
	}

	@Test
	public void callWhileNotRegisteredDoesNothing() throws Exception {
		start();
		// The wrong password makes registration fail, so the Dialer shows Error rather than
		// Registered.
		save("1234", "1001", "wrong");
		waitFor(() -> text(R.id.dialerState).equals("Error"));
		type(R.id.five, R.id.btnCall);
		Thread.sleep(300); // a call would start within milliseconds
		idle();
		// The typed digit stays, and neither call info nor an activity start exists, which shows
		// the call never began.
		assertEquals("5", text(R.id.EditTextPhoneNumber));
		assertNull(StateManager.mCallInfo);
		assertNull(nextActivity());
	}
}
