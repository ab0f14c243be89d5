/*
 * Tracks connectivity, phone call state and Bluetooth SCO audio state, and keeps the shared
 * StateManager and Context in static fields. manager() creates the manager and starts
 * FreeDialerService; unregister() stops the service and disconnects the manager. onReceive reports
 * lost or restored connectivity to the manager and reconnects outside a call. While
 * StateManager.mInCall is set, a ringing cellular call holds the native call, idle releases the
 * hold, and off-hook cancels it.
 */
package com.calverel.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.calverel.dialer.ckslib.CksNativeLibrary;

public class Receiver extends BroadcastReceiver {

    static final String ACTION_PHONE_STATE_CHANGED     = "android.intent.action.PHONE_STATE";
    static final String ACTION_DATA_STATE_CHANGED      = "android.intent.action.ANY_DATA_STATE";
    static final String ACTION_SCO_AUDIO_STATE_CHANGED = "android.media.SCO_AUDIO_STATE_CHANGED";
    static final String EXTRA_SCO_AUDIO_STATE          = "android.media.extra.SCO_AUDIO_STATE";
    public static Context mContext = null;
    public static boolean mNoConnection = true;
    public static int mBtooth = -1;
    public static StateManager mManager = null;
    
    static public synchronized StateManager manager(Context c){        
        try{
            // The first context is always stored; after that, a context whose class name contains
            // "ReceiverRestrictedContext" does not replace it, and any other context does.
            if(mContext==null || !c.getClass().getName().contains("ReceiverRestrictedContext"))
                mContext = c;
        }catch(Exception e){mContext = c;}
        
        if(mManager==null) mManager = new StateManager();            
        // The service start runs on every call, not only when the manager is first created.
        c.startService(new Intent(c,FreeDialerService.class));
        
        return mManager;
    }
    
    static public synchronized void unregister(){
        if(mContext==null) return;
        mContext.stopService(new Intent(mContext,FreeDialerService.class));
        
        // mManager is expected to be non-null here, because manager() sets it whenever it sets
        // mContext.
        mManager.disconnect();
        mManager = null;
        mContext = null;
        mNoConnection = false;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            // A missing extra reads as false, which counts as connected.
            mNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                        
            if(mNoConnection){
            	if(mManager != null)
                    mManager.connectionLost();
            }
            else{
            	if(mManager != null)
                mManager.connectionEstablished();
            }
            
            // Connecting is skipped while a call is active, and also when no manager has been
            // created yet.
            if(!mNoConnection && mManager!=null && !StateManager.mInCall)
            	mManager.connect();
        }
        //phone state changes, skipping broadcasts flagged with this app's own name
        else if(action.equals(ACTION_PHONE_STATE_CHANGED) && !intent.getBooleanExtra(context.getString(R.string.app_name), false)){
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Ringing and idle toggle hold on the native call, so an incoming cellular call pauses
            // it and the hold is released when the phone returns to idle.
            if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){        
                if (StateManager.mInCall) {                	
                   CksNativeLibrary.getInstance().SetHold(true);               
                }
            }else if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)){        
                if (StateManager.mInCall) {
                	CksNativeLibrary.getInstance().SetHold(false);        
                }
            }
            else if(phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                // Answering or placing a cellular call ends the active native call instead of
                // holding it.
                if(StateManager.mInCall){
                    CksNativeLibrary.getInstance().CancelCall();
                }
            }     
        }else if(intent.getAction().equals(ACTION_DATA_STATE_CHANGED)){
            //data state changes are ignored
        }else if(intent.getAction().equals(ACTION_SCO_AUDIO_STATE_CHANGED)){
            // -1 is stored when the broadcast carries no SCO state.
            mBtooth = intent.getIntExtra(EXTRA_SCO_AUDIO_STATE, -1);
            switch(mBtooth){
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    break;
            }
        }
    }
    
    /**
     * check if network is available
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so that case returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
