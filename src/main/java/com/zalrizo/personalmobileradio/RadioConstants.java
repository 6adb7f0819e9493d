/*
 * Holds app-wide tuning values as mutable static fields and maps the numeric connection modes 0 to
 * 2 to their display names.
 */
package com.zalrizo.personalmobileradio;

import java.util.HashMap;

public final class RadioConstants {
	
	public static int MAX_CHANNELS = 10;
	public static int MIN_CHANNEL_NAME_LENGTH = 4;
	public static int VIBRATE_MS = 100;
	public static boolean DEBUG_ENABLED = true;

	static HashMap<Integer, String> MODE_NAMES = new HashMap<Integer, String>();
	
	static {
		MODE_NAMES.put(0, "Wifi AP");		
		MODE_NAMES.put(1, "Wifi Direct");
		MODE_NAMES.put(2, "Wifi PMR");		
	}
	
	
	public static String getModeName(Integer mode) {
		// A null mode, or any number outside 0 to 2, returns null.
		if(mode == null) return null;
		return MODE_NAMES.get(mode);
	}
}
