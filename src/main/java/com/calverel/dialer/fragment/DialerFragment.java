/*
 * Dialer screen that shows registration state, an error banner, balance, header and footer text,
 * and a number field driven by a custom dialpad. State changes arrive through onState, are queued
 * on mHandler with a short delay, and handleMessage updates the views. The pending name and number
 * are kept in default SharedPreferences by saveContactInfo and restoreContactInfo, so they outlive
 * the view and can be redialed. onActivityCreated must run setupFragment before setupDialpad and
 * before the first handler message, because both depend on the views it looks up.
 */
package com.calverel.dialer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.component.CkslibraryEnum;
import com.calverel.dialer.DialerSettings;
import com.calverel.dialer.Main;
import com.calverel.dialer.R;
import com.calverel.dialer.Receiver;
import com.calverel.dialer.StateManager;
import com.calverel.dialer.StateObserver;
import com.calverel.dialer.info.PhoneInformation;
import com.calverel.dialer.view.Dialpad;

public class DialerFragment extends Fragment implements Dialpad.OnDialpadKeyListener,
								StateObserver
{
	private TextView dialerState;
	private TextView dialerName;
	private TextView dialerError;
	private TextView dialerFooter;
	private TextView dialerContact;
	private EditText dialerNumber;
	private TextView dialerBalance;
	/**
	 * Footer preference split on '|' into segments that footerRunnable cycles through; it is null
	 * until showHeaderFooter runs.
	 */
	String[] footer;
	Thread thread;
	/**
	 * Index of the next footer segment to show; footerRunnable wraps it back to 0 at
	 * footer.length.
	 */
	int footerNum = 0;
	final Handler footerHandler = new Handler();
	/**
	 * Shows one segment, advances the index and reposts itself every 10 seconds, so "A|B" shows A,
	 * B, A, and so on. An empty preference still splits to one empty segment, so footer.length is
	 * at least 1 and the wrap check keeps the index in range.
	 */
	final Runnable footerRunnable = new Runnable() {
		public void run() {
			if(footerNum >= footer.length) {
				footerNum = 0;
			}
			dialerFooter.setText(footer[footerNum]);
			// Selecting the TextView lets a marquee-style footer scroll.
			dialerFooter.setSelected(true);
			footerNum++;
			footerHandler.postDelayed(this, 10000);
		}
	};
	private FrameLayout dialerErrorLayout;
	private Animation slidingTopIn;
	private Animation slidingTopOut;
	
	private ToneGenerator toneGenerator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialer_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A retained instance keeps toneGenerator and the animations across configuration changes,
		// which is why setupFragment and setupDialpad only create them when they are null.
		setRetainInstance(true);
		setupFragment();
		setupDialpad();
		// The message has no obj, so the error-banner block is skipped; how
		// CkslibraryEnum.findById maps -1 decides which branch runs.
		mHandler.sendEmptyMessage(-1);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	    // Outside the access-point stage and not in a call, the views are rebuilt from
	    // StateManager's static state; during a call, the call screen is brought up instead.
	    if (StateManager.mState != CkslibraryEnum.EAccessPoint && !StateManager.mInCall) {
		    restoreView();
	    } else if (StateManager.mInCall) {
	    	StateManager.startCallScreen();
	    }
	}
	
	@Override
	public void onDestroyView() {
		// Saved before removeHeaderFooter, which clears the name and number fields.
		saveContactInfo(
				dialerContact.getText().toString(), 
				dialerNumber.getEditableText().toString());
		
		// Also stops footerRunnable, so it no longer reposts into a view that is being destroyed.
		removeHeaderFooter();
		
		// Releases the tone generator's audio resources; it is nulled so that setupDialpad creates
		// a new one for the next view.
		if(toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		// Drops queued state messages and any pending 5-second banner close.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void setupDialpad() {
		Dialpad dialpad = (Dialpad) getView().findViewById(R.id.dialerFragmentKeypad);				
		dialpad.setOnDialpadKeyListener(this);
		
		// If ToneGenerator construction throws, the field stays null and key presses make no
		// sound.
		if (toneGenerator == null) {
			try {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
			} catch (Exception e) {
				Log.e("", "toneGenerator exception : " + e.toString());
				toneGenerator = null;
			}
		}
	}
	
	private void setupFragment() {
		dialerState = (TextView) this.getView().findViewById(R.id.dialerState);
		dialerName = (TextView) this.getView().findViewById(R.id.dialerName);
		dialerError = (TextView) this.getView().findViewById(R.id.dialerError);
		dialerBalance = (TextView) this.getView().findViewById(R.id.dialerBalance);
		dialerContact = (TextView) this.getView().findViewById(R.id.dialerContact);
		dialerFooter = (TextView)this.getView().findViewById(R.id.dialerFooter);

		dialerErrorLayout = (FrameLayout) this.getView().findViewById(R.id.errorLayout);
		dialerNumber = (EditText) this.getView().findViewById(R.id.EditTextPhoneNumber);
		dialerNumber.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	// Forwards the touch so the cursor still moves, then hides the soft keyboard;
	        	// returning true consumes the event, so digits are entered only through the
	        	// dialpad.
	        	v.onTouchEvent(event) ;
		        InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		        im.hideSoftInputFromWindow(dialerNumber.getWindowToken(), 0);

	            return true;
	        }
		});
		
		// The animations are loaded only once per retained instance.
		if (slidingTopIn == null || slidingTopOut == null) {
			slidingTopIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
			slidingTopOut =	AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		}
	}
	
	@Override
	public void onClick(final int keyCode, final int keyTone) {
		// A keyTone of -1 means the key has no tone; tones play for 30 ms.
		if (toneGenerator != null) {
			if (keyTone != -1) {
				toneGenerator.startTone(keyTone, 30);
			}
		}
		
		switch (keyCode) {
			case Dialpad.ButtonEvent_CALL: {
				String text = dialerNumber.getText().toString();
				String textName = dialerContact.getText().toString();
				
				// The name label is cleared before any lookup so a stale name is not left showing.
				dialerContact.setText("");
				
				// This dial code clears the cache through Main instead of placing a call.
				if(text.equals("*#0101#")) {
					((Main)getActivity()).onCacheClear();
				} else {
					// A call is placed only while registered with a non-empty number; pressing
					// call with an empty number while registered restores the last saved name and
					// number for redialing.
					if(!text.equals("") && StateManager.mState == CkslibraryEnum.ERegistered) {
						if(textName.equals("")) {
							// When no name is shown, the contact's display name is looked up by
							// number, and the first match is used.
							Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(text));
							Cursor cursor = getActivity().getContentResolver().query(
									phoneUri, 
									new String[] { ContactsContract.Contacts.DISPLAY_NAME }, 
									null, null, null);
							if (cursor != null) {
								if (cursor.getCount() > 0) {
									cursor.moveToFirst();
									textName = cursor.getString(0);
									dialerContact.setText(textName);
								}
								cursor.close();
							}
						}
						
						Receiver.manager(getActivity()).callTo(textName, text);
						// Saving after the call lets a later empty call press bring this number
						// back.
						saveContactInfo(textName, text);
			        } else if(text.equals("") && StateManager.mState == CkslibraryEnum.ERegistered) {
			        	restoreContactInfo();
			        }
				}
				break;
		    }
			
			case Dialpad.ButtonEvent_DELETE_LONG: // clear
				dialerNumber.getText().clear();
				dialerContact.setText("");
				break;
				
			case Dialpad.ButtonEvent_DELETE: // back
				onKeyPressed(KeyEvent.KEYCODE_DEL);
				break;
			
			case Dialpad.ButtonEvent_ADDCONTACT: {
				// Trimmed so that a number of only spaces does nothing.
				final String contact = dialerNumber.getText().toString().trim();
				if(!contact.equals("")) {
					Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + contact));
					// Asks the contacts app to create a new contact rather than show an existing
					// match.
					intent.putExtra("com.android.contacts.action.FORCE_CREATE",true);
					startActivity(intent);
				}
				break;
			}
				
			default: {
				onKeyPressed(keyCode);
				break;
			}
		}
	}
	
	private void onKeyPressed(int keyCode) {
		KeyEvent event;
		// '+' is accepted once, and only into an empty field or with the cursor at position 0.
		// With "123" and the cursor at 0 it gives "+123"; with the cursor at the end it is
		// ignored. Every other key is sent to the EditText as an ACTION_DOWN event.
		if(keyCode == KeyEvent.KEYCODE_PLUS && !dialerNumber.getText().toString().contains("+")) {
			if(!dialerNumber.getText().toString().equals("")) {
				if(dialerNumber.getSelectionStart() == 0) {
					event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
					dialerNumber.onKeyDown(keyCode, event);
				}
			} else {
				event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
				dialerNumber.onKeyDown(keyCode, event);
			}
		} else {
			event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			dialerNumber.onKeyDown(keyCode, event);
		}
	}

	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
		    // what holds a CkslibraryEnum status code and obj holds its detail text.
		    int status = msg.what;
		    String statusDetail = (String) msg.obj;
		    // Non-empty detail text is shown in the error banner, except for balance and contact
		    // messages, where the detail is data.
		    if (statusDetail != null && !statusDetail.equals("") && 
		    		status != CkslibraryEnum.JBalanceReceived.getStatus() && status != CkslibraryEnum.JContact.getStatus()) {
		    	dialerError.setText(statusDetail);
				onErrorStart();
				
				// For a registered status that has detail text, the banner closes itself after 5
				// seconds.
				if(status == CkslibraryEnum.ERegistered.getStatus() && statusDetail != null && !statusDetail.isEmpty()) {
					postDelayed(new Runnable(){
						public void run() {
							onErrorStop();
						}
					}, 5000);
				}
		    }
		    
		    switch(CkslibraryEnum.findById(status)) {
		    	case EAccessPoint:
		    		break;
		    		
				case EAuthenticating:
					dialerState.setTextColor(Color.BLACK);
					dialerState.setText("Getting Ready...");
					// Entering authentication clears the header, footer, balance, name and number.
					removeHeaderFooter();
					onErrorStop();
					break;
					
				case EAuthenticationError:
					dialerState.setTextColor(Color.RED);
					dialerState.setText("Error");
					
					break;
					
				case ERegistering:
					dialerState.setTextColor(Color.BLACK);
					dialerState.setText("Registering...");
					onErrorStop();
					// The header and footer start only once registering begins.
					showHeaderFooter();
					
					break;
					
				case ERegistered:
					dialerState.setTextColor(Color.BLACK);
					dialerState.setText("Registered");
					
					break;
					
				case EUnregistered:
					dialerState.setTextColor(Color.RED);
					dialerState.setText("Unregistered");
					
					break;
					
				case EConnectionError:
					dialerState.setTextColor(Color.RED);
					dialerState.setText("Unregistered");
					break;
					
				case JBalanceReceived:
					dialerBalance.setText("Balance: " + statusDetail);
					break;
					
				case JContact:
					if(statusDetail != null) {
						// The detail is read as "name-number": "Ann-555" shows Ann, puts 555 in
						// the field, saves both and calls 555. Both fields are cleared first, and
						// nothing is dialed if there is no second part or it is empty.
						String[] contact = statusDetail.split("-");
						dialerContact.setText("");
						dialerNumber.getText().clear();
						
						if(contact.length >= 2) {
							if(!contact[0].equals("")) {
								dialerContact.setText(contact[0]);
							}
							if(!contact[1].equals("")) {
								dialerNumber.setText(contact[1]);
								saveContactInfo(dialerContact.getText().toString(), dialerNumber.getText().toString());
								Receiver.manager(getActivity()).callTo(contact[0], contact[1]);
							}
						}
					}
					break;
					
				default:
					// Any other status registers this fragment as the state observer, and reports
					// a connection error through onState when no network is available.
					Receiver.manager(getActivity()).setStateObserver(DialerFragment.this);
					
					if(!PhoneInformation.isNetworkAvailable(getActivity())) {
						onState(CkslibraryEnum.EConnectionError, "No Internet Connection");
					}
					break;
		    }
		}
	};

	private void showHeaderFooter() {
		if(getActivity() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String header = prefs.getString(DialerSettings.DIALER_NAME, "");
			footer = prefs.getString(DialerSettings.DIALER_FOOTER, "").split("\\|");
			
			// Removing the pending run before reposting keeps repeated calls from starting two
			// footer cycles.
			footerHandler.removeCallbacks(footerRunnable);
			
			dialerName.setText(header);
			
			// The first footer segment appears after one second.
			footerHandler.postDelayed(footerRunnable, 1000);
		}
	}
	
	private void removeHeaderFooter() {
		dialerName.setText("");
		footerHandler.removeCallbacks(footerRunnable);
		dialerFooter.setText("");
		dialerBalance.setText("");
		dialerContact.setText("");
		dialerNumber.getText().clear();
	}
	
	@Override
	public void onState(CkslibraryEnum state, String statusDetails) {
		
	    // Queues the state for handleMessage instead of touching views here; contact and
	    // authenticating states are delivered after 100 ms, and all others after 1000 ms.
	    Message message = Message.obtain();
	    message.what = state.getStatus();
	    message.obj = statusDetails;
	    if(state == CkslibraryEnum.JContact || state == CkslibraryEnum.EAuthenticating) {
	    	mHandler.sendMessageDelayed(message, 100);
	    } else {
	    	mHandler.sendMessageDelayed(message, 1000);
	    }
	}
	
	public void onErrorStart() {
		// Only a hidden banner is animated in, so repeated errors do not restart the slide.
		if (dialerErrorLayout.getVisibility() == View.GONE) {
			dialerErrorLayout.setVisibility(View.VISIBLE);
			dialerErrorLayout.startAnimation(slidingTopIn);
		}
	}
	
	public void onErrorStop() {
		if (dialerErrorLayout.getVisibility() == View.VISIBLE) {
			// The banner is hidden and its text cleared only when the fade ends, so it stays
			// visible while fading.
			slidingTopOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) { 
				}

				@Override
				public void onAnimationEnd(Animation animation) { 
					dialerErrorLayout.setVisibility(View.GONE);
					dialerError.setText("");
				}
			});
			
			dialerErrorLayout.startAnimation(slidingTopOut);
		}
	}
	
	public void restoreView() {
		// Repeats handleMessage's view updates from StateManager's static fields. Stored state
		// info goes to the banner unless the state is a balance or contact state.
		if((StateManager.mState != CkslibraryEnum.JBalanceReceived && StateManager.mState != CkslibraryEnum.JContact) && !StateManager.mStateInfo.equals("")) {
			dialerError.setText(StateManager.mStateInfo);
			onErrorStart();
		}
		
		if(StateManager.mState == CkslibraryEnum.EConnectionError || StateManager.mState == CkslibraryEnum.EUnregistered) {
			dialerState.setTextColor(Color.RED);
			dialerState.setText("Unregistered");
		} else if(StateManager.mState == CkslibraryEnum.EAuthenticating) {
			dialerState.setTextColor(Color.BLACK);
			dialerState.setText("Authenticating...");
		} else if(StateManager.mState == CkslibraryEnum.ERegistering) {
			dialerState.setTextColor(Color.BLACK);
			dialerState.setText("Registering...");
			showHeaderFooter();
		} else if(StateManager.mState == CkslibraryEnum.ERegistered) {
			dialerState.setTextColor(Color.BLACK);
			dialerState.setText("Registered");
			showHeaderFooter();
			
			if(!StateManager.mBalance.equals("")) {
				dialerBalance.setText("Balance: $" + StateManager.mBalance);
			}
		}
		
		// Runs last so the saved name and number fill the fields after any state handling.
		restoreContactInfo();
	}
	
	public void saveContactInfo(String name, String number) {
		if(getActivity() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("dialerContactName", name);
			editor.putString("dialerContactNumber", number);
			// commit writes synchronously, so the values are stored before this returns.
			editor.commit();
		}
	}
	
	public void restoreContactInfo() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String cName = prefs.getString("dialerContactName", "");
		String cNumber = prefs.getString("dialerContactNumber", "");
		dialerContact.setText(cName);
		dialerNumber.setText(cNumber);
		
		// Places the cursor after the restored number.
		if(dialerNumber.getText() != null) dialerNumber.setSelection(dialerNumber.getText().length());
	}
}
