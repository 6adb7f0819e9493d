/*
 * Wraps preference reads and writes around one context. Ints and booleans come from the default
 * shared preferences, while strings are read and written in the separate private file
 * "PMRGnenralPreferences". Each call fetches the preferences afresh, and the constructor records
 * the newest instance statically.
 */
package com.zalrizo.personalmobileradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Saves / Reads application (shared) preferences 
 *
 */
public class PrefsStore {

	private Context context;
	private static PrefsStore instance;
	
	PrefsStore(Context context){
		this.context = context;
		instance = this;
	}
	
	public int getIntPref(String prefName, int defaultValue){
		int t = defaultValue;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		try {
			// Ints are stored as strings, and a missing key parses the default back. A non-numeric
			// or non-string value throws and falls back to defaultValue, so "abc" yields the
			// default.
			t = Integer.parseInt(sharedPref.getString(prefName, Integer.toString(t)));
		} catch (Exception e) {
			t = defaultValue;
		}
		
		return t;
	}
	
	public String getStringPref(String prefName, String defaultValue){
		SharedPreferences sp = context.getSharedPreferences("PMRGnenralPreferences",
	            Context.MODE_PRIVATE);
		return sp.getString(prefName, defaultValue);
	}
	
	public boolean getBoolPref(String prefName, boolean defaultValue){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(prefName, defaultValue);
	}
	
	public boolean putStringPref(String prefName, String str){
		SharedPreferences sp = context.getSharedPreferences("PMRGnenralPreferences",
            Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		if (e != null) {
			e.putString(prefName, str);
			e.commit();
			return true;
		}
		return false;
	}
	
	
}
