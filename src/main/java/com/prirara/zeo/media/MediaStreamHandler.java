/*
 * Runs the media for one call. The constructor opens a native RTP session and builds a microphone
 * recorder and a voice-call player at the codec's sample rate. startStream starts a thread that
 * reads samples, encodes them through RtpPlayer and sends them over UDP or a TCP transport, while
 * received packets return through decodeMedia to be decoded and played. The thread saves the audio
 * mode before it changes it, and stopStream clears the loop flag and restores that saved state.
 */
package com.prirara.zeo.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;

import com.prirara.zeo.media.logger.Logger;
import com.prirara.zeo.media.logger.LoggerFactory;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.utils.RandomUtils;
import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.net.NativeWrapperSocket;
import com.prirara.zeo.net.dynamicsocket.DPSocketListener;
import com.prirara.zeo.net.impl.OSNetworkSystem;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public class MediaStreamHandler implements ReceivedMediaListener{
  
	Logger log = LoggerFactory.getLogger(MediaStreamHandler.class);
	// RTP cipher key (placeholder values)
	short[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,
	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	final int RTP_CIPHER_ENABLE = 0x3;
	final int RTP_SKIP_HDR = 12;
	final int MAX_BUFFER_SIZE = 2048;
	int handle = 0;
	int port;
	static int oldAudioMode;
	static int oldRingerMode;
	AudioRecord audioRecord = null;
	AudioTrack audioTrack = null;
	Codec codec = null;
	Context context;
	int mediaPort;
	boolean isUDP = false;
	AudioManager audioManager = null;
	String mediaIPStr = "";
	ReceivedMediaListener receivedMediaListener = null;
	Thread streamThread = null;
	volatile boolean isRunning = true;
	InetAddress mediaInetAddress = null;
	boolean isSpeakerMode = false;
	boolean isBluetoothEnabled = false;
	
	static {
		// The reflection lookup throws if the method is absent, and any Throwable skips the line
		// that sets NativeWrapperSocket.loaded to true.
		try {
			System.loadLibrary("OSNetworkSystem");

			Class classRef = OSNetworkSystem.getOSNetworkSystem().getClass();
			classRef.getMethod("oneTimeInitialization", Boolean.class);
			OSNetworkSystem.getOSNetworkSystem().oneTimeInitialization(true);
			NativeWrapperSocket.loaded = true;
		} catch (Throwable e) {
		}
	}
	
	class StreamRecorder implements Runnable {
		public void run() {
			// The mode is saved before setAudioMode changes it, so restoreAudioState can return
			// the pre-call values.
			saveMode();
			setAudioMode();
			// The sample buffer holds 4096 shorts, and each read takes at most 1600 of them.
			short buffer[] = new short[MAX_BUFFER_SIZE << 1];
			byte encodedBuffer[] = new byte[MAX_BUFFER_SIZE];
			isRunning = true;
			audioTrack.play();
			audioRecord.startRecording();

			sendSanityPacket();
			
			DatagramSocket clientSocket=null;
			DPSocketListener socketListener=null;
			TCPMediaTransport tcpTransport = null; 
			// If binding fails, clientSocket stays null and every UDP frame is skipped while the
			// loop keeps running.
			if (isUDP) {
				try {
					// The media socket binds the port that the sanity sender used, so those packets
					// opened the path for it.
					clientSocket = new DatagramSocket(port);
					socketListener = new DPSocketListener(clientSocket,
							getReceivedMediaListenerObject());
					socketListener.start();
				} catch (Exception e) {
				}
				
			} else {
				tcpTransport = new TCPMediaTransport(mediaIPStr, mediaPort,
						receivedMediaListener);
			}

			// Main Loop conversation
			while (isRunning) {
				// The number of samples read is passed to the encoder as both the input and the
				// output length.
				int samplesProcessed = audioRecord.read(buffer, 0, 1600);

				int encoded_size = RtpPlayer.encode(handle, buffer, 0,
						encodedBuffer, samplesProcessed, samplesProcessed,
						0);
				if (isUDP) {
					DatagramPacket sendPacket = new DatagramPacket(encodedBuffer, encoded_size,
							mediaInetAddress, mediaPort);
					try{
						if(clientSocket!=null)clientSocket.send(sendPacket);}catch(Exception e){}
				} else {
					tcpTransport.send(encodedBuffer, encoded_size);
				}
				
			}
			// Reached only after stopStream clears isRunning. The recorder and player are released
			// here, so this handler cannot stream again.
			if (tcpTransport != null) tcpTransport.close();
			if (clientSocket != null) clientSocket.close();
			audioTrack.stop();
			audioRecord.stop();
			audioRecord.release();
			audioTrack.release();
		}
		
	}

	
	/**
	 * Gives the UDP receiver this handler, so received datagrams reach decodeMedia.
	 */
	protected ReceivedMediaListener getReceivedMediaListenerObject() {
		return this;
	}
	
	public MediaStreamHandler(Context context, String mediaIPStr, int mediaPort, int localPort, Codecs.Map negotiated) {
		RtpPlayer.prepare(context, key);
		codec = negotiated.codec;
		// The key must be prepared before open. The open call packs the codec number into the low
		// bits, the cipher flag at bit 16 and the header length at bit 8: codec 8 gives 8 |
		// 0x30000 | 0xC00 = 0x30C08.
		handle = RtpPlayer.open(negotiated.codec.number() | RTP_CIPHER_ENABLE << 16 | RTP_SKIP_HDR << 8,
				localPort, 0, mediaIPStr);

		int mMinBufSizeRec = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
				negotiated.codec.samp_rate(), AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mMinBufSizeRec);

		int mMinBufSizePlay = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, negotiated.codec.samp_rate(),
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				mMinBufSizePlay, AudioTrack.MODE_STREAM);

		this.receivedMediaListener = this;
		
		// If the host does not resolve, mediaInetAddress stays null and mediaIPStr stays empty.
		try {
			mediaInetAddress=InetAddress.getByName(mediaIPStr);
			this.mediaIPStr=mediaIPStr;}catch(UnknownHostException e){}
		
		this.mediaPort = mediaPort;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.context=context;
	}
	
	public static boolean isSamsung(){
		try{
			String manuf = Build.MANUFACTURER.toLowerCase();
			if(manuf.indexOf("samsung") != -1){
				return true;
			}
		}catch(Exception e){
			}
		return false;
	}
	
	private void saveMode() {
		oldAudioMode = audioManager.getMode();
		oldRingerMode = audioManager.getRingerMode();
		isSpeakerMode = audioManager.isSpeakerphoneOn();
	}

	/**
	 * Bluetooth.enable(false) runs only if toggleBluetooth had turned SCO on, and errors in the
	 * Bluetooth steps are swallowed.
	 */
	public void restoreAudioState() {
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(oldAudioMode);
		audioManager.setRingerMode(oldRingerMode);
		if ((audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn())) {
			try {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			} catch(Exception exception) {}
		}
		try{
		if (Bluetooth.isAvailable() && Bluetooth.isSupported() && isBluetoothEnabled) {
			Bluetooth.enable(false);
		}
		}catch (Exception e) {}
	}
	
	public void setAudioMode() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The preference defaults to 1, which selects communication mode. The value 2 selects
		// in-call mode, and on Samsung devices communication mode is set just before it. Any other
		// value leaves the mode unchanged.
		switch (preferences.getInt("AUDIO_MODE", 1)) {
		case 1: {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			break;
		}
		case 2: {
			if (isSamsung()) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			break;
		}
		default:
			break;
		}
	}

	public void toggleSpeakerMode() {
		if (isSpeakerMode) {
			isSpeakerMode = false;
			audioManager.setSpeakerphoneOn(false);
		} else {
			isSpeakerMode = true;
			audioManager.setSpeakerphoneOn(true);
		}
	}
	
	/**
	 * Sends five copies of one random 48-byte datagram to the remote media address from the next
	 * port that getPort gives, and ignores any failure.
	 */
	private void sendSanityPacket() {
		// The socket is closed however the sends end.
		try (DatagramSocket clientSocket = new DatagramSocket(getPort())) {
			int index = 0;
			Random random = new Random();
			byte array[] = new byte[48];
			random.nextBytes(array);
			DatagramPacket sendPacket = new DatagramPacket(array, 48, mediaInetAddress, mediaPort);
			while (index < 5) {
				clientSocket.send(sendPacket);
				index++;
			}
			clientSocket.close();
		} catch (Exception e) {
		}
	}

	
	/**
	 * Does nothing unless a suitable bonded device exists and SCO works off call. Otherwise it
	 * flips isBluetoothEnabled and starts or stops SCO to match.
	 */
	public void toggleBluetooth() {
		try {
			if ((Bluetooth.isAvailable() && Bluetooth.isSupported())) {
				if (!isBluetoothEnabled) {
					isBluetoothEnabled = true;
					Bluetooth.enable(true);
				} else {
					isBluetoothEnabled = false;
					Bluetooth.enable(false);
				}
			}
		} catch(Exception exception) {}
	}
	
	
	public void startStream() {
		audioRecord.startRecording();
		audioTrack.play();
		streamThread = new Thread(new StreamRecorder());
		streamThread.start();
	}

	/**
	 * The loop ends only after its current read and send. The audio state is restored at once,
	 * before the thread releases the recorder and player.
	 */
	public void stopStream() {
		isRunning = false;
		restoreAudioState();
	}
	
	
	/**
	 * Synchronized so packets are decoded one at a time against the shared handle. The codec
	 * number goes in the upper 16 bits and the length in the lower ones: codec 0 with length 172
	 * gives 172.
	 */
	@Override
	public synchronized void decodeMedia(byte[] rcvBuffer, int len) {
		short audioBuffer[] = new short[MAX_BUFFER_SIZE];
		int playingLength = RtpPlayer.decode(handle, rcvBuffer, audioBuffer,
				(codec.number() << 16) | len);
		if (playingLength > 0) {
			audioTrack.write(audioBuffer, 0, playingLength);
		}
	}

	/**
	 * A port of 0 or above 59999 is replaced by a random value from RandomUtils in the range 10000
	 * to 20000. Any other port goes up by one, so 15000 becomes 15001.
	 */
	public int getPort() {
    	if (this.port == 0 || this.port > 59999) {
    	    this.port = RandomUtils.nextInRange(
					10000, 20000);
    	} else {
    		this.port++;
    	}
    	return this.port;
	}
}
