/*
 * Wraps a byte buffer with a length that starts at the buffer's full size and can be set lower
 * with setLength.
 */
package com.calverel.dialer.media;

public class Packet {
	byte[] rtp;
	int length;

	public Packet(byte[] buffer) {
		rtp = buffer;
		length = buffer.length;
	}

	public byte[] getRtp() {
		return rtp;
	}

	public void setLength(int len) {
		length = len;
	}
}
