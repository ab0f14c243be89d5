/*
 * Lays out a phone dialpad from a layout resource and turns touches on its keys and buttons into
 * calls on one OnDialpadKeyListener. Two static tables drive it: KEYPAD_MAP gives each digit key
 * its key code, flags and label strings, and BUTTON_MAP gives each action button its icon.
 * onFinishInflate fills in labels and icons and registers this view as click listener. onClick
 * then routes by whether the id is a button, and long presses on zero and delete send their own
 * events. Nothing is sent until setOnDialpadKeyListener has been called.
 */
package com.calverel.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calverel.dialer.R;

import java.util.HashMap;
import java.util.Map;

public class Dialpad extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * Button events are negative so the listener can tell them apart from KeyEvent key codes,
	 * which are never negative.
	 */
	public static final int ButtonEvent_ADDCONTACT = -1 * 1324;

	public static final int ButtonEvent_CALL = -1 * 15624;

	public static final int ButtonEvent_DELETE = -1 * 110324 ;
	/**
	 * Sent with flags -1 when delete is long-pressed, while a short press sends
	 * ButtonEvent_DELETE.
	 */
	public static final int ButtonEvent_DELETE_LONG = -1 * 110323 ;
	public interface OnDialpadKeyListener {
		public void onClick(int keyCode, int flags);
	}

	private static final Map<Integer, Integer> BUTTON_MAP = new HashMap<Integer, Integer>() {
		private static final long serialVersionUID = -6640726621486396734L;

		{
			put(R.id.btnAddContact, R.drawable.button_contract);
			put(R.id.btnCall, R.drawable.button_call);
			put(R.id.btnDel, R.drawable.button_backspace);
		}
	};

	/**
	 * Index 0 is passed as the listener's flags and index 1 as its key code. Star and pound use -1
	 * for no letter label.
	 */
	private static final Map<Integer, int[]> KEYPAD_MAP = new HashMap<Integer, int[]>() {
		private static final long serialVersionUID = -6640726621906396734L;
		{
			// {int flags, int keyCode, int digitStringId, int letterStringId }
			put(R.id.zero, new int[] { 91, KeyEvent.KEYCODE_0,R.string.dialpad_zero_digit, R.string.dialpad_zero_letter });
			put(R.id.one, new int[] { 91, KeyEvent.KEYCODE_1,R.string.dialpad_one_digit, R.string.dialpad_one_letter });
			put(R.id.two, new int[] { 91, KeyEvent.KEYCODE_2,R.string.dialpad_two_digit, R.string.dialpad_two_letter });
			put(R.id.three, new int[] { 91, KeyEvent.KEYCODE_3,R.string.dialpad_three_digit, R.string.dialpad_three_letter });
			put(R.id.four, new int[] { 91, KeyEvent.KEYCODE_4,R.string.dialpad_four_digit, R.string.dialpad_four_letter });
			put(R.id.five, new int[] { 91, KeyEvent.KEYCODE_5,R.string.dialpad_five_digit, R.string.dialpad_five_letter });
			put(R.id.six, new int[] { 91, KeyEvent.KEYCODE_6,R.string.dialpad_six_digit, R.string.dialpad_six_letter });
			put(R.id.seven, new int[] { 91, KeyEvent.KEYCODE_7,R.string.dialpad_seven_digit, R.string.dialpad_seven_letter });
			put(R.id.eight, new int[] { 91,KeyEvent.KEYCODE_8, R.string.dialpad_eight_digit, R.string.dialpad_eight_letter });
			put(R.id.nine, new int[] { 91, KeyEvent.KEYCODE_9,R.string.dialpad_nine_digit, R.string.dialpad_nine_letter });
			put(R.id.star, new int[] { 91,KeyEvent.KEYCODE_STAR, R.string.dialpad_star_digit, -1 });
			put(R.id.pound, new int[] { 91, KeyEvent.KEYCODE_POUND,R.string.dialpad_pound_digit, -1 });
		}
	};

	private Context mContext;
	private OnDialpadKeyListener dialpadKeyListener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Dialpad(Context context) {
		super(context);
		init(context);
	}
	/**
	 * Inflates dialpad_layout attached to this view, so findViewById on this finds every key and
	 * button id used below.
	 */
	private void init(Context context) {
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dialpad_layout, this, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		for (int id : KEYPAD_MAP.keySet()) {
			View key = findViewById(id);
			TextView digit = (TextView) key.findViewById(R.id.dialpad_number_digit);
			TextView letter = (TextView) key.findViewById(R.id.dialpad_number_letter);
			// The digit label is always set, but a -1 letter id leaves the letter view as the
			// layout defines it.
			digit.setText(mContext.getString(KEYPAD_MAP.get(id)[2]));
			if (KEYPAD_MAP.get(id)[3] != -1) {
				letter.setText(mContext.getString(KEYPAD_MAP.get(id)[3]));
			}
			key.setOnClickListener(this);
			// Among the keys only zero gets a long-press handler, and among the buttons only
			// delete does, matching the two long-press cases in simulateKeyPress.
			if (id == R.id.zero ) {
				key.setOnLongClickListener(this);
			}
		}
		
		for (int id : BUTTON_MAP.keySet()) {
			View button = findViewById(id);
			ImageView image = (ImageView) button.findViewById(R.id.dialpad_button);
			image.setImageResource(BUTTON_MAP.get(id));
			button.setOnClickListener(this);
			if (id == R.id.btnDel) {
				button.setOnLongClickListener(this);
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		// Ids not in BUTTON_MAP are treated as digit keys. For example, R.id.five sends KEYCODE_5
		// with flags 91.
		if(!containsId(v.getId()) ){
			simulateKeyPress(v.getId(), true);
		}else{
			simulateButtonPress(v.getId());
		}
		
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so Android does not also deliver a click for the
		// same touch.
		simulateKeyPress(v.getId(), false);
		return true;
	}

	/**
	 * A short click looks the id up in KEYPAD_MAP. A long click on zero sends KEYCODE_PLUS with
	 * flags 0, and one on delete sends ButtonEvent_DELETE_LONG with flags -1. Any other id sends
	 * nothing.
	 */
	public void simulateKeyPress(int resourceId, final boolean shortClick) {
		if (dialpadKeyListener != null) {
			if (shortClick) {
				final int[] value = KEYPAD_MAP.get(resourceId);
				dialpadKeyListener.onClick(value[1], value[0]);
			} else {
				if (resourceId == R.id.zero) {
					dialpadKeyListener.onClick(KeyEvent.KEYCODE_PLUS, 0);
				}else if (resourceId == R.id.btnDel) {
					dialpadKeyListener.onClick(ButtonEvent_DELETE_LONG, -1);
				}
			}
		}
	}
	
	public void simulateButtonPress(int resourceId) {
		if (dialpadKeyListener != null) {
			// Ids with no case here, such as digit keys, send nothing.
			switch (resourceId) {
			case R.id.btnCall:
				dialpadKeyListener.onClick(ButtonEvent_CALL , -1);
				break;
			case R.id.btnAddContact:
				dialpadKeyListener.onClick(ButtonEvent_ADDCONTACT, -1);
				break;
			case R.id.btnDel:
				dialpadKeyListener.onClick(ButtonEvent_DELETE, -1);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Linear scan over the three button ids, with the same result as BUTTON_MAP.containsKey.
	 */
	public boolean containsId(int id){
		for(int i : BUTTON_MAP.keySet()){
			if(i == id) {
				return true;
			}
		}
		return false;
		
	}

	public void setOnDialpadKeyListener(OnDialpadKeyListener onDialpadKeyListener) {
		dialpadKeyListener = onDialpadKeyListener;
	}
}
