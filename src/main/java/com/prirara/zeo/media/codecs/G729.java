package com.prirara.zeo.media.codecs;

public class G729 extends CodecBase implements Codec {

	G729() {
		CODEC_NAME = "G729";
		CODEC_USER_NAME = "G729";
		CODEC_DESCRIPTION = "8kbit";
		// 18 is the static RTP payload type assigned to G.729.
		CODEC_NUMBER = 18;
		CODEC_DEFAULT_SETTING = "never";

		// Apply the parameters set above.
		super.update();
	}

	@Override
	public void init() {
	}

	/**
	 * @see Codec#encode(short[], int, byte[], int)
	 */
	@Override
	public int encode(short[] lin, int offset, byte[] encoded, int size) {
		return 0;
	}

	/**
	 * @see Codec#decode(byte[], short[], int)
	 */
	@Override
	public int decode(byte[] src, short[] dst, int size) {
		return 0;
	}

	/**
	 * @see Codec#close()
	 */
	@Override
	public void close() {

	}

}
