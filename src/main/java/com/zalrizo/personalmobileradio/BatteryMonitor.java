/*
 * Keeps the battery charge as a fraction from 0 to 1 in a static field. updateBatteryLevel
 * refreshes it from the sticky battery broadcast, and getBatteryLevel reads it, returning -1
 * before any update.
 */
package com.zalrizo.personalmobileradio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Monitors actual battery level
 *
 */
public class BatteryMonitor {

	private static double batteryLevel = -1;
	
	public static double getBatteryLevel() {
		return batteryLevel;
	}

	public static void updateBatteryLevel(Context context) {
			Intent intent = context.getApplicationContext().
								registerReceiver(null,
								new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if(intent != null) {
				int level, scale;
				level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// The value is reset first, so missing level or scale data leaves -1. For example,
				// level 45 over scale 100 gives 0.45.
				batteryLevel = -1;
				if(level >= 0 && scale > 0) {
					batteryLevel = ((double)level / (double)scale);
				}
			}
		
	}
}
