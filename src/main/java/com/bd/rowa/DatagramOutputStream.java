/*
 * Sends each write call's bytes as one UDP datagram to a host and port fixed at construction.
 * Every write opens a new socket, sends, and closes it in a finally block, so nothing is buffered
 * between calls and close has nothing to release.
 */
package com.bd.rowa;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DatagramOutputStream extends OutputStream {

	private InetAddress address;
	private int port;

	public DatagramOutputStream(String adresse, int port) throws SocketException, UnknownHostException {
		address = InetAddress.getByName(adresse);
		this.port = port;
	}

	public void write(int b) throws IOException {
		DatagramSocket gramPipe = new DatagramSocket();
		byte[] abyte = new byte[1];
		abyte[0] = (byte) b;
		DatagramPacket gramme = new DatagramPacket(abyte, 1, address, port);
		try {
			gramPipe.send(gramme);
		} finally {
			gramPipe.close();
		}
	}

	/**
	 * Copies only the len bytes starting at off, so off 4 and len 3 sends b[4..6] as a 3-byte
	 * datagram.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		byte[] abyte = new byte[len];
		for (int i = 0; i < len; i++) {
			abyte[i] = b[i + off];
		}
		DatagramSocket gramPipe = new DatagramSocket();
		DatagramPacket gramme = new DatagramPacket(abyte, len, address, port);
		try {
			gramPipe.send(gramme);
		} finally {
			gramPipe.close();
		}

	}

	public void write(byte[] b) throws IOException {
		DatagramSocket gramPipe = new DatagramSocket();
		DatagramPacket gramme = new DatagramPacket(b, b.length, address, port);
		try {
			gramPipe.send(gramme);
		} finally {
			gramPipe.close();
		}
	}

	public void close() {
	}
	
	
}
