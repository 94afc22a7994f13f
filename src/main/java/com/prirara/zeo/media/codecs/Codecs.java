package com.prirara.zeo.media.codecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.zoolu.a.i;

/**
 * The codecs this client knows, by RTP payload type, and the choice of one from an SDP.
 */
public class Codecs {

	private static final List<CodecBase> codecs = new ArrayList<CodecBase>();

	static {
		codecs.add(new GSM());
		codecs.add(new G729());
	}

	/** A codec with the payload number it was negotiated under. */
	public static class Map {
		public int number;
		public Codec codec;

		Map(int number, Codec codec) {
			this.number = number;
			this.codec = codec;
		}
	}

	/** The payload numbers to offer, in order of preference. */
	public static int[] getCodecs() {
		List<Integer> offered = new ArrayList<Integer>();
		for (CodecBase codec : codecs) {
			if (codec.isEnabled()) {
				offered.add(codec.number());
			}
		}
		int[] numbers = new int[offered.size()];
		for (int n = 0; n < numbers.length; n++) {
			numbers[n] = offered.get(n);
		}
		return numbers;
	}

	public static Codec get(int number) {
		for (CodecBase codec : codecs) {
			if (codec.number() == number) {
				return codec;
			}
		}
		return null;
	}

	/** The first format of the SDP's audio line that is offered here, or null. */
	public static Map getCodec(i sdp) {
		Vector<String> formats = sdp.a("audio").a.c();
		for (String format : formats) {
			for (int number : getCodecs()) {
				if (format.equals(String.valueOf(number))) {
					return new Map(number, get(number));
				}
			}
		}
		return null;
	}
}
