/*
 * Stops ProximityService through the given context. stopService just returns false if the service
 * is not running.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

public final class ProximityServiceStopper {

	public static void stopProximityService(Context context){
		
		Intent intent = new Intent(context, ProximityService.class);
		context.stopService(intent);
	}	
}
