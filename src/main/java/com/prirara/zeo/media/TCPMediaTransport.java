/*
 * Opens a TCP stream to the remote address through a native descriptor, with a connect timeout and
 * a type-of-service option, then runs as a thread. The thread reads up to 200 bytes at a time and
 * passes each chunk to listener.decodeMedia. send writes on the same descriptor from the caller's
 * thread. If connecting fails, close is called and isSocketAvailable stays false, so send writes
 * nothing. The read loop ends at end of stream, on an exception, or after close.
 */
package com.prirara.zeo.media;

import com.prirara.zeo.media.logger.Logger;
import com.prirara.zeo.media.logger.LoggerFactory;
import com.prirara.zeo.net.impl.OSNetworkSystem;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class TCPMediaTransport extends Thread {
	
	static Logger log = LoggerFactory.getLogger(TCPMediaTransport.class);
	
	Socket sock;
	volatile boolean isRunning = true;
	String remoteIP;
	int port;
	ReceivedMediaListener listener;
	final int TOS_TYPE = 3;
	final int TOS_VALUE = 0xb8;
	private OSNetworkSystem netImpl = OSNetworkSystem.getOSNetworkSystem();
	FileDescriptor fd = new FileDescriptor();
	InputStream input = null;
	OutputStream out = null;
	boolean isSocketAvailable = false ;

	public TCPMediaTransport(String ip, int port, ReceivedMediaListener listener) {
		this.remoteIP = ip;
		this.port = port;
		this.listener = listener;
		try {
			InetAddress serverAddress = InetAddress.getByName(ip);
			
			// Both streams wrap the fd object that is then passed to createSocket and connect, so
			// reads and writes go through that descriptor.
			input = new FileInputStream(fd);
			out = new FileOutputStream(fd);
			netImpl.createSocket(fd, true);
			netImpl.connectStreamWithTimeoutSocket(fd, port, 15000, TOS_VALUE, serverAddress);
			netImpl.setSocketOption(fd, TOS_TYPE, TOS_VALUE);
			// Set only after connect and the socket option succeed, and the thread starts only
			// then.
			isSocketAvailable=true ;
			start();
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
	}

	public void close() {
		try {
			if (sock != null) {
				sock.close();
			}
			// Closing a stream closes the descriptor that both streams wrap.
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		isRunning = false;
	}

	/**
	 * Builds a separate socket with Nagle's algorithm disabled. It is returned, not stored in
	 * sock.
	 */
	public Socket getSocket() throws IOException {
		Socket socket = new Socket(remoteIP, port);
		socket.setTcpNoDelay(true);
		return socket;
	}

	@Override
	public void run() {
		byte[] buf;
		isRunning = true;
		BufferedInputStream bis;
		bis = new BufferedInputStream(input);
		while (isRunning) {
			try {
				// A fresh buffer for each read, so a chunk handed to the listener is not
				// overwritten by the next read.
				buf = new byte[200];
				int read = bis.read(buf, 0, 200);
				// read returns -1 at end of stream, which ends the loop; only positive counts are
				// passed on.
				if (read > 0) {
					listener.decodeMedia(buf, read);
				} else if (read < 0) {
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		// Runs however the loop ended, which closes the input stream and clears isRunning.
		close();
	}

	/**
	 * Writes and flushes length bytes. An IOException is caught and ignored, so the caller gets no
	 * sign that a send failed.
	 */
	public void send(final byte[] data, final int length) {
				try {
					if(isSocketAvailable ){
					out.write(data, 0, length);
					out.flush();
					}

				} catch (IOException e) {
				}
	}

}
