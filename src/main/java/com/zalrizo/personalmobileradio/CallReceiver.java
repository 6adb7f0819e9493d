/*
 * Tracks the phone call state from telephony broadcasts in two static flags, which isTalking and
 * isRinging read, and stops all sound playback as soon as a call starts ringing.
 */
package com.zalrizo.personalmobileradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalrizo.personalmobileradio.e.SoundManager;
import com.zalrizo.personalmobileradio.utils.Logger;

public class CallReceiver extends BroadcastReceiver {
	private final String tag = "CallReceiver";
	private static boolean talking = false;
	private static boolean ringing = false;
	
	
	public static boolean isTalking(){
		return talking;
	}
	
	public static boolean isRinging(){
		return ringing;
	}
	
	/**
	 * Kontroluj sprav, ci nezvoni telefon.
	 */
	@Override
	public void onReceive(Context c, Intent intent) {
		final String state;
		// A broadcast without a state extra is ignored and leaves both flags as they were.
		if( null == (state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)) ) return;
		Logger.debug(tag, "Phone profile state: " + state);
		
		// Each branch sets both flags, so at most one of them is true at a time; idle clears both,
		// and an unknown state changes neither.
		if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			Logger.debug(tag,"<<< ringing >>>");
			talking = false;
			ringing = true;
			
			//zastavim vsetko zvukove prehravanie ak do toho zvoni telefon
			SoundManager.stopAll();
		}
		if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			Logger.debug(tag,"<<< talking >>>");
			talking = true;
			ringing = false;
		}
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			Logger.debug(tag,"<<< idle >>>");
			talking = false;
			ringing = false;
		}
	}

}
