/*
 * Signs in with three different accounts and checks the balance text on the Dialer. Two accounts
 * must end with a number shown. For the third, whose balance page answer is not a number, the text
 * must stay empty.
 */
package com.calverel.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends AppTestSupport {

	@Test
	public void balanceServerAccountShowsItsBalance() throws Exception {
		start();
		signIn("1001", "secret");
		waitFor(() -> text(R.id.dialerBalance).equals("Balance: 12.5"));
	}

	@Test
	public void balanceUrlAccountShowsTheFetchedBalance() throws Exception {
		start();
		signIn("2002", "pass2");
		waitFor(() -> text(R.id.dialerBalance).equals("Balance: 7.25"));
	}

	@Test
	public void balancePageAnswerThatIsNoNumberLeavesTheBalanceEmpty() throws Exception {
		start();
		signIn("3003", "pass3");
		// An empty text proves nothing until the fetch has run. So the test first waits for a log
		// line under the fetcher's tag, then lets 2 s of looper time pass so a late update would
		// have landed.
		waitFor(() -> !ShadowLog.getLogsForTag("BalanceFetcherFromURL").isEmpty());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("", text(R.id.dialerBalance));
	}
}
