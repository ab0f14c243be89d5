package com.calverel.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.component.CkslibraryEnum;
import com.component.ShadowCkslibrary;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a phone would and clears the app's static state between tests. */
public abstract class AppTestSupport {
	protected ActivityController<Main> controller;
	protected Main main;

	/**
	 * The engine shadow and the static fields of Receiver and StateManager outlive an activity, so
	 * each test resets them to known values.
	 */
	@Before
	public void clearApp() throws Exception {
		ShadowCkslibrary.reset();
		Receiver.mManager = null;
		Receiver.mContext = null;
		StateManager.mState = CkslibraryEnum.EAccessPoint;
		StateManager.mStateInfo = "";
		StateManager.mInCall = false;
		StateManager.mIncoming = false;
		StateManager.mBalance = "";
		StateManager.mCallInfo = null;
	}

	@After
	public void exitApp() throws Exception {
		ShadowCkslibrary.reset();
		if (Receiver.mManager != null) {
			Receiver.unregister();
		}
	}

	protected Main start() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		idle();
		return main;
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Lets time pass, for the engine's thread and on the main looper's clock, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds, which is about 4 s of real time and 20 s of looper time, before the
		// final assert fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			// The real sleep gives the engine's thread time to run. idleFor advances the paused
			// main looper's clock so delayed posts run.
			Thread.sleep(20);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.getAsBoolean());
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		main.findViewById(id).performClick();
		// Runs posted work so the click's effects are visible to the next assertion.
		idle();
	}

	/** Fills the Settings tab and presses Save. */
	protected void save(String opcode, String username, String password) {
		((TextView) main.findViewById(R.id.opcode)).setText(opcode);
		((TextView) main.findViewById(R.id.username)).setText(username);
		((TextView) main.findViewById(R.id.password)).setText(password);
		click(R.id.save);
	}

	/** Fills the Settings tab of a first start and saves: the app signs in on the Dialer. */
	protected void signIn(String username, String password) throws InterruptedException {
		// Every sign-in in these tests uses opcode 1234.
		save("1234", username, password);
		waitFor(() -> text(R.id.dialerState).equals("Registered"));
	}

	/** The intent of the next activity the app started, or null. */
	protected static Intent nextActivity() {
		// getNextStartedActivity removes the intent it returns, so each started intent is seen
		// once.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
