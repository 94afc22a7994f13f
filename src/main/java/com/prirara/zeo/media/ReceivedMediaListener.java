/*
 * Callback that receives each incoming media packet and its length in bytes.
 */
package com.prirara.zeo.media;

public interface ReceivedMediaListener {

	public void decodeMedia(byte[] rcvBuffer, int len);
}
