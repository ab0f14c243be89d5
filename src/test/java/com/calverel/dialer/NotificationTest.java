/*
 * Checks the service's notification against every state the app went through during a sign-in and
 * an outgoing call. The state intents queued as started services are replayed one by one into a
 * single service instance, and after each the notification's custom view and its plain text are
 * read back.
 */
package com.calverel.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.component.CkslibraryEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppTestSupport {

	/** Runs the service on each state intent StateManager recorded; the notification's changes, a timer marked "+". */
	@Test
	public void eachEngineStateShowsItsMessage() throws Exception {
		start();
		signIn("1001", "secret");
		click(R.id.one);
		click(R.id.btnCall);
		waitFor(() -> StateManager.mState == CkslibraryEnum.ECallEstablished);
		android.app.Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		ServiceController<FreeDialerService> service = Robolectric.buildService(FreeDialerService.class).create();
		String shown = "|";
		Intent intent;
		// Started-service intents without a "state" extra carry no message and are skipped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!intent.hasExtra("state"))
				continue;
			service.withIntent(intent).startCommand(0, 1);
			Notification n = shadowOf(nm).getNotification(R.string.service_running);
			View v = n.contentView.apply(app, null);
			String text = ((TextView) v.findViewById(R.id.dialerState)).getText() + "";
			// The notification's plain text must match the state label in its custom view.
			assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT) + "");
			text += (v.findViewById(R.id.callTime).getVisibility() == View.VISIBLE ? "+" : "") + "|";
			// Repeats collapse: if two intents in a row both yield "Registered|", it is recorded
			// once, so the expected string lists only the changes.
			if (!shown.endsWith("|" + text))
				shown += text;
		}
		// Only the established call shows the call timer, hence the single "+".
		assertEquals("|Getting Ready...|Registering...|Registered|Calling...|Ringing...|Connected+|", shown);
		StateManager.callEnd();
		waitFor(() -> !StateManager.mInCall);
	}
}
