/*
 * Holds process-wide settings in static fields. onCreate stores the application context, builds
 * the single PrefsStore, and caches the ignore-silent-mode and full-duplex flags. The static
 * getters read preferences through that store, so they need onCreate to have run first. The
 * refresh methods reread a flag and update its cache. isIgnoreSilentMode returns the cached value
 * until the next refresh, while readIgnoreSilentMode reads the store on each call.
 */
package com.zalrizo.personalmobileradio;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.media.audiofx.NoiseSuppressor;

public class MyApplication extends Application {
 
    private static PrefsStore prefs;
    private static Context appContext;
    private static boolean ignoreSilentMode  = false;
	private static boolean fullDuplex  = false;
    
    public static PrefsStore getPrefs() {
		return prefs;
	}
    
    /**
     * The address goes into the named string preference file that getIpAddress reads back. The
     * result only tells whether an editor was obtained.
     */
    public static boolean saveIpAddress(String ipAddress){
    	return prefs.putStringPref("editTextPref_key_ipAddress4WsServer", ipAddress);
    }
 
    public static Context getAppContext() {
        return MyApplication.appContext;
    }
    
    public static boolean refreshIgnoreSilentMode(){
    	ignoreSilentMode = prefs.getBoolPref("checkBoxPref_key_ignoreSilentMode", false);
    	return ignoreSilentMode;
    }
    
    public static void refreshSettings(){
		ignoreSilentMode = refreshIgnoreSilentMode();
		fullDuplex = refreshFullDuplex();
	}
    
    public static boolean isIgnoreSilentMode(){
    	return ignoreSilentMode;
    }   
    
    public static boolean readIgnoreSilentMode(){
    	return prefs.getBoolPref("checkBoxPref_key_ignoreSilentMode", false);
    }
    
    public static boolean refreshFullDuplex(){
    	fullDuplex = prefs.getBoolPref("checkBoxPref_key_FullDuplex", false);
    	return fullDuplex;
    }    
    
    public static boolean isVolumeKeyPtt(){
    	return prefs.getBoolPref("checkBoxPref_key_usevolumekeyaspttbutton", false);
    }
    
    public static boolean isNoiseReduction(){
    	return prefs.getBoolPref("checkBoxPref_key_noisereduction", false);
    }
    
    public static boolean isNoiseSuppressorAvailable() {
		return NoiseSuppressor.isAvailable();
	}
    
    public static int getDisplayColorResource() {
		// Any stored value other than 1, including a missing or unparseable one that getIntPref
		// turns into 0, selects the blue display; only 1 selects red.
		if(prefs.getIntPref("listPref_key_displayColors", 0) != 1) return R.drawable.display_blue;
		else return R.drawable.display_red;
	}
    
    public static String getIpAddress(){
    	// Until an address is saved, the prefix "192.168." is returned as the default.
    	return prefs.getStringPref("editTextPref_key_ipAddress4WsServer", "192.168.");
    }
    
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
    }
 
    @Override
    public void onCreate() {
    		super.onCreate();
            MyApplication.appContext = getApplicationContext();     
            prefs = new PrefsStore(appContext);
            refreshIgnoreSilentMode();
            refreshFullDuplex();
    }
 
    @Override
    public void onLowMemory() {
            super.onLowMemory();
    }
 
    @Override
    public void onTerminate() {
            super.onTerminate();
            MyApplication.appContext = null;
    }
    
    

 
}
