package com.prirara.zeo.media.codecs;

/**
 * An audio codec that the media layer can offer in SDP and use for a call.
 */
public interface Codec {

	void init();

	int encode(short[] lin, int offset, byte[] encoded, int size);

	int decode(byte[] encoded, short[] lin, int size);

	void close();

	/** The static RTP payload type. */
	int number();

	/** The encoding name used in the SDP rtpmap. */
	String userName();

	int samp_rate();
}
