/*
 * UDP socket bound to the given local port. The constructor throws SocketException if the port
 * cannot be bound.
 */
package com.calverel.dialer.media;

import java.net.DatagramSocket;
import java.net.SocketException;

public class SipdroidSocket extends DatagramSocket {

	public SipdroidSocket(int port) throws SocketException {
		super(port);
	}
}
