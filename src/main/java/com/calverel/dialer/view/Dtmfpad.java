/*
 * Lays out an in-call DTMF keypad from a layout resource. For each key press, it echoes the digit
 * into an on-screen text field and sends the matching character through
 * StateManager.mCksLibrary.SendDtmfSipInfo. KEYPAD_MAP maps each key view id to a key code and
 * label strings. onFinishInflate labels the keys, finds the text field and registers this view as
 * click listener, and onClick passes the pressed id to simulateKeyPress.
 */
package com.calverel.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calverel.dialer.R;
import com.calverel.dialer.StateManager;

import java.util.HashMap;
import java.util.Map;

public class Dtmfpad extends LinearLayout implements View.OnClickListener {

	/**
	 * Indices 2 and 3 are label string ids, with -1 meaning no letter label. Index 1 drives both
	 * the echoed key event and the character sent.
	 */
	private static final Map<Integer, int[]> KEYPAD_MAP = new HashMap<Integer, int[]>() {
		private static final long serialVersionUID = -6640726691906396774L;
		// {DtmfSignalCodeType, int keyCode, int digitStringId, int letterStringId }
		{
			put(R.id.dtmfzero, new int[] { 0, KeyEvent.KEYCODE_0,
					R.string.dialpad_zero_digit, R.string.dialpad_zero_letter });
			put(R.id.dtmfone, new int[] { 1, KeyEvent.KEYCODE_1,
					R.string.dialpad_one_digit, R.string.dialpad_one_letter });
			put(R.id.dtmftwo, new int[] { 2, KeyEvent.KEYCODE_2,
					R.string.dialpad_two_digit, R.string.dialpad_two_letter });
			put(R.id.dtmfthree,
					new int[] { 3, KeyEvent.KEYCODE_3,
							R.string.dialpad_three_digit,
							R.string.dialpad_three_letter });
			put(R.id.dtmffour,
					new int[] { 4, KeyEvent.KEYCODE_4,
							R.string.dialpad_four_digit,
							R.string.dialpad_four_letter });
			put(R.id.dtmffive,
					new int[] { 5, KeyEvent.KEYCODE_5,
							R.string.dialpad_five_digit,
							R.string.dialpad_five_letter });
			put(R.id.dtmfsix, new int[] { 6, KeyEvent.KEYCODE_6,
					R.string.dialpad_six_digit, R.string.dialpad_six_letter });
			put(R.id.dtmfseven,
					new int[] { 7, KeyEvent.KEYCODE_7,
							R.string.dialpad_seven_digit,
							R.string.dialpad_seven_letter });
			put(R.id.dtmfeight,
					new int[] { 8, KeyEvent.KEYCODE_8,
							R.string.dialpad_eight_digit,
							R.string.dialpad_eight_letter });
			put(R.id.dtmfnine,
					new int[] { 9, KeyEvent.KEYCODE_9,
							R.string.dialpad_nine_digit,
							R.string.dialpad_nine_letter });
			put(R.id.dtmfstar,
					new int[] { 10, KeyEvent.KEYCODE_STAR,
							R.string.dialpad_star_digit, -1 });
			put(R.id.dtmfpound,
					new int[] { 11, KeyEvent.KEYCODE_POUND,
							R.string.dialpad_pound_digit, -1 });
		}
	};

	private Context mContext;
	/**
	 * Set in onFinishInflate, and simulateKeyPress dereferences it, so inflation must finish
	 * before any key press is simulated.
	 */
	private EditText mDtmfEditText;

	public Dtmfpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Dtmfpad(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflates dtmf_layout attached to this view, so findViewById on this finds the keys and the
	 * text field.
	 */
	private void init(Context context) {
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dtmf_layout, this, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mDtmfEditText = (EditText) findViewById(R.id.dtmfEditText);

		for (int id : KEYPAD_MAP.keySet()) {
			View key = findViewById(id);
			TextView digit = (TextView) key.findViewById(R.id.dtmf_number_digit);
			TextView letter = (TextView) key
					.findViewById(R.id.dtmf_number_letter);
			// Star and pound have -1 as letter id, so only their digit label is set.
			digit.setText(mContext.getString(KEYPAD_MAP.get(id)[2]));
			if (KEYPAD_MAP.get(id)[3] != -1) {
				letter.setText(mContext.getString(KEYPAD_MAP.get(id)[3]));
			}
			key.setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {
		simulateKeyPress(v.getId());
	}

	public void simulateKeyPress(int resourceId) {
		// The field is cleared once it holds ten or more characters, before the new key is added.
		// After ten presses, the eleventh leaves only its own digit shown.
		if (mDtmfEditText.getText().toString().length()>=10) {
			mDtmfEditText.getText().clear();
		}
		int[] value = KEYPAD_MAP.get(resourceId);
		
		// A synthetic ACTION_DOWN event passed to the field's onKeyDown lets the field handle the
		// key as if it were typed, so the digit appears in it.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, value[1]);
		mDtmfEditText.onKeyDown(value[1], event);
		
		// Translates the key code back to its DTMF character, for example KEYCODE_STAR to '*'. Any
		// other key code sends nothing.
		switch (value[1]) {
		case KeyEvent.KEYCODE_0:
			StateManager.mCksLibrary.SendDtmfSipInfo('0');
			break;
		case KeyEvent.KEYCODE_1:
			StateManager.mCksLibrary.SendDtmfSipInfo('1');
			break;
		case KeyEvent.KEYCODE_2:
			StateManager.mCksLibrary.SendDtmfSipInfo('2');
			break;
		case KeyEvent.KEYCODE_3:
			StateManager.mCksLibrary.SendDtmfSipInfo('3');
			break;
		case KeyEvent.KEYCODE_4:
			StateManager.mCksLibrary.SendDtmfSipInfo('4');
			break;
		case KeyEvent.KEYCODE_5:
			StateManager.mCksLibrary.SendDtmfSipInfo('5');
			break;
		case KeyEvent.KEYCODE_6:
			StateManager.mCksLibrary.SendDtmfSipInfo('6');
			break;
		case KeyEvent.KEYCODE_7:
			StateManager.mCksLibrary.SendDtmfSipInfo('7');
			break;
		case KeyEvent.KEYCODE_8:
			StateManager.mCksLibrary.SendDtmfSipInfo('8');
			break;
		case KeyEvent.KEYCODE_9:
			StateManager.mCksLibrary.SendDtmfSipInfo('9');
			break;
		case KeyEvent.KEYCODE_STAR:
			StateManager.mCksLibrary.SendDtmfSipInfo('*');
			break;
		case KeyEvent.KEYCODE_POUND:
			StateManager.mCksLibrary.SendDtmfSipInfo('#');
			break;
		default:
			break;
		}
	}

}
