/*
 * Sends and receives RTP packets over a SipdroidSocket, using one reused DatagramPacket, with the
 * remote address and port fixed at construction. It counts received packets and logs the total on
 * close.
 */
package com.calverel.dialer.media;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class RtpSocket {
	SipdroidSocket socket;
	InetAddress r_addr;
	int r_port;
	private final int socket_buffer = 1024;
	DatagramPacket datagram;
	int count = 0;

	public RtpSocket(SipdroidSocket datagram_socket) {
		socket = datagram_socket;
		r_addr = null;
		r_port = 0;
		datagram = new DatagramPacket(new byte[1], 1);

	}

	public RtpSocket(SipdroidSocket datagram_socket, InetAddress remote_address, int remote_port) {
		socket = datagram_socket;
		r_addr = remote_address;
		r_port = remote_port;
		datagram = new DatagramPacket(new byte[1], 1);
	}

	public SipdroidSocket getDatagramSocket() {
		return socket;
	}

	/**
	 * Points the datagram at the packet's own array, with the full array length as capacity, so
	 * received bytes land there directly. The actual received size is then copied into the packet.
	 */
	public void receive(Packet rtpp) throws IOException {
		datagram.setData(rtpp.getRtp());
		datagram.setLength(rtpp.getRtp().length);
		socket.receive(datagram);
		rtpp.setLength(datagram.getLength());
		count++;
	}

	/**
	 * Sends packet_len bytes to the address and port set at construction; the one-argument
	 * constructor leaves these as null and 0.
	 */
	public void send(RtpPacket rtpp) throws IOException {
		datagram.setData(rtpp.packet);
		datagram.setLength(rtpp.packet_len);
		datagram.setAddress(r_addr);
		datagram.setPort(r_port);
		socket.send(datagram);
	}

	public void close() {
		socket.close();
		Log.i("RtpSocket", "Total Packet Received : " + count);
		count = 0;
	}
}
