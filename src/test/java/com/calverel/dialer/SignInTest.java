package com.calverel.dialer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

	@Test
	public void saveSignsInAndTheDialerShowsEachState() throws Exception {
		start();
		((android.widget.TextView) main.findViewById(R.id.opcode)).setText("1234");
		((android.widget.TextView) main.findViewById(R.id.username)).setText("1001");
		((android.widget.TextView) main.findViewById(R.id.password)).setText("secret");
		click(R.id.save);
		waitFor(() -> text(R.id.dialerState).equals("Getting Ready..."));
		waitFor(() -> text(R.id.dialerState).equals("Registering..."));
		assertEquals("CalverelTalk", text(R.id.dialerName));
		waitFor(() -> text(R.id.dialerState).equals("Registered"));
		waitFor(() -> text(R.id.dialerFooter).equals("Welcome to CalverelTalk"));
	}
}
