package com.prirara.zeo.media;

public interface ReceivedMediaListner {

	/**
	 * Called once per received packet; only the first len bytes of rcvBuffer count.
	 */
	public void decodeMedia(byte[] rcvBuffer, int len);
}
