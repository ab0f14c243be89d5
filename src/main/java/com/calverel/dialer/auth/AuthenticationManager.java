/*
 * Reads the login, opcode, cached auth state and saved server addresses from the default shared
 * preferences, passes them with device details to the native library, and opens the auth server
 * connection. As the library's auth response listener it persists new settings, server addresses
 * and the last authentication time, so the next start sends them back. Re-authentication
 * (reAuthenticate, authenticationTimeOut, reconnect) sets mReAuth so that the next start sends
 * zero for the cached opcode and last time. createReAuthenticationTask runs start on a background
 * thread after a 2 second delay, and start first cancels any such pending task.
 */
package com.calverel.dialer.auth;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.calverel.dialer.DialerSettings;
import com.calverel.dialer.Receiver;
import com.calverel.dialer.ckslib.AuthResponseListener;
import com.calverel.dialer.ckslib.CksLogger;
import com.calverel.dialer.ckslib.CksNativeLibrary;
import com.calverel.dialer.info.PhoneInformation;

/** This class handles all authentication related events..
 * 
 */
public class AuthenticationManager implements AuthResponseListener{

	private CksNativeLibrary mCksNative;
	/**
	 * Opcode read at the last start; usingNewAuthSettings stores it as the cached opcode, so the
	 * cached settings record which opcode produced them.
	 */
	private int mOpcode;
	/**
	 * One-shot flag: set before a re-authentication and cleared by the start that consumes it.
	 */
	private boolean mReAuth = false;
	/**
	 * At most one pending delayed restart; replaced or cancelled by start and
	 * createReAuthenticationTask.
	 */
	private Thread mReAuthThread = null;
	
		
	public AuthenticationManager(CksNativeLibrary nativeLib){
		
		mCksNative = nativeLib;
		// Registers as listener right away, so callbacks can arrive before start is called.
		mCksNative.addAuthResponseListener(this);
		
	}
	
	public void start(){
		
		// Cancels a scheduled restart so it does not open a second connection after this one.
		if(mReAuthThread!=null){
			mReAuthThread.interrupt();
			mReAuthThread = null;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		
		mOpcode = prefs.getInt(DialerSettings.PREF_OPCODE, 0);
		
		int copcode = prefs.getInt(DialerSettings.PREF_CACHE_OPCODE, 0);
		
		long lastupdate = prefs.getLong(DialerSettings.LAST_AUTHENTICATION_TIME, 0L);
		
		// On re-authentication the cached opcode and last update time go out as zero, so the
		// request carries no cached state; clearing the flag limits this to one start.
		if(mReAuth){
			copcode = 0;
			lastupdate = 0L;
			mReAuth = false;
		}
		
		String username = prefs.getString(DialerSettings.PREF_USERNAME, "");
		String password = prefs.getString(DialerSettings.PREF_PASSWORD, "");
		String phone = prefs.getString(DialerSettings.PREF_PHONENO, "");
		
		long server1 = prefs.getLong(DialerSettings.SERVER_1, 0L);
		long server2 = prefs.getLong(DialerSettings.SERVER_2, 0L);

		// Indexes 0 and 1 are read below, so getVersion must return at least two elements.
		int[] vrsn = PhoneInformation.getVersion(Receiver.mContext);

		mCksNative.setCredentials(DialerSettings.DIALER_ID,
				"2"
				, Build.VERSION.RELEASE
				, Build.MODEL
				, PhoneInformation.getIMEI()
				, PhoneInformation.getCountryCode()
				, PhoneInformation.getTeleOperatorCode()
				, PhoneInformation.getCellId()
				, mOpcode
				, username
				, password
				, phone
				, copcode
				, lastupdate
				, vrsn[0]
				, vrsn[1]
				, PhoneInformation.getCertificateSHA1Fingerprint(Receiver.mContext));
		
		mCksNative.setPlatinumAuthserverDomain("auth1.example", "auth2.example");
		
		// Saved addresses are used only when both are nonzero; with nothing saved both default to
		// 0L and zeros are passed, e.g. server1 set and server2 0 also gives (0, 0).
		if (server1 != 0 && server2 != 0) {
			mCksNative.setServerSettings(server1, server2);
		} else {
			mCksNative.setServerSettings(0L,0L);
		}
		CksLogger.printDebug(mCksNative.getState(), "AuthenticationManager:Connect", "Connect");
		// Credentials, domains and server settings are all set before the connection is opened.
		mCksNative.connectAuthServer();
	
	}
	
	public void stop(){
		mCksNative.addAuthResponseListener(null);
	}
	
	@Override
	@Deprecated
	public void onReady() {
		
	}

	@Override
	public void usingNewAuthSettings(
			// SIP SERVER SETTINGS.
			// ********************
			final String strSipIp 			// SIP SERVER IP ADDRESS.
			, final int iSipPort 			// SIP SERVER PORT.
			// VPN SETTING.
			// ************
			, final int iVpnIp 				// VPN SERVER IP ADDRESS.
			, final int iVpnPort 			// VPN SERVER PORT.
			// Balance Server Setting.
			// ***********************
			, final int iBalanceIp 			// BALANCE SERVER IP ADDRESS.
			, final int iBalancePort       // BALANCE SERVER PORT.
			// Misc Settings.
			// **************
			, final boolean bQuickRegistration  // IF TRUE START QUICK REGISTRATION PROCESS.
			, final boolean bUseVpn 			// IF TRUE ALLOWS TO START VPN HANDSHAKE.
			, final boolean bAllowSipIncoming 	// IF FALSE LIB WILL NOT ALLOW SIP INCOMING CALLS.
			, final boolean bUsePhoneNo 		// USE PHONE NO TO START SIP REGISTRATION.
			, final boolean bEnableOpcodeEdit 	// ALLOWS TO EDIT THE OPCODE..
			, final boolean bUseBalanceServer 	// BALANCE SERVER OR BALANCE URL
			// Branding Settings.
			// ******************
			, final String strBrandName			// BRAND NAME...
			, final String strIvr				// IVR NUMBER IF ANY.
			, final String strFooter			// FOOTER TEXT.
			// Message Sever Settings.
			// ******************************
			, final long iUpdateTime	        // LAST AUTHENTICATION TIME
			, final int iMessageSize          // MESSAGE SIZE.
			, final byte[] strMessage       // MESSAGE...
			){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		SharedPreferences.Editor editor = prefs.edit();
				
		// Pairs these settings with the opcode in use; the next start sends it as the cached
		// opcode.
		editor.putInt(DialerSettings.PREF_CACHE_OPCODE, mOpcode);
		editor.putString(DialerSettings.SIP_SERVER_IP, strSipIp);
		editor.putInt(DialerSettings.SIP_SERVER_PORT, iSipPort);
		editor.putInt(DialerSettings.VPN_IP, iVpnIp);
		editor.putInt(DialerSettings.VPN_HANDSHAKE_PORT, iVpnPort);
		editor.putBoolean(DialerSettings.DIALER_USE_BALANCE_SERVER,bUseBalanceServer);
		editor.putInt(DialerSettings.BALANCE_IP, iBalanceIp);
		editor.putInt(DialerSettings.BALANCE_PORT, iBalancePort);
		editor.putBoolean(DialerSettings.DIALER_OPCODE_EDITABLE,bEnableOpcodeEdit);
		editor.putString(DialerSettings.DIALER_NAME, strBrandName);
		editor.putString(DialerSettings.DIALER_IVR, strIvr);
		editor.putString(DialerSettings.DIALER_FOOTER, strFooter);
		// The next start sends this value as lastupdate unless a re-authentication zeroes it.
		editor.putLong(DialerSettings.LAST_AUTHENTICATION_TIME, iUpdateTime);
		// commit writes synchronously, so the values are in place before this callback returns.
		editor.commit();
		
	}

	@Override
	public void UseCachedAuthSettings(String strMessage) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		// Reads the values stored by usingNewAuthSettings; if none were ever saved these are ""
		// and 0.
		String sipip = prefs.getString(DialerSettings.SIP_SERVER_IP, "");
		int sipport = prefs.getInt(DialerSettings.SIP_SERVER_PORT, 0);
		int vpnip = prefs.getInt(DialerSettings.VPN_IP, 0);
		int vpnport = prefs.getInt(DialerSettings.VPN_HANDSHAKE_PORT, 0);
		int balanceip = prefs.getInt(DialerSettings.BALANCE_IP, 0);
		int balanceport = prefs.getInt(DialerSettings.BALANCE_PORT, 0);
		mCksNative.setCachedAttributes(sipip, sipport, vpnip, vpnport, balanceip, balanceport, false, true, false, false);
	}
	
	@Override
	public void saveServerAddress(long lServerAddress1, long lServerAddress2) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		SharedPreferences.Editor editor = prefs.edit();
		// These are the addresses start passes to setServerAddress when both are nonzero.
		editor.putLong(DialerSettings.SERVER_1, lServerAddress1);
		editor.putLong(DialerSettings.SERVER_2, lServerAddress2);
		editor.commit();
		
	}

	@Override
	public void reAuthenticate() {
		createReAuthenticationTask();
	}
	
	@Override
	public void authenticationTimeOut() {
		createReAuthenticationTask();
	}
	
	/**
	 * Creates The Reauthentication Task, which restarts authentication after 2000 milliseconds(2sec).
	 */
	public void createReAuthenticationTask(){
		
		// Interrupting the older task wakes its sleep with InterruptedException, which the catch
		// swallows, so it never calls start.
		if(mReAuthThread!=null){
			mReAuthThread.interrupt();
			mReAuthThread = null;
		}
		
		mReAuthThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					// Set before sleeping, so the start that follows sends zero cached opcode and
					// time.
					mReAuth = true;
					Thread.sleep(2000L);
					start();
				}catch(Exception e){
				}
			}
		});
		
		mReAuthThread.start();
		
	}
	
	public void reconnect(){
		// Same effect as the delayed task, but runs start at once on the caller's thread.
		mReAuth = true;
		start();
	}
	
	/**
	 * Runs the same read-and-connect sequence as start, but without the re-auth reset or the auth
	 * domain call, and with 2 as the first credential argument.
	 */
	final Thread connectionThread = new Thread(new Runnable(){

		@Override
		public void run() {
			Thread.currentThread().setName("ConnectionThread");
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			
			mOpcode = prefs.getInt(DialerSettings.PREF_OPCODE, 0);
			
			int copcode = prefs.getInt(DialerSettings.PREF_CACHE_OPCODE, 0);
			
			String username = prefs.getString(DialerSettings.PREF_USERNAME, "");
			
			String password = prefs.getString(DialerSettings.PREF_PASSWORD, "");
			
			String phone = prefs.getString(DialerSettings.PREF_PHONENO, "");
			
			long lastupdate = prefs.getLong(DialerSettings.LAST_AUTHENTICATION_TIME, 0L);
			long server1 = prefs.getLong(DialerSettings.SERVER_1, 0L);
			long server2 = prefs.getLong(DialerSettings.SERVER_2, 0L);
			
			// Same rule as start: both addresses nonzero or both sent as zero.
			if (server1 != 0 && server2 != 0) {
				mCksNative.setServerSettings(server1, server2);
			} else {
				mCksNative.setServerSettings(0L,0L);
			}
			
			int[] vrsn = PhoneInformation.getVersion(Receiver.mContext);
			
			mCksNative.setCredentials(2,
					"2"
					, Build.VERSION.RELEASE
					, Build.MODEL
					, PhoneInformation.getIMEI()
					, PhoneInformation.getCountryCode()
					, PhoneInformation.getTeleOperatorCode()
					, PhoneInformation.getCellId()
					, mOpcode
					, username
					, password
					, phone
					, copcode
					, lastupdate
					, vrsn[0]
					, vrsn[1]
					,PhoneInformation.getCertificateSHA1Fingerprint(Receiver.mContext));
			
			
			
			CksLogger.printDebug(mCksNative.getState(), "AuthenticationManager:Connect", "Connect");
			
			mCksNative.connectAuthServer();
			
		}
		
		
	});
	

}
