/*
 * Static helpers that gather the app version, the signing certificate fingerprint, and telephony
 * facts such as device id, network country, operator and cell id. The string getters return ""
 * instead of null when a value is missing, and several also turn exceptions into "". The telephony
 * getters read Receiver.mContext, so it must be set. The version and certificate helpers use the
 * Context passed in.
 */
package com.calverel.dialer.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.calverel.dialer.DialerSettings;
import com.calverel.dialer.Receiver;

import java.security.MessageDigest;

/**
 * Facts about the app and the phone that the authentication server is told.
 */
public class PhoneInformation {

	/**
	 * @return {major, minor} of the manifest's versionName
	 */
	public static int[] getVersion(Context context) {
		// Worked cases: "2.5.1" gives {2, 5}. "3" sets the major to 3 before arr[1] throws, giving
		// {3, 0}. "" or a non-numeric part keeps the zeros not yet replaced.
		int[] version = { 0, 0 };
		try {
			String[] arr = getVersionName(context).split("\\.");
			version[0] = Integer.parseInt(arr[0]);
			version[1] = Integer.parseInt(arr[1]);
		} catch (Exception e) {
		}
		return version;
	}

	public static void checkVersionInfo(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the stored version can be read as soon as this returns.
		editor.putString(DialerSettings.DIALER_VERSION, getVersionName(context));
		editor.commit();
	}

	private static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) Receiver.mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getIMEI() {
		try {
			String imei = getTelephonyManager().getDeviceId();
			return imei != null ? imei : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getCountryCode() {
		String country = getTelephonyManager().getNetworkCountryIso();
		return country != null ? country : "";
	}

	public static String getTeleOperatorCode() {
		String operator = getTelephonyManager().getNetworkOperator();
		return operator != null ? operator : "";
	}

	public static String getCellId() {
		try {
			// When the cell location is not GSM, the cast throws and the catch returns "".
			GsmCellLocation location = (GsmCellLocation) getTelephonyManager().getCellLocation();
			return location != null ? String.valueOf(location.getCid()) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return the SHA-1 of the app's signing certificate, in hex; "" if none
	 */
	public static String getCertificateSHA1Fingerprint(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures == null || signatures.length == 0)
				return "";
			// Only the first signature is hashed. Each digest byte becomes two uppercase hex
			// digits, so the 20-byte SHA-1 gives 40 characters.
			byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		return Receiver.isNetworkAvailable(context);
	}
}
