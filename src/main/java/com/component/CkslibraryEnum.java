/*
 * Maps the dialer's numeric state codes to named states, and those states to the status text used
 * for the service notification.
 */
package com.component;

public enum CkslibraryEnum {

	EAccessPoint(0), EAuthenticating(1), EAuthenticationError(2), ERegistering(
			3), ERegistered(4), EUnregistered(5), ECalling(6), ERinging(7), ECallReceiving(
			8), ECallEstablished(9), EPaused(10), EStateInvalid(11), EReconnecting(
			12), EConnectionError(13), JBalanceReceived(14), JContact(15);

	private int status;

	private CkslibraryEnum(int status) {
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Linear scan over the 16 constants; any code outside 0 to 15 returns EStateInvalid, never
	 * null.
	 */
	public static CkslibraryEnum findById(int id) {
		for (CkslibraryEnum e : values()) {
			if (e.getStatus() == id)
				return e;
		}
		return EStateInvalid;
	}

	public static String getStatusMessage(int status) {
		String statusMsg = "";
		// States without a case return "", for example 10 (EPaused) or 99 (EStateInvalid), and
		// FreeDialerService then posts nothing. EConnectionError (13) shares the "Unregistered"
		// text with EUnregistered (5).
		switch (CkslibraryEnum.findById(status)) {
		case EAccessPoint:
			break;
		case EAuthenticating:
			statusMsg = "Getting Ready...";
			break;
		case EAuthenticationError:
			statusMsg = "Authentication Error";
			break;
		case ERegistering:
			statusMsg = "Registering...";
			break;
		case ERegistered:
			statusMsg = "Registered";
			break;
		case EUnregistered:
			statusMsg = "Unregistered";
			break;
		case ECalling:
			statusMsg = "Calling...";
			break;
		case ERinging:
			statusMsg = "Ringing...";
			break;
		case ECallReceiving:
			statusMsg = "Incomming Call...";
			break;
		case ECallEstablished:
			statusMsg = "Connected";
			break;
		case EConnectionError:
			statusMsg = "Unregistered";
			break;
		default:
			break;
		}
		return statusMsg;
	}
}
