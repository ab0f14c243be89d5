package com.calverel.dialer;

import com.component.CkslibraryEnum;

/**
 * StateManager forwards registration, error and balance states here, but not call-progress states.
 */
public interface StateObserver {
	/**
	 * Will be called when the dialer state changes
	 * and with other dialer information
	 * @param state current dialer state
	 * @param strInfo other dialer information
	 */
	public void onState(CkslibraryEnum state, String strInfo);
}
