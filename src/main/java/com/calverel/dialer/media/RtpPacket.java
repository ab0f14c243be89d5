/*
 * Writes RTP header fields in network byte order into a caller's buffer, which the Recorder reuses
 * for every frame.
 */
package com.calverel.dialer.media;

/**
 * RTP packet: 12-byte header (version 2, no CSRC) followed by the payload
 */
public class RtpPacket {
	public byte[] packet;
	public int packet_len;

	public RtpPacket(byte[] buffer, int packet_length) {
		packet = buffer;
		packet_len = packet_length;
		packet[0] = (byte) 0x80;
	}

	public void setPayloadType(int pt) {
		// Keeps the marker bit of byte 1 and replaces the low seven bits, so pt is taken modulo
		// 128.
		packet[1] = (byte) ((packet[1] & 0x80) | (pt & 0x7F));
	}

	public void setSequenceNumber(int seq) {
		packet[2] = (byte) (seq >> 8);
		packet[3] = (byte) seq;
	}

	public void setTimestamp(long timestamp) {
		packet[4] = (byte) (timestamp >> 24);
		packet[5] = (byte) (timestamp >> 16);
		packet[6] = (byte) (timestamp >> 8);
		packet[7] = (byte) timestamp;
	}
}
