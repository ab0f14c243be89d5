/*
 * Each method stands for one outcome of authentication: a full set of new settings, a fallback to
 * cached settings, two server addresses to keep, a request to authenticate again, or a timeout.
 * onReady is deprecated.
 */
package com.calverel.dialer.ckslib;

/**
 * Answers of the authentication server, forwarded by CksNativeLibrary.
 */
public interface AuthResponseListener {
	@Deprecated
	public void onReady();

	public void usingNewAuthSettings(String strSipIp, int iSipPort,
			int iVpnIp, int iVpnPort, int iBalanceIp, int iBalancePort,
			boolean bQuickRegistration, boolean bUseVpn,
			boolean bAllowSipIncoming, boolean bUsePhoneNo,
			boolean bEnableOpcodeEdit, boolean bUseBalanceServer,
			String strBrandName, String strIvr, String strFooter,
			long iUpdateTime, int iMessageSize, byte[] strMessage);

	public void UseCachedAuthSettings(String strMessage);

	public void saveServerAddress(long lServerAddress1, long lServerAddress2);

	public void reAuthenticate();

	public void authenticationTimeOut();
}
