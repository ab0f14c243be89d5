/*
 * Binds Java to two native libraries. It loads them, declares the native entry points the app
 * calls, and provides methods the native side calls back. Construction loads both libraries and
 * runs native init, and the optional Handler is kept in a static field shared by all instances.
 * ReadyToAuthenticate answers straight back into native code with doAuthentication.
 */
package com.component;

import android.os.Handler;
import android.util.Log;

/*
 * Java wrapper for the native libraries "cryptox" and "freelibrary"
 */

public class Ckslibrary {
	public boolean loaded;
	/**
	 * Static, so a later Ckslibrary(Handler) call replaces the handler for every instance, and the
	 * no-argument constructor keeps whatever was stored before.
	 */
	static Handler h;

	/*
	 * Constructor , first load native C Shared Library.
	 */
	public Ckslibrary() {
		loadLibrary();
	}

	public Ckslibrary(Handler handler) {

		// h is assigned after loading, so an Error thrown while loading leaves it unchanged.
		loadLibrary();
		h = handler;
	}

	public void loadLibrary() {
		try {
			// cryptox loads first, and init() runs only after both loads return. The catch takes
			// Exception, so an UnsatisfiedLinkError from a missing library is an Error and passes
			// to the constructor's caller.
			System.loadLibrary("cryptox");
			System.loadLibrary("freelibrary");
			// Set before init, so it stays true even if init throws an Exception.
			loaded = true;
			init();
		} catch (Exception ex) {

		}
	}

	// JNI Native Functions
	public native void SetLocalSocketPort(int localSocketPort);

	/**
	 * Native methods bind to library symbols by class, method name and parameter types, so
	 * renaming, moving or retyping any of them breaks the link on first call.
	 */
	public native void setCredentials(int dialerId, String platform,
			String osVersion, String model, String imei, String countryCode,
			String operatorCode, String cellId, int opcode, String username,
			String password, String phone, int cachedOpcode, long lastUpdate,
			int versionMajor, int versionMinor, String certificate);

	/**
	 * These first six parameters match the first six of the usingNewAuthSettings callback in order
	 * and type, with the later server addresses as ints.
	 */
	public native void setCachedAttributes(String sipServerIp, int sipServerPort,
			int vpnServerIp, int vpnServerPort, int balanceServerIp,
			int balanceServerPort, boolean bEnableOpcodeEdit,
			boolean bUseBalanceServer, boolean isPlatinumDialer,
			boolean EnableSipIncoming);

	public native void doAuthentication();

	public native void SetPingIntervalTime(int pingIntervalTime);

	public native void init();

	public native void SendDtmfSipInfo(int dtmfdigits);

	public native void SendDtmf(int dtmfdigits);

	public native void SendRtp(byte[] rtppacket);

	public native void CallToNumber(String phoneNumber);

	public native void CancelCall();

	public native void AcceptCall();

	public native void SetMute(boolean bMute);

	public native void SetHold(boolean bHold);

	public native void ConnectionLost();

	public native void ConnectionStablished();

	public native void onExit();

	public native void connectVpn();

	public native void connectAuthServer();

	public native void RequestBalance();

	public native void ConnectBalanceServer();

	public native void balanceURLRequestTimeout();

	public native void setServerSettings(long lServer1, long lServer2);

	public native void RequestBalanceUrl();

	public native void setPlatinumOpcode(int PlatinumOpcode);

	public native void setPlatinumAuthserverDomain(String strAuthServer,
			String strAuthServerPath);

	public native void setCustomAuth(String custom_auth, boolean bUse_custom);

	public native void sendAuthCSUM(int msg_type, int msg_subtype,
			String csum_standby);

	public native void SendBusy();

	public native void useCustomAuth(boolean bUse_custom);

	// Callbacks from the native library

	public void ReadyToAuthenticate() {
		// Native code finds these callbacks by their exact names and signatures, so they must keep
		// them.
		System.out.println("Ready to Authenticate");
		// Calls straight back into the native side, so authentication starts inside the call that
		// signalled readiness.
		doAuthentication();
	}

	public void ReAuthenticate() {
	}

	public void AuthenticationTimeout() {

	}

	public void usingNewAuthSettings(String sipServerIp, int sipServerPort,
			int vpnServerIp, int vpnServerPort, int balanceServerIp,
			int balanceServerPort, boolean quickReg, boolean vpnServer,
			boolean allowSipIncoming, boolean usePhoneno,
			boolean enableOpCodeEdit, boolean useBalanceServer,
			String dialerName, String ivrNumber, String footerMsg,
			long lastAuthenticationTime, int messageSize, byte[] _message) {
		// Logs only the SIP server, port, dialer name and footer; the other arguments are not read
		// here.
		Log.d("Native", "GOT Values FROM JNI " + sipServerIp + ":" + sipServerPort + " " + dialerName + " " + footerMsg);

	}

	public void UseCashedAuthSettings(String message) {
		System.out.println("Use cache");
	}


	public void receivedRtp(byte[] rtpByte, int rtpLen) {

	}

	public void IncommingCallFrom(String name) {

	}

	public void UpdateDialerState(int stateCode, String strMsg, int iCallType) {

	}

	public void UpdateInfo(String info, int len) {

	}

	public void StoreServerAddress(long lServerAddress1, long lServerAddress2) {
		// Takes the same two longs that setServerSettings passes to native code.
		Log.d("FROM NATIVE", "STORE SERVERADD -- " + lServerAddress1 + " -- " + lServerAddress2);
	}

	public void receivedBalance(String balance) {

	}


	public void receivedBalanceURL(String url) {

	}
}
