/*
 * Drives whole calls through the app and its in-call screen. The engine is a shadow, and audio and
 * the echo canceller are faked through Robolectric shadows. The helpers turn each started in-call
 * intent into a live IncallActivity, read its labels and press its buttons, and the tests wait on
 * those labels for each call state. Ended calls are then checked in the call log through
 * DBAdapter. EchoCanceller.made is static, so dial clears it before each call to let a test tell
 * whether the app built a canceller.
 */
package com.calverel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.audiofx.AcousticEchoCanceler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.calverel.dialer.db.CallInformation;
import com.calverel.dialer.db.DBAdapter;
import com.component.ShadowCkslibrary;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.EchoCanceller.class)
public class CallTest extends AppTestSupport {
	/**
	 * The controller of the current in-call screen. It is replaced once that screen is finishing.
	 */
	private ActivityController<IncallActivity> call;

	/** The phone's echo canceller; keeps the one the app made (SDK 35's ShadowAudioEffect lists none). */
	@Implements(AcousticEchoCanceler.class)
	public static class EchoCanceller extends org.robolectric.shadows.ShadowAudioEffect {
		/**
		 * The last canceller the app created, or null if it created none since dial cleared it.
		 */
		static AcousticEchoCanceler made;

		@Implementation
		protected static boolean isAvailable() {
			// Reports the effect as present so the app's availability check lets it create one.
			return true;
		}

		@Implementation
		protected static AcousticEchoCanceler create(int session) {
			// Calls the real create method and records its result, so the test can later read
			// getEnabled on the app's own instance.
			return made = Shadow.directlyOn(AcousticEchoCanceler.class, "create",
					ClassParameter.from(int.class, session));
		}
	}

	/** The in-call screen after each start the app asked for, shown as the phone would. */
	private IncallActivity screen() {
		// Drains every started intent. The first in-call intent, or one arriving after the screen
		// finished, builds a new activity. Later ones go to the live screen through newIntent, the
		// way a phone delivers them to a running single screen.
		for (Intent i; (i = nextActivity()) != null;)
			if (i.getComponent().getClassName().equals(IncallActivity.class.getName()))
				call = call == null || call.get().isFinishing()
						? Robolectric.buildActivity(IncallActivity.class, i).setup() : call.newIntent(i);
		return call == null ? null : call.get();
	}

	private String shown(int id) {
		IncallActivity s = screen();
		// Returns an empty string while no screen exists or it is finishing, so waitFor conditions
		// stay false instead of throwing.
		return s == null || s.isFinishing() ? "" : ((TextView) s.findViewById(id)).getText().toString();
	}

	private void press(int id) {
		screen().findViewById(id).performClick();
		idle();
	}

	/** Waits for the call's chronometer; Robolectric leaves the window GONE, so the test shows it. */
	private void talk(String time) throws Exception {
		waitFor(() -> shown(R.id.incall_state).equals("Connected"));
		// A Chronometer only ticks while its window is visible. Without this line the elapsed time
		// would never change.
		call.get().findViewById(R.id.callElapsed).dispatchWindowVisibilityChanged(View.VISIBLE);
		waitFor(() -> shown(R.id.callElapsed).equals(time));
	}

	private void end() throws Exception {
		press(R.id.button_end_call);
		// Waits for the screen to finish, so the next call or assertion starts from an idle app.
		waitFor(() -> screen().isFinishing());
	}

	private void dial() throws Exception {
		EchoCanceller.made = null;
		signIn("1001", "secret");
		// Every contact lookup now answers Alice. That is why the screen shows "Alice 57" for the
		// dialed 57.
		shadowOf(main.getContentResolver()).setCursor(new DialTest.Alice());
		click(R.id.five);
		click(R.id.seven);
		click(R.id.btnCall);
	}

	private List<CallInformation> calls(int state) {
		DBAdapter db = new DBAdapter(main);
		db.open();
		List<CallInformation> calls = db.getCallInfo(state);
		db.close();
		return calls;
	}

	@Test
	public void outgoingCallShowsEachStateMuteSpeakerDtmfAndEnds() throws Exception {
		start();
		dial();
		waitFor(() -> shown(R.id.incall_state).equals("Calling..."));
		assertEquals("Alice 57", shown(R.id.incall_name) + " " + shown(R.id.incall_number));
		waitFor(() -> shown(R.id.incall_state).equals("Ringing..."));
		talk("00:02");
		press(R.id.mic);
		// The button state and the engine's mute flag are checked together, so the button must
		// reach the engine.
		assertTrue(screen().findViewById(R.id.mic).isSelected() && ShadowCkslibrary.mute());
		press(R.id.speaker);
		assertTrue(screen().findViewById(R.id.speaker).isSelected());
		press(R.id.dtmf);
		assertEquals(View.VISIBLE, screen().findViewById(R.id.dtmfpad).getVisibility());
		press(R.id.dtmfone);
		press(R.id.dtmfpound);
		assertEquals("1#", ShadowCkslibrary.dtmfSent());
		// Echo cancelling stays off in this test, so the app must not have built a canceller.
		assertNull(EchoCanceller.made);
		end();
		assertEquals("Registered", text(R.id.dialerState));
		// Filter 2 holds dialed calls. The call was connected, so its stored duration must be
		// above zero.
		CallInformation dialed = calls(2).get(0);
		assertEquals("57", dialed.getPhoneNo());
		assertTrue(dialed.getDuration() > 0);
	}

	@Test
	public void incomingCallRingsAndIsStoredAsMissedOrReceived() throws Exception {
		start();
		signIn("1001", "secret");
		((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo());
		ShadowCkslibrary.incomingCall("5557777");
		waitFor(() -> shown(R.id.incall_state).equals("Incomming Call..."));
		assertEquals("5557777", shown(R.id.incall_number));
		assertEquals(View.VISIBLE, screen().findViewById(R.id.button_accept_call).getVisibility());
		Ringtone ringtone = StateManager.oRingtone;
		assertTrue(ringtone.isPlaying());
		end();
		assertFalse(ringtone.isPlaying());
		ShadowCkslibrary.incomingCall("5558888");
		waitFor(() -> shown(R.id.incall_state).equals("Incomming Call..."));
		ringtone = StateManager.oRingtone;
		press(R.id.button_accept_call);
		talk("00:01");
		assertFalse(ringtone.isPlaying());
		assertEquals(View.GONE, screen().findViewById(R.id.button_accept_call).getVisibility());
		end();
		CallInformation missed = calls(3).get(0), received = calls(1).get(0);
		assertEquals("5557777 0", missed.getPhoneNo() + " " + missed.getDuration());
		assertEquals("5558888", received.getPhoneNo());
		assertTrue(received.getDuration() > 0);
		assertEquals(2, calls(0).size());
	}

	@Test
	public void callAudioIsSentEchoedAndPlayedUntilTheCallEnds() throws Exception {
		// One-element arrays let the lambdas below hand back the recorder and player they see.
		AudioRecord[] recorder = { null };
		AudioTrack[] player = { null };
		ShadowAudioRecord.setSourceProvider(record -> {
			recorder[0] = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				public int readInShortArray(short[] pcm, int offset, int n, boolean blocking) {
					// Every recorded sample is 988. This acts as a marker that can be spotted on
					// the playback side.
					Arrays.fill(pcm, offset, offset + n, (short) 988);
					return n;
				}
			};
		});
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
			// Reads the first 16-bit sample as little-endian bytes: 988 is 0x03DC, so the low byte
			// is 0xDC and the high byte is 0x03. Only a track that plays the recorded marker is
			// kept.
			if (pcm[0] == (byte) 988 && pcm[1] == (byte) (988 >> 8))
				player[0] = track;
		});
		start();
		click(R.id.echoCancel);
		dial();
		waitFor(() -> shown(R.id.incall_state).equals("Connected"));
		waitFor(() -> player[0] != null);
		assertTrue(EchoCanceller.made.getEnabled());
		end();
		// Both ends of the audio path must be stopped once the call has ended.
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder[0].getRecordingState());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, player[0].getPlayState());
	}
}
