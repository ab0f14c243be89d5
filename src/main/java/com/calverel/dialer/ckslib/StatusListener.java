package com.calverel.dialer.ckslib;

import com.component.CkslibraryEnum;

public interface StatusListener {
	/**
	 * Called when the engine reports a new state, or a balance (JBalanceReceived).
	 */
	public void onState(CkslibraryEnum state, String strInfo);
}
