/*
 * Stand-in for Harmony's native socket layer. Its members are native and, as for GSM's
 * natives, no library is shipped for them; MediaStreamHandler's loader expects that and carries
 * on without it.
 */
package com.prirara.zeo.net.impl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;

public final class OSNetworkSystem {

	private static final OSNetworkSystem instance = new OSNetworkSystem();

	public static OSNetworkSystem getOSNetworkSystem() {
		return instance;
	}

	public native void oneTimeInitialization(boolean jcl_supports_ipv6);

	public native void createSocket(FileDescriptor fd, boolean preferIPv4Stack) throws IOException;

	public native void connectStreamWithTimeoutSocket(FileDescriptor fd, int port, int timeout, int trafficClass,
			InetAddress inetAddress) throws IOException;

	public native void setSocketOption(FileDescriptor fd, int option, Object value) throws IOException;
}
