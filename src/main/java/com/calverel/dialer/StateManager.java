/*
 * Tracks the dialer's registration and call state as reported by the native library, and turns
 * each state change into UI updates, ringtone, audio media, call-log and service actions. The
 * constructor registers this object, an authentication manager and a balance manager as listeners
 * on the library singleton; connect or reconnect starts authentication, and onState reacts to each
 * callback. Static fields hold the current session (state, info, in-call flags, balance, call
 * record, ringtone), so other classes can read it without an instance. A call record is created by
 * callTo or ECallReceiving, media runs during ringing and established states, and the next
 * ERegistered saves the record; disconnect releases everything and resets the statics.
 */
package com.calverel.dialer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import com.component.CkslibraryEnum;
import com.calverel.dialer.auth.AuthenticationManager;
import com.calverel.dialer.auth.BalanceManagerNew;
import com.calverel.dialer.ckslib.CksNativeLibrary;
import com.calverel.dialer.ckslib.StatusListener;
import com.calverel.dialer.db.CallInformation;
import com.calverel.dialer.db.DBAdapter;
import com.calverel.dialer.media.JAudioLauncher;
import com.calverel.dialer.media.MediaLauncher;
import com.calverel.dialer.media.RtpStreamReceiver;

import java.util.Calendar;

public class StateManager implements StatusListener{
	public static CksNativeLibrary mCksLibrary = null;
	public static CkslibraryEnum mState = CkslibraryEnum.EAccessPoint;
	public static String mStateInfo = "";
	public static boolean mInCall = false;
	public static boolean mIncoming = false;
	public static String mBalance = "";
	/**
	 * Record of the current or last call; replaced by initCallInfo, saved to the database when a
	 * call ends, and set to null by disconnect.
	 */
	public static CallInformation mCallInfo = null;
	
	private StateObserver mStateObserver;
	private AuthenticationManager mAuthManager = null;
	private BalanceManagerNew mBalanceManagerNew = null;
	
	public static Ringtone oRingtone = null;
	public MediaLauncher mMediaLauncher = null;
	
	@Override
	public synchronized void onState(CkslibraryEnum state, String strInfo) {
		long tmpBase = -1L;
		// Balance replies leave mState and mStateInfo alone, so a balance never replaces the
		// registration or call state.
		if (state != CkslibraryEnum.JBalanceReceived) {
			mState = state;
			mStateInfo = strInfo;
		}
		
		switch (state) {
			case EAccessPoint:
				break;
			case EAuthenticating: {
				sendMsg(state, strInfo);
				break;
			}	
			case EAuthenticationError:{
				sendMsg(state, strInfo);
				break;
			}	
			case ERegistering: {
				sendMsg(state, strInfo);
				break;
			}	
			case ERegistered: {
				sendMsg(state, strInfo);
				// Returning to ERegistered while in a call means the call ended: sound and media
				// stop, duration is filled in, and the record is stored.
				if(mInCall) {
					mInCall = false;
					mIncoming = false;
					stopRingtone();
					stopMedia();
					// An accept time of -1 (set by initCallInfo) means the call was never
					// answered, so duration stays 0; accepted at 1000 ms and ended at 61000 ms
					// gives 60000.
					if (mCallInfo.getCallaccepttime() > 0L) {
						long calltime = Calendar.getInstance().getTimeInMillis() -mCallInfo.getCallaccepttime();
						mCallInfo.setDuration(calltime);
					}
					DBAdapter dba = new DBAdapter(Receiver.mContext);
					dba.open();
					dba.addCallInfoToDB(mCallInfo);
					dba.close();
					startCallScreen();
				}
				if (mBalanceManagerNew != null)
					mBalanceManagerNew.requestBalance();
				break;
			}	
			case EUnregistered: {
				sendMsg(state, strInfo);
				break;
			}	
			case EConnectionError:{
				sendMsg(state, strInfo);
				// Besides notifying the observer, schedules an automatic connect attempt after
				// five seconds.
				connectionError();
				break;
			}	
			case ECalling: {
				mInCall = true;
				// Only creates the launcher; recording and playback start on ERinging or
				// ECallEstablished.
				initMedia();
				startCallScreen();
				break;
			}	
			case ERinging: {
				mInCall = true;
				startCallScreen();
				// 2 starts the recorder, -2 the player
				startMedia(2);
				startMedia(-2);
				break;
			}	
			case ECallEstablished: {
				// Ignored when no call is active, so a late event cannot restart media or reopen
				// the call screen.
				if (mInCall) {
					stopRingtone();
					mCallInfo.setCallaccepttime(Calendar.getInstance().getTimeInMillis());
					// Reset the base for the Chronometer.
					mCallInfo.base = SystemClock.elapsedRealtime();
					// Answered incoming calls change the record state from 3 to 1; outgoing ones
					// keep 2.
					if (mIncoming)
						mCallInfo.setState(1);
					RtpStreamReceiver.timeout = 1;
					// Starts the recorder or player only if ERinging did not already start it.
					if (mMediaLauncher != null && !mMediaLauncher.isRecorderRunning())
						startMedia(2);
					if (mMediaLauncher != null && !mMediaLauncher.isPlayerRunning())
						startMedia(-2);
					tmpBase = mCallInfo.base;
					startCallScreen();
				}
				break;
			}	
			case ECallReceiving: {
				mInCall = true;
				mIncoming = true;
				AudioManager audioManager = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				// The ringtone plays only when ring volume is above zero; any earlier ringtone is
				// stopped first so two never overlap.
				if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
					String sUriSipRingtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
					if (!TextUtils.isEmpty(sUriSipRingtone)){
						stopRingtone();
						oRingtone = RingtoneManager.getRingtone(Receiver.mContext, Uri.parse(sUriSipRingtone));
						if (oRingtone != null)
							oRingtone.play();
					}
				}
				// A negative direction makes initCallInfo store state 3 (incoming).
				initCallInfo(-2, strInfo);
				initMedia();
				startCallScreen();
				break;
			}
			case JBalanceReceived: {
				if (mBalanceManagerNew != null) {
					mBalanceManagerNew.dispose();
				}
				// The balance manager is disposed either way, but a reply longer than 20
				// characters is neither forwarded nor stored.
				if (strInfo.length() <= 20) {
					sendMsg(state, strInfo);
					mBalance = strInfo;
				}
				break;
			}
			default :
				break;		
		}
		// Every state, balance replies included, is forwarded to the service as its ordinal with
		// the base; skipped when no context is set.
		if (Receiver.mContext != null) {
			Intent it = new Intent(Receiver.mContext, FreeDialerService.class);
			it.putExtra("state", state.ordinal());
			it.putExtra("base", tmpBase);
			Receiver.mContext.startService(it);
		}
	}
	/**
	 * If the library instance is null, no managers are created, so connect, reconnect and
	 * disconnect do nothing for them.
	 */
	public StateManager() {
		mCksLibrary = CksNativeLibrary.getInstance();
		if(mCksLibrary != null){
			mCksLibrary.addStatusListener(this);
			mAuthManager = new AuthenticationManager(mCksLibrary);
			mCksLibrary.addAuthResponseListener(mAuthManager); 
			mBalanceManagerNew = new BalanceManagerNew();
			mCksLibrary.addBalanceListener(mBalanceManagerNew);
		}
	}
	public void connect(){
		if (mBalanceManagerNew != null) {
			mBalanceManagerNew.dispose();
		}
		if(mAuthManager!=null){
			mAuthManager.start();
		}
	}
	public void reconnect(){
		if (mBalanceManagerNew != null) {
			mBalanceManagerNew.dispose();
		}
		if(mAuthManager!=null){
			mAuthManager.reconnect();
		}
	}
	
	public void connectionEstablished(){
		if(mCksLibrary != null){
			mCksLibrary.ConnectionStablished();
		}
	}
	
	public void connectionLost(){
		if(mCksLibrary != null){
			mCksLibrary.ConnectionLost();
		}
	}
	
	/**
	 * Stops authentication and balance work before the library exits, then clears every static so
	 * a new instance starts from EAccessPoint.
	 */
	public void disconnect(){
		if(mAuthManager!=null){
			mAuthManager.stop();
			mAuthManager = null;
		}
		
		if(mBalanceManagerNew != null){
			mBalanceManagerNew.dispose();
			mBalanceManagerNew = null;
		}
		stopRingtone();
		stopMedia();
		if(mCksLibrary != null){
			mCksLibrary.onExit();
			mCksLibrary = null;
		}
		
		mState = CkslibraryEnum.EAccessPoint;
		mStateInfo = "";
		mInCall = false;
		mIncoming = false;
		mBalance = "";
		mCallInfo = null;
		mStateObserver = null;
	}
	public synchronized void sendMsg(CkslibraryEnum state, String strInfo) {
		if (mStateObserver != null)
			mStateObserver.onState(state, strInfo);
	}
	
	public void setStateObserver(StateObserver observer){
		mStateObserver = observer;
	}
	/**
	 * Runs on its own thread; the call record is built before dialing so callbacks that follow
	 * already find it.
	 */
	public void callTo(final String name, final String number){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (mCksLibrary != null) {
					StateManager.this.initCallInfo(2, number);
					mCksLibrary.CallToNumber(number);
				}
			}
		});
		thread.start();
	}
	public static void callEnd() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (mCksLibrary != null) {
					mCksLibrary.CancelCall();
				}
			}
		});
		
		thread.start();
	}
	
	public static void callAccept() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				stopRingtone();
				if (mCksLibrary != null) {
					mCksLibrary.AcceptCall();
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Static so the background accept thread and callbacks can silence ringing; clearing the field
	 * makes repeated calls harmless.
	 */
	public static void stopRingtone() {
		if(oRingtone!=null){
			oRingtone.stop();
			oRingtone = null;
		}
	}

	/**
	 * A direction above 1 marks an outgoing call (state 2), otherwise incoming (state 3); a null
	 * number becomes empty, and the name comes from the first contact matching the number, if any.
	 */
	public void initCallInfo(int state, String phoneNo) {
		mCallInfo = new CallInformation();
		mCallInfo.base = 0L;
		if(phoneNo == null){
			phoneNo = "";
		}
		mCallInfo.setName("");
		mCallInfo.setPhoneNo(phoneNo);
		mCallInfo.setDuration(0L);
		mCallInfo.setTime(Calendar.getInstance().getTimeInMillis());
		mCallInfo.setCallaccepttime(-1L);
		// Outgoing calls (direction 2) are stored as state 2, incoming as state 3
		if (state > 1)
			mCallInfo.setState(2);
		else
			mCallInfo.setState(3);
		if (phoneNo != null && !phoneNo.equals("")) {
			Uri callerUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo));
			Cursor cursor = Receiver.mContext.getContentResolver().query(callerUri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			// Without a match or with an empty display name, the name stays empty.
			if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst()){
				if(!cursor.getString(0).equals("")){
					mCallInfo.setName(cursor.getString(0));
				}
			}
			if(cursor!=null){
				cursor.close();
			}
	   }
	}
	
	public void initMedia(){
		if(mCksLibrary != null){
			mMediaLauncher = new JAudioLauncher(mCksLibrary, 8000, 160,
					49152);
		}
	}
	
	public void startMedia(int type) {
		if (mMediaLauncher != null)
			mMediaLauncher.startMedia(type);
	}
	
	/**
	 * Clearing the launcher means startMedia and speaker do nothing until initMedia runs again.
	 */
	public void stopMedia() {
		if (mMediaLauncher != null) {
			mMediaLauncher.stopMedia();
			mMediaLauncher = null;
		}
	}

	/**
	 * Returns false when no media launcher exists.
	 */
	public boolean speaker(boolean isTrue) {
		boolean temp = false;
		if (mMediaLauncher != null)
			temp = mMediaLauncher.speaker(isTrue);
		return temp;
	}

	public static void startCallScreen() {
		Intent it = new Intent();
		it.setClass(Receiver.mContext, IncallActivity.class);
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Receiver.mContext.startActivity(it);
	}
	
	/**
	 * Waits five seconds then calls connect; any exception, including an interrupted sleep, is
	 * silently dropped and no retry follows.
	 */
	public void connectionError()
	{
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					connect();
				} catch (Exception e) {
				}
			}
		});
		thread.start();
	}
}
