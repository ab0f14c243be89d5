/*
 * Holds the SharedPreferences key names and default values for the dialer's settings, plus two
 * helpers that read the default preference file. Most String fields are key names under which
 * settings are stored, not the settings themselves. The DEFAULT_ fields are fallback values, and
 * the final flags and numbers are fixed configuration. Both helpers take a Context only to reach
 * the default preferences, and neither writes anything.
 */
package com.calverel.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DialerSettings {
	/**
	 * DIALER_VERSION_UPDATE, below, is the key pushUpdateNotification reads to find the last
	 * recorded version.
	 */
	public static final String DIALER_VERSION = "dialerversion";
	public static final String DIALER_VERSION_UPDATE = "lastdialerversionupdate";
	
	/**
	 * Dialer App Settings
	 */
	public static String APP_SETTINGS = "noprofile";
	public static String APP_ON	= "on";
	public static String DIALER_FOOTER 	= "dialerfooter";
	public static final boolean IS_PLATINUM_DIALER = false;
	
	public static String SERVER_1 = "server1";
	public static String SERVER_2 = "server2";
	
	public static String LOCAL_IP = "localip";
	public static String LOCAL_PORT = "localport";
	public static String LOCAL_RTP_PORT = "localrtpport";


	public static String SIP_SERVER_IP = "sipserverip";
	public static String SIP_SERVER_PORT = "sipserverport";
	
	public static String VPN_IP = "vpnip";
	public static String VPN_HANDSHAKE_PORT = "vpnhandshakeport";
	public static String VPN_RTP_PORT = "vpnrtpport";
	
	public static String VPN_RTP_BUNDLE_SIZE = "rtpbundlesize";
	public static String BALANCE_IP = "balanceip";
	public static String BALANCE_PORT = "balanceport";

	public static String PREF_OPCODE = "opcode";
	public static String PREF_CACHE_OPCODE = "cacheopcode";

	public static String PREF_USERNAME = "username";
	public static String PREF_PASSWORD = "password";
	public static String PREF_PHONENO = "phoneno";
	
	public static String LAST_AUTHENTICATION_TIME = "authtime";

	public static String PTIME = "ptime";
	public static String ENCRYPTION_KEY = "encryptkey";	
	public static int DIALER_ID = 15;
	public static String DIALER_NAME = "dialername";
	public static String DIALER_IVR = "dialerivr";
	public static String DIALER_OPCODE_EDITABLE = "dialeropcodeedit";
	public static String DIALER_USE_BALANCE_SERVER = "bUseBalanceServer";
	public static String DIALER_BALANCE_URL = "dialerbalanceurl";

	// OPTIONS & MODES
	public static String PREF_ECHO_CANCEL = "echooption2";
	public static String PREF_AUDIO_MODE = "audiooption";
	public static final int PLATINUM_OPCODE = 800106;
	/**
	 * These DEFAULT_ values are plain fields rather than preference keys; the balance URL default
	 * is null, so a reader of it must handle having no URL.
	 */
	public static boolean DEFAULT_DIALER_OPCODE_EDITABLE = false;
	public static boolean DEFAULT_ECHO_OPTION = false;
	public static boolean DEFAULT_AUDIO_OPTION = true;
	public static boolean DEFAULT_DIALER_USE_BALANCE_SERVER = false;
	public static String DEFAULT_DIALER_BALANCE_URL = null;

	/**
	 * check if the settings have been saved
	 */
	public static boolean isSettingsSaved(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the boolean stored under the key that APP_SETTINGS names; with nothing stored the
		// result is false, so a fresh install counts as unsaved.
		return pref.getBoolean(APP_SETTINGS, false);
	}
	
	/**
	 * check if dialer update needs to notify
	 */
	public static boolean pushUpdateNotification(Context context, String newDialerVersion) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// An absent key gives null, so a first run and a stored empty string both count as a new
		// version.
		String lastDialerVersionUpdated = pref.getString(DIALER_VERSION_UPDATE, null);
		// The comparison ignores case: stored "1.2A" against new "1.2a" returns false, while "1.2"
		// against "1.3" returns true. newDialerVersion is only dereferenced when a non-empty
		// version is stored, because the earlier tests short-circuit.
		if (lastDialerVersionUpdated == null || lastDialerVersionUpdated.isEmpty() ||
				!lastDialerVersionUpdated.equalsIgnoreCase(newDialerVersion.toLowerCase()))
			return true;
		
		return false;
	}
}
