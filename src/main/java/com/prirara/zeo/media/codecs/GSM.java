package com.prirara.zeo.media.codecs;

/**
 * This is the codec abstraction layer for the GSM Codec, backed by native
 * methods.
 * 
 * @see Codecs
 */
class GSM extends CodecBase implements Codec {

	GSM() {
		CODEC_NAME = "GSM";
		CODEC_USER_NAME = "GSM";
		CODEC_DESCRIPTION = "13kbit";
		// 3 is the static RTP payload type assigned to GSM.
		CODEC_NUMBER = 3;
		CODEC_DEFAULT_SETTING = "always";

		// Apply the parameters set above.
		super.update();
	}

	@Override
	public void init() {
		// load() does nothing here, so whether open() runs depends only on what isLoaded()
		// reports.
		load();
		if (isLoaded()) {
			// open only if library was loaded
			open();
		}
	}

	/* No library is loaded here. */
	@Override
	void load() {
	}

	/**
	 * @see Codec#encode(short[], int, byte[], int)
	 */
	@Override
	public native int encode(short lin[], int offset, byte encoded[], int size);

	/**
	 * @see Codec#decode(byte[], short[], int)
	 */
	@Override
	public native int decode(byte encoded[], short lin[], int size);

	/**
	 * @see Codec#close()
	 */
	@Override
	public native void close();

	/**
	 * Called from init() only when isLoaded() is true.
	 */
	public native int open();

}
