/*
 * Plain holder for one call-log row. DBAdapter stores every field except base in a matching column
 * and rebuilds objects from those columns. base lives only in memory, for the in-call timer.
 */
package com.calverel.dialer.db;

public class CallInformation {
	private String name;
	private String phoneNo;
	/**
	 * DBAdapter lists calls by this value, largest first.
	 */
	private long time;
	private long duration;
	private long callaccepttime;
	// 1 received, 2 dialed, 3 missed
	private int state;
	// Chronometer base (SystemClock.elapsedRealtime) of the established call
	public long base;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getCallaccepttime() {
		return callaccepttime;
	}

	public void setCallaccepttime(long callaccepttime) {
		this.callaccepttime = callaccepttime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
