package com.component;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/*
 * Stand-in for the native engine (the libraries "cryptox" and "freelibrary") and for the
 * authentication, SIP and balance servers it talks to, none of which can be had here.
 * A Robolectric shadow of Ckslibrary for running the app under Robolectric (test classpath only):
 * the native methods the app calls answer through the wrapper's own callbacks on the real object,
 * from the engine's own thread, each server answer after a short round trip, as the engine would. Accounts come from accounts.txt:
 * opcode;username;password;brand;ivr;footer;balance;way (way = server | url).
 */
@Implements(value = Ckslibrary.class, isInAndroidSdk = false)
public class ShadowCkslibrary {
	/** 127.0.0.1 as the engine stores server addresses. */
	static final long SERVER_ADDRESS = 0x7F000001L;

	/** How long a server takes to answer. */
	static final long ROUND_TRIP_MS = 1000;

	private static ShadowCkslibrary sEngine;
	private static final ExecutorService sEngineThread = Executors.newSingleThreadExecutor();
	private static final StringBuffer sDtmf = new StringBuffer();
	private static volatile boolean sHold;
	private static volatile boolean sMute;

	@RealObject
	private Ckslibrary realObject;

	private int opcode;
	private String username;
	private String password;
	private int cachedOpcode;
	private long lastUpdate;
	private volatile String[] account;

	@Implementation
	protected void init() {
		sEngine = this;
	}

	@Implementation
	protected void setCredentials(int dialerId, String platform,
			String osVersion, String model, String imei, String countryCode,
			String operatorCode, String cellId, int opcode, String username,
			String password, String phone, int cachedOpcode, long lastUpdate,
			int versionMajor, int versionMinor, String certificate) {
		this.opcode = opcode;
		this.username = username;
		this.password = password;
		this.cachedOpcode = cachedOpcode;
		this.lastUpdate = lastUpdate;
	}

	@Implementation
	protected void connectAuthServer() {
		answer(ROUND_TRIP_MS, CkslibraryEnum.EAuthenticating, "");
		sEngineThread.execute(new Runnable() {
			public void run() {
				pause();
				realObject.ReadyToAuthenticate();
			}
		});
	}

	@Implementation
	protected void doAuthentication() {
		String[] found = findAccount(username);
		if (found == null || !found[0].equals(String.valueOf(opcode)) || !found[2].equals(password)) {
			account = null;
			answer(ROUND_TRIP_MS, CkslibraryEnum.EAuthenticationError, "Invalid username or password");
			return;
		}
		account = found;
		// The time of the account's settings (its line number in accounts.txt), handed out as iUpdateTime:
		// the same time again means the app's cached settings still hold.
		long updateTime = Long.parseLong(found[8]);
		if (cachedOpcode == opcode && lastUpdate == updateTime) {
			realObject.UseCashedAuthSettings("Settings unchanged");
		} else {
			realObject.usingNewAuthSettings("127.0.0.1", 5060, 0, 0, 0, 0,
					false, false, true, false, true, found[7].equals("server"),
					found[3], found[4], found[5], updateTime, 0, new byte[0]);
		}
		realObject.StoreServerAddress(SERVER_ADDRESS, SERVER_ADDRESS);
		answer(0, CkslibraryEnum.ERegistering, "");
		answer(ROUND_TRIP_MS, CkslibraryEnum.ERegistered, "");
	}

	@Implementation
	protected void ConnectionLost() {
		answer(0, CkslibraryEnum.EUnregistered, "");
	}

	@Implementation
	protected void onExit() {
		username = null;
		password = null;
		account = null;
	}

	@Implementation
	protected void CallToNumber(String phoneNumber) {
		answer(0, CkslibraryEnum.ECalling, phoneNumber);
		answer(ROUND_TRIP_MS, CkslibraryEnum.ERinging, "");
		answer(ROUND_TRIP_MS, CkslibraryEnum.ECallEstablished, "");
	}

	@Implementation
	protected void CancelCall() {
		answer(0, CkslibraryEnum.ERegistered, "");
	}

	@Implementation
	protected void AcceptCall() {
		answer(0, CkslibraryEnum.ECallEstablished, "");
	}

	/** The far end echoes every packet. */
	@Implementation
	protected void SendRtp(byte[] rtppacket) {
		realObject.receivedRtp(rtppacket, rtppacket.length);
	}

	@Implementation
	protected void SendDtmfSipInfo(int dtmfdigits) {
		sDtmf.append((char) dtmfdigits);
	}

	@Implementation
	protected void SendDtmf(int dtmfdigits) {
		sDtmf.append((char) dtmfdigits);
	}

	@Implementation
	protected void SetHold(boolean bHold) {
		sHold = bHold;
	}

	@Implementation
	protected void SetMute(boolean bMute) {
		sMute = bMute;
	}

	@Implementation
	protected void ConnectBalanceServer() {
		String[] found = account;
		if (found != null)
			realObject.receivedBalance(found[6]);
	}

	@Implementation
	protected void RequestBalanceUrl() {
		if (account != null)
			realObject.receivedBalanceURL("http://127.0.0.1:" + BalancePage.port() + "/balance/<pin>");
	}

	// Test hooks

	/** A call comes in from the given number. */
	public static void incomingCall(String number) {
		sEngine.answer(0, CkslibraryEnum.ECallReceiving, number);
	}

	/** The engine reports a state from its own thread, after waiting the given time. */
	private void answer(final long delayMs, final CkslibraryEnum state, final String msg) {
		sEngineThread.execute(new Runnable() {
			public void run() {
				if (delayMs > 0)
					pause();
				realObject.UpdateDialerState(state.getStatus(), msg, 0);
			}
		});
	}

	private static void pause() {
		try {
			Thread.sleep(ROUND_TRIP_MS);
		} catch (InterruptedException e) {
		}
	}

	/** The DTMF digits sent so far. */
	public static String dtmfSent() {
		return sDtmf.toString();
	}

	public static boolean hold() {
		return sHold;
	}

	public static boolean mute() {
		return sMute;
	}

	/** Forgets the digits, the flags and the live engine's session. */
	public static void reset() throws Exception {
		sEngineThread.submit(new Runnable() {
			public void run() {
			}
		}).get(10, TimeUnit.SECONDS);
		sDtmf.setLength(0);
		sHold = false;
		sMute = false;
		if (sEngine != null)
			sEngine.onExit();
	}

	/** The account line with this username, split into its 8 fields and its line number, or null. */
	static String[] findAccount(String username) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ShadowCkslibrary.class.getResourceAsStream("/accounts.txt"), "UTF-8"));
			String line;
			int number = 0;
			while ((line = reader.readLine()) != null) {
				number++;
				String[] fields = (line + ";" + number).split(";", -1);
				if (fields.length == 9 && fields[1].equals(username)) {
					reader.close();
					return fields;
				}
			}
			reader.close();
		} catch (Exception e) {
			throw new RuntimeException("accounts.txt", e);
		}
		return null;
	}
}
