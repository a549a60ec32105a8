/*
 * Exposes UDP datagrams received on a local port as an InputStream. The constructor starts a
 * thread that blocks on receive, records the sender's host, and appends each payload byte to a
 * concurrent queue; the read methods take bytes from the front of that queue. The thread loops
 * until close or dispose sets disposed, then clears the queue and nulls the socket and queue,
 * after which available reports 0 and read returns -1.
 */
package com.bd.rowa;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WwksDatagramInputStream extends InputStream implements Runnable {

  	private DatagramSocket datagramSocket;

	private Queue<Byte> queue = new ConcurrentLinkedQueue<Byte>();    
	
    private Thread thread;

  
    /**
     * volatile so the receiver thread and reading threads see a close made on another thread.
     */
    private volatile boolean disposed = false;

    private int port;
    
    private String remoteAddress = null;
	
    public WwksDatagramInputStream(int port) throws SocketException {
		this.datagramSocket = new DatagramSocket(port);
		this.port = port;
		this.thread = new Thread(this, "WwksDatagramInputStream-" + this.port);
    	this.thread.start();
    }

    
    private synchronized void _push(byte b) {
		this.queue.offer(new Byte(b));
    }

	public void run() {
		DatagramPacket datagramPacket;
		// One 1024-byte buffer is reused for every packet; only getLength bytes are copied out,
		// and a longer payload is truncated by the socket.
		byte buffer[] = new byte[1024];
		do {
			try {
				datagramPacket = new DatagramPacket(buffer, buffer.length);
				this.datagramSocket.receive(datagramPacket);
				// Strips a leading "/" and everything from the first ":" of the sender's socket
				// address string, keeping just the host part.
				this.remoteAddress = datagramPacket.getSocketAddress().toString();
				if(this.remoteAddress.startsWith("/")) {
					this.remoteAddress = this.remoteAddress.substring(1);
				}
				this.remoteAddress = this.remoteAddress.split("\\:")[0];
				System.err.println("this.remoteAddress = " + datagramPacket.getSocketAddress().toString() + " --> " + this.remoteAddress);
				byte[] data = datagramPacket.getData();
				int len = datagramPacket.getLength();
				for(int i = 0 ; i < len ; i++) {
			    	_push(data[i]);
			    }
			} catch(Exception e) {
		   		e.printStackTrace();
	        }
		} while(!this.disposed);
		try{
			this.queue.clear();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			this.datagramSocket.disconnect();	
		}catch(Exception e){
			e.printStackTrace();
		}
		this.datagramSocket = null;
		this.queue = null;
    }
    
	public synchronized int available() throws IOException {
		Queue<Byte> queue = this.queue;
		return queue == null ? 0 : queue.size();
	}

	public synchronized void close() throws IOException {
		try {
			this.queue.clear();
			this.disposed = true;
			this.datagramSocket.close();
			this.datagramSocket = null;
		} catch (Exception e) {
			throw new IOException(e.getClass().getName() + " : " + e.getMessage());
		}
	}

	public boolean markSupported() {
		return false;
	}

	private synchronized Byte _read() {
		Queue<Byte> queue = this.queue;
		return queue == null ? null : queue.poll();
	}

	/**
	 * Waits for the next byte, or returns -1 once the stream is closed.
	 */
	public int read() throws IOException {
		Byte b;
		while ((b = _read()) == null) {
			if (this.disposed) {
				return -1;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// Masks to 0..255 so a byte of value -1 is not taken as end of stream.
		return b.intValue() & 0xff;
	}

	/**
	 * Does not wait: it copies at most len bytes already queued and returns 0 when none are, so
	 * callers must loop or use read().
	 */
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		try {
			int destOff = off;
			while (available() > 0 && len > 0) {
				len--;
				b[destOff++] = this.queue.poll().byteValue();
			} 
			return destOff - off;			
		} catch (Exception e) {
			throw new IOException(e.getClass().getName() + " : " + e.getMessage());
		}
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public void reset() throws IOException {

	}

	public long skip(long n) throws IOException {
		throw new IOException("not implemented");
	}    
	

    
    public void dispose(){
    	this.disposed = true;
		this.datagramSocket.close();
		this.datagramSocket = null;
    }


	public String getRemoteAddress() {
		return this.remoteAddress;
	}
}
