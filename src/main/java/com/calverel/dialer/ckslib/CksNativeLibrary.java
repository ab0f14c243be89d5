/*
 * A lazily created single instance of Ckslibrary that overrides the base class's callbacks and
 * passes each one on to a registered listener. State changes and balances go to the
 * StatusListener. Authentication callbacks go to the AuthResponseListener, balance URLs to the
 * BalanceListener, and RTP packets to the public mRtpReceiver. The last reported state is kept for
 * getState. Each slot holds one listener, so registering again replaces the earlier one, and a
 * callback that arrives while its slot is null is dropped.
 */
package com.calverel.dialer.ckslib;

import com.component.Ckslibrary;
import com.component.CkslibraryEnum;
import com.calverel.dialer.media.RtpStreamReceiver;

/**
 * The app's one engine instance: keeps the listeners and forwards the engine's callbacks to them.
 */
public class CksNativeLibrary extends Ckslibrary {
	private static CksNativeLibrary mInstance = null;

	private StatusListener mStatusListener = null;
	private AuthResponseListener mAuthResponseListener = null;
	private BalanceListener mBalanceListener = null;
	/**
	 * Starts as EAccessPoint until the first UpdateDialerState call replaces it.
	 */
	private CkslibraryEnum mState = CkslibraryEnum.EAccessPoint;

	public RtpStreamReceiver mRtpReceiver = null;

	/**
	 * Synchronized so that two threads asking at the same moment cannot each create an instance.
	 */
	public static synchronized CksNativeLibrary getInstance() {
		if (mInstance == null)
			mInstance = new CksNativeLibrary();
		return mInstance;
	}

	public void addStatusListener(StatusListener listener) {
		mStatusListener = listener;
	}

	public void addAuthResponseListener(AuthResponseListener listener) {
		mAuthResponseListener = listener;
	}

	public void addBalanceListener(BalanceListener listener) {
		mBalanceListener = listener;
	}

	public CkslibraryEnum getState() {
		return mState;
	}

	@Override
	public void UpdateDialerState(int stateCode, String strMsg, int iCallType) {
		// The state is stored before the listener runs, so getState called from inside onState
		// already returns the new value.
		mState = CkslibraryEnum.findById(stateCode);
		if (mStatusListener != null)
			mStatusListener.onState(mState, strMsg);
	}

	@Override
	public void usingNewAuthSettings(String sipServerIp, int sipServerPort,
			int vpnServerIp, int vpnServerPort, int balanceServerIp,
			int balanceServerPort, boolean quickReg, boolean vpnServer,
			boolean allowSipIncoming, boolean usePhoneno,
			boolean enableOpCodeEdit, boolean useBalanceServer,
			String dialerName, String ivrNumber, String footerMsg,
			long lastAuthenticationTime, int messageSize, byte[] _message) {
		if (mAuthResponseListener != null)
			mAuthResponseListener.usingNewAuthSettings(sipServerIp, sipServerPort,
					vpnServerIp, vpnServerPort, balanceServerIp, balanceServerPort,
					quickReg, vpnServer, allowSipIncoming, usePhoneno,
					enableOpCodeEdit, useBalanceServer, dialerName, ivrNumber,
					footerMsg, lastAuthenticationTime, messageSize, _message);
	}

	@Override
	public void UseCashedAuthSettings(String message) {
		if (mAuthResponseListener != null)
			mAuthResponseListener.UseCachedAuthSettings(message);
	}

	@Override
	public void StoreServerAddress(long lServerAddress1, long lServerAddress2) {
		if (mAuthResponseListener != null)
			mAuthResponseListener.saveServerAddress(lServerAddress1, lServerAddress2);
	}

	@Override
	public void ReAuthenticate() {
		if (mAuthResponseListener != null)
			mAuthResponseListener.reAuthenticate();
	}

	@Override
	public void AuthenticationTimeout() {
		if (mAuthResponseListener != null)
			mAuthResponseListener.authenticationTimeOut();
	}

	@Override
	public void receivedBalance(String balance) {
		// A balance comes in as a pseudo-state on the status listener, not on the balance
		// listener, so a StatusListener must handle JBalanceReceived.
		if (mStatusListener != null)
			mStatusListener.onState(CkslibraryEnum.JBalanceReceived, balance);
	}

	@Override
	public void receivedBalanceURL(String url) {
		if (mBalanceListener != null)
			mBalanceListener.onBalanceUrlResponse(url);
	}

	@Override
	public void receivedRtp(byte[] rtpByte, int rtpLen) {
		// The field is public and can be set or cleared at any time, so it is read once into a
		// local to keep the null check and the call on the same object.
		RtpStreamReceiver receiver = mRtpReceiver;
		if (receiver != null)
			receiver.onRtp(rtpByte, rtpLen);
	}
}
