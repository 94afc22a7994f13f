/*
 * Static wrapper over the default Bluetooth adapter and the audio service, used to route call
 * audio over SCO to a paired audio device. init must run first, because the other methods read the
 * two fields it sets.
 */
package com.prirara.zeo.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.prirara.zeo.media.logger.Logger;
import com.prirara.zeo.media.logger.LoggerFactory;

import java.util.Iterator;
import java.util.Set;

public class Bluetooth {

	static Logger log = LoggerFactory.getLogger(Bluetooth.class);
	static BluetoothAdapter bluetoothAdapter;
	static AudioManager audioManager;
	
	public static void init(Context context) {
		// Only a call made while the adapter is null sets the fields, so later contexts are
		// ignored.
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}

	}
	
	public static void enable(boolean isEnabled) {
		if (isEnabled) {
			audioManager.startBluetoothSco();
		} else {
			audioManager.stopBluetoothSco();
		}
	}
	
	/**
	 * Returns true at the first bonded device whose class renders audio or is a hands-free, car
	 * audio or wearable headset. Returns false if the adapter is off or no bonded device matches.
	 */
	public static boolean isAvailable() {
		if (bluetoothAdapter.isEnabled()) {
			
			Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
			Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next(); 
				BluetoothClass deviceClass = device.getBluetoothClass();
				if ((deviceClass != null)
						&& (deviceClass.hasService(BluetoothClass.Service.RENDER)
								|| deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
								|| deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
								|| deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isSupported() {
		// Reports whether SCO can be used outside a phone call.
		return audioManager.isBluetoothScoAvailableOffCall();
	}
}
