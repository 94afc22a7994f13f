package com.prirara.zeo.net;

/**
 * Whether the native socket layer (OSNetworkSystem) loaded; MediaStreamHandler sets it.
 */
public class NativeWrapperSocket {
	public static boolean loaded = false;
}
