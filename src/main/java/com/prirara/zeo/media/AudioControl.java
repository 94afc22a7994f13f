/*
 * Static helpers save the device's audio mode, ringer mode and speakerphone flag, restore them
 * after a call, and switch to communication mode. They also play a ringing tone, the default
 * notification sound and the default ringtone. backupAudioState must run before restoreAudioState,
 * because it sets the shared audioManager and the saved values that restore reads.
 */
package com.prirara.zeo.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.selsafen.ui2.MainActivity;

public class AudioControl {
	
	static boolean isSpeakerPhoneOn = false;
	static int oldAudioMode;
	static int oldRingerMode;
	static AudioManager audioManager;
 	MediaPlayer player=null;
	
	static ToneGenerator ringToneGenerator = null;
	
	public AudioControl() {
		
	}
	
	/**
	 * Overwrites any earlier backup in the static fields.
	 */
	public static void backupAudioState() {
		 audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
		 oldAudioMode = audioManager.getMode();
		 oldRingerMode = audioManager.getRingerMode();
		 isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
		 
	}

	
	/**
	 * Speakerphone is turned off whatever was saved, and then the saved mode and ringer mode are
	 * put back.
	 */
	public static void restoreAudioState() {
		
		if (isSpeakerPhoneOn == true) isSpeakerPhoneOn=false;
		audioManager.setSpeakerphoneOn(isSpeakerPhoneOn);
		audioManager.setMode(oldAudioMode);
		audioManager.setRingerMode(oldRingerMode);
		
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
	
	/**
	 * Both branches set MODE_IN_COMMUNICATION, so the result is the same on every device.
	 */
	public static void setCallMode() {
		AudioManager audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
		if (isSamsung()) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}
	
	/**
	 * The tone generator is made once, on the music stream at volume 100, and later calls reuse
	 * it.
	 */
	public static void calleeRingingStart() {
		if(ringToneGenerator == null)
		    ringToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		
		    ringToneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	public static void calleeRingingStop() {
		
	}
	public static void playNotify() {
		try {

			
			Uri notification =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(MainActivity.appContext, notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call stops and releases the previous player before it creates a new one.
	 */
	public void startRinging(){
		stopRinging();
		try{
			// MediaPlayer.create returns null if the ringtone cannot be prepared, and the
			// exception from start is then printed.
			player = MediaPlayer.create(MainActivity.appContext, Settings.System.DEFAULT_RINGTONE_URI);
			player.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void stopRinging(){
		if(player != null){
			player.stop();
			player.release();
			player = null;
		}
	}
	
}
