/*
 * Drives the in-call screen from call state held in StateManager's static fields, not from the
 * starting intent. Both onCreate and onNewIntent end in updateScreen. That method closes the
 * activity once no call is active. Otherwise it shows the status, the caller, a running timer for
 * an established call, and the accept button for a ringing incoming call. Accept and end taps go
 * to StateManager, while mute and speaker taps go to Receiver.mManager.
 */
package com.calverel.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.component.CkslibraryEnum;
import com.calverel.dialer.view.Dtmfpad;

public class IncallActivity extends Activity implements View.OnClickListener {
	private TextView incallState;
	private TextView incallName;
	private TextView incallNumber;
	private Chronometer callElapsed;
	private ImageButton mic;
	private ImageButton speaker;
	private ImageButton acceptCall;
	private Dtmfpad dtmfpad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall_layout);

		incallState = (TextView) findViewById(R.id.incall_state);
		incallName = (TextView) findViewById(R.id.incall_name);
		incallNumber = (TextView) findViewById(R.id.incall_number);
		callElapsed = (Chronometer) findViewById(R.id.callElapsed);
		mic = (ImageButton) findViewById(R.id.mic);
		speaker = (ImageButton) findViewById(R.id.speaker);
		acceptCall = (ImageButton) findViewById(R.id.button_accept_call);
		dtmfpad = (Dtmfpad) findViewById(R.id.dtmfpad);

		mic.setOnClickListener(this);
		speaker.setOnClickListener(this);
		acceptCall.setOnClickListener(this);
		findViewById(R.id.dtmf).setOnClickListener(this);
		findViewById(R.id.button_end_call).setOnClickListener(this);

		// This call must come after the view lookups, since updateScreen writes to those views and
		// may finish the activity at once.
		updateScreen();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		updateScreen();
	}

	private void updateScreen() {
		// A refresh that arrives after the call has ended closes the screen instead of drawing
		// stale data.
		if (!StateManager.mInCall) {
			finish();
			return;
		}
		incallState.setText(CkslibraryEnum.getStatusMessage(StateManager.mState.getStatus()));
		if (StateManager.mCallInfo != null) {
			incallName.setText(StateManager.mCallInfo.getName());
			incallNumber.setText(StateManager.mCallInfo.getPhoneNo());
			// The timer counts from the base stored with the call. Reopening the screen therefore
			// shows the time since the call was established, not since the screen appeared.
			if (StateManager.mState == CkslibraryEnum.ECallEstablished) {
				callElapsed.setBase(StateManager.mCallInfo.base);
				callElapsed.start();
			}
		}
		// Accept appears only for an incoming call that is still ringing. Outgoing and answered
		// calls hide it.
		if (StateManager.mIncoming && StateManager.mState == CkslibraryEnum.ECallReceiving)
			acceptCall.setVisibility(View.VISIBLE);
		else
			acceptCall.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mic:
				// The button's selected look mirrors the mute state that muteMedia returns. With
				// no media launcher, the tap does nothing.
				if (Receiver.mManager.mMediaLauncher != null)
					mic.setSelected(Receiver.mManager.mMediaLauncher.muteMedia());
				break;
			case R.id.speaker:
				// Requests the opposite of the current look, then shows whatever speaker returns,
				// so a refused switch leaves the button unchanged.
				speaker.setSelected(Receiver.mManager.speaker(!speaker.isSelected()));
				break;
			case R.id.dtmf:
				if (dtmfpad.getVisibility() == View.VISIBLE)
					dtmfpad.setVisibility(View.GONE);
				else
					dtmfpad.setVisibility(View.VISIBLE);
				break;
			case R.id.button_accept_call:
				StateManager.callAccept();
				break;
			case R.id.button_end_call:
				StateManager.callEnd();
				break;
		}
	}
}
