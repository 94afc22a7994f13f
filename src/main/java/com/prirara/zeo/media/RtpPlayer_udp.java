/*
 * Runs two-way audio over a native RTP handle. The constructor hands the key array to
 * RtpPlayer.prepare, opens a handle for the chosen codec and ports, and then calls init. init
 * builds a voice recorder and a voice-call track at the codec's sample rate, attaches the audio
 * effects and starts both. start launches a sender thread and a receiver thread. The sender feeds
 * microphone blocks to the native encoder, and the receiver plays the samples the native decoder
 * returns. stop clears the volatile isRunning flag. Each thread then releases its own audio object
 * and reports in, and closeJNI closes the handle once both threads have reported.
 */
package com.prirara.zeo.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.selsafen.sip.media.RtpPlayer;
import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;

import java.util.HashMap;

public class RtpPlayer_udp {
	
	AudioTrack track;
	int frame_size = 160;
	int frame_rate = 0;
	/**
	 * Static, so every instance shares it. While true, the sender reads and encodes. While false,
	 * the sender sleeps 500 ms per loop pass and sends nothing.
	 */
	static public boolean isMute = true; 
	public static final int BUFFER_SIZE = 1024;
	public static String PREF_ECHO = "echo";
	public static String PREF_NOISE = "noise";
	public static String PREF_GAINT = "gaint";
	public static String PREF_SETTINGS = "settings";
	/**
	 * These flags are static, so a constructor call sets them for every instance.
	 * RtpStreamSenderNew_SDK16.aec reads them when init runs.
	 */
	static boolean echoPref = false;
	static boolean noisePref = false;
	static boolean gaintPref = false;
	public static String Mic_Volume_Boost = "mic_vol_boost";
	static String LIST_PREFERENCE = "optimization";

	public static String dtmfString = "";

	static {
		System.loadLibrary("jnizayan");
	}
	private Codecs.Map payload_type = null;
	private Codec codec = null;
	AudioRecord record = null;
	int min = 0;
	final int RTP_CIPHER_ENABLE = 1;
	final int RTP_SKIP_HDR = 12;
	public boolean settings = false;
	String optimization = "0";
	// Placeholder for the 48-value RTP cipher key
	short key[] = new short[48];

	public int handle = -1;
	public volatile boolean isRunning = true;

	/**
	 * Maps each DTMF key to an event code: digits to their own value, '*' to 10, '#' to 11, and
	 * 'A' to 'D' to 12 to 15.
	 */
	private static HashMap<Character, Short> rtpEventMap = new HashMap<Character, Short>() {
		{
			put(new Character('0'), new Short((short) 0));
			put(new Character('1'), new Short((short) 1));
			put(new Character('2'), new Short((short) 2));
			put(new Character('3'), new Short((short) 3));
			put(new Character('4'), new Short((short) 4));
			put(new Character('5'), new Short((short) 5));
			put(new Character('6'), new Short((short) 6));
			put(new Character('7'), new Short((short) 7));
			put(new Character('8'), new Short((short) 8));
			put(new Character('9'), new Short((short) 9));
			put(new Character('*'), new Short((short) 10));
			put(new Character('#'), new Short((short) 11));
			put(new Character('A'), new Short((short) 12));
			put(new Character('B'), new Short((short) 13));
			put(new Character('C'), new Short((short) 14));
			put(new Character('D'), new Short((short) 15));
		}

	};

	@SuppressLint("NewApi")
	public static class RtpStreamSenderNew_SDK16 {
		/**
		 * Each static field holds only the most recently created effect, and releaseObj releases
		 * those.
		 */
		static AcousticEchoCanceler aec;
		static NoiseSuppressor noise;
		static AutomaticGainControl agc;

		/**
		 * Each effect is attached only when its flag is set and the device reports it available.
		 * create() may return null, and that effect is then skipped. Each effect is kept in a
		 * static field for releaseObj.
		 */
		public static void aec(AudioRecord audiorecord) {
			if (echoPref) {
				if (AcousticEchoCanceler.isAvailable()) {
					aec = AcousticEchoCanceler.create(audiorecord.getAudioSessionId());
					if (aec != null) {
						if (!aec.getEnabled())
							aec.setEnabled(true);
					}
				}
			}

			if (noisePref) {
				if (NoiseSuppressor.isAvailable()) {
					noise = NoiseSuppressor.create(audiorecord.getAudioSessionId());
					if (noise != null) {
						if (!noise.getEnabled())
							noise.setEnabled(true);
					}
				}
			}

			if (gaintPref) {
				if (AutomaticGainControl.isAvailable()) {
					agc = AutomaticGainControl.create(audiorecord
							.getAudioSessionId());
					if (agc != null) {
						if (!agc.getEnabled())
							agc.setEnabled(true);
					}
				}
			}
		}

		/**
		 * Releases each effect that was created and then the given recorder, skipping any that are
		 * null.
		 */
		@SuppressLint("NewApi")
		public static void releaseObj(AudioRecord audiorecord) {
			if (aec != null) {
				aec.release();
			}
			if (noise != null) {
				noise.release();
			}
			if (agc != null) {
				agc.release();
			}

			if (audiorecord != null) {
				audiorecord.release();
			}

		}
	}

	/**
	 * The open value is the codec number ORed with 0x10C00. For example, codec number 18 gives
	 * 0x10C12. init comes last because it needs codec for the sample rate.
	 */
	public RtpPlayer_udp(Context context, int st_port, String remote, int dest_port, Codecs.Map primary,
			int frameSize, int frameRate) {
		settings = true;

		RtpPlayer.prepare(context, key);
		codec = primary.codec;
		payload_type = primary;
		handle = RtpPlayer.open(primary.codec.number() | 0x10C00, st_port, dest_port, remote);
		isRunning = true;
		// All three flags are set to true, so init attaches every effect the device reports
		// available.
		echoPref = true;
		noisePref = true;
		gaintPref = true;
		if (!settings) {
			echoPref = true;
			noisePref = true;
			gaintPref = true;
		}

		init();
	}

	public void start() {
		// Resets the closing flags and counter so closeJNI waits for both of the new threads
		// before closing the handle.
		senderThread = false;
		receiveThread = false;
		cnt = 0;
		(new Thread(new Runnable() {

			@Override
			public void run() {
				short samples[] = new short[BUFFER_SIZE * 2];
				byte packet[] = new byte[BUFFER_SIZE * 2];
				int n;
				while (isRunning) {
					if (isMute) {
						n = record.read(samples, 0, 960);
						// The count returned by read is passed to encode, so only the samples
						// actually captured are encoded.
						RtpPlayer.encode(handle, samples, 0, packet, n, n, 0);
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				}
				// The sender thread owns the recorder release, so nothing reads from it after this
				// point.
				try {
					record.release();
				} catch (Exception e) {
				}
				// Effects are created only from API 16 on, which matches the same check in init.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					RtpStreamSenderNew_SDK16.releaseObj(record);
				}
				senderClosed();
			}
		})).start();

		(new Thread(new Runnable() {
			@Override
			public void run() {
				int n;
				short samples[] = new short[BUFFER_SIZE * 2];
				byte packet[] = new byte[BUFFER_SIZE * 2];
				while (isRunning) {
					// decode fills samples and returns a count. Only a positive count is written,
					// so zero or negative results just start the next poll.
					n = RtpPlayer.decode(handle, packet, samples, 0);
					if (n > 0) {
						track.write(samples, 0, n);
					}
				}
				// The track is released only after the loop ends, so no write can follow the
				// release.
				track.release();
				receiverClosed();
			}
		})).start();

	}

	boolean senderThread = false;

	/**
	 * Synchronized so the two threads' reports are handled one at a time. The handle is closed
	 * only when both threads have finished and stop has set isCloseJNI. For example, if the sender
	 * ends first nothing happens, and the receiver's report then closes the handle. Clearing
	 * isCloseJNI keeps the handle from being closed twice.
	 */
	private synchronized void closeJNI() {
		if (senderThread && receiveThread && isCloseJNI) {
			isCloseJNI = false;
			cnt += 1;
			
			try {
				RtpPlayer.close(handle);
			} catch (Exception e) {
			}
			
		}
		

	}

	public void receiverClosed() {
		receiveThread = true;
		cnt += 1;
		
		closeJNI();
	}

	public void senderClosed() {
		senderThread = true;
		cnt += 1;
		
		closeJNI();

	}

	boolean receiveThread = false;

	int cnt = 0;

	@SuppressLint("NewApi")
	private void init() {

		int channel_in = AudioFormat.CHANNEL_IN_MONO;
		int encoding_pcm = AudioFormat.ENCODING_PCM_16BIT;
		int source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		min = AudioRecord.getMinBufferSize(44100, channel_in, encoding_pcm);

		record = new AudioRecord(source, codec.samp_rate(), channel_in, encoding_pcm, min);

		int channel_out = AudioFormat.CHANNEL_OUT_MONO;
		int encoding_pcm_out = AudioFormat.ENCODING_PCM_16BIT;
		int stream = AudioManager.STREAM_VOICE_CALL;
		int mode = AudioTrack.MODE_STREAM;
		int get_min_out_buff = AudioTrack.getMinBufferSize(44100, channel_out, encoding_pcm_out);

		track = new AudioTrack(stream, codec.samp_rate(), channel_out, encoding_pcm_out,
				get_min_out_buff, mode);

		// Effects are attached to the recorder's audio session before recording starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			RtpStreamSenderNew_SDK16.aec(record);
		}


		// Recording and playback start here, inside the constructor, before start launches the
		// threads that read and write.
		record.startRecording();
		track.play();
		
	}

	/**
	 * Setting isCloseJNI allows the thread that finishes last to close the handle; it is set
	 * before isRunning is cleared, so both threads see it when their loops exit.
	 */
	public void stop() {
		isCloseJNI = true; 

		isRunning = false;
	}

	boolean isCloseJNI = false; 
}
