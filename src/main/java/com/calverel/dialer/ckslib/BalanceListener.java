/*
 * Callbacks for a balance URL request, which ends either with the URL or with a timeout.
 */
package com.calverel.dialer.ckslib;

public interface BalanceListener {
	public void onBalanceUrlResponse(String url);

	public void onBalanceURLRequestTimeout();
}
