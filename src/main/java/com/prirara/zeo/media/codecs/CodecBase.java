package com.prirara.zeo.media.codecs;

/**
 * What every codec shares: the parameters a codec sets in its constructor and applies with
 * update().
 */
abstract class CodecBase implements Codec {

	protected String CODEC_NAME;
	protected String CODEC_USER_NAME;
	protected String CODEC_DESCRIPTION;
	protected int CODEC_NUMBER;
	protected int CODEC_SAMPLE_RATE = 8000;
	/** "always" or "never": whether the codec is offered. */
	protected String CODEC_DEFAULT_SETTING = "never";

	private boolean enabled = false;
	private boolean loaded = false;

	/** Applies the parameters: a codec is offered unless its default setting is "never". */
	void update() {
		enabled = !"never".equals(CODEC_DEFAULT_SETTING);
	}

	boolean isEnabled() {
		return enabled;
	}

	/** Loads the codec's native library, named after the codec. */
	void load() {
		try {
			System.loadLibrary(CODEC_NAME.toLowerCase());
			loaded = true;
		} catch (Throwable e) {
			loaded = false;
		}
	}

	boolean isLoaded() {
		return loaded;
	}

	@Override
	public int number() {
		return CODEC_NUMBER;
	}

	@Override
	public String userName() {
		return CODEC_USER_NAME;
	}

	@Override
	public int samp_rate() {
		return CODEC_SAMPLE_RATE;
	}
}
