package com.zalrizo.personalmobileradio;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.zalrizo.personalmobileradio.e.SoundManager;
import com.zalrizo.personalmobileradio.utils.EmailIntents;

/**
 * Base activity with shared sound, vibration and preference helpers.
 */
public class RadioActivity extends Activity {
	/**
	 * Must be assigned by a subclass before any play...Sound method is called.
	 */
	SoundManager controller;
	/**
	 * Static and shared by all instances. It is set in onCreate and cleared in onDestroy, so
	 * destroying one activity also clears it for the others.
	 */
	static Vibrator vibrator; 
	
	
	public static boolean hasVibrator() {
		if(vibrator!=null && vibrator.hasVibrator()) return  true;
		else return false;
	}
	
	/**
	 * Logs device infomation according to current device (screen configuration,
	 * screen density, has built-in telephomy module, etc)
	 */
	protected void logDeviceInfo() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		int height = display.getHeight(); // deprecated
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenLayout = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		Log.d("ApkActivity", "SCREEN WIDTH: " + width + ", SCREEN HEIGHT: "
				+ height + ", screen density: " + dm.densityDpi
				+ ", screen configuration: " + screenLayout);
		Log.d("ApkActivity", "has built-in telephony module? "
				+ EmailIntents.hasTelephony(this));
	}

	public void playSwitchSound() {
		// The arguments are passed as they stand. playIncomingCallSound differs from playCallSound
		// only in its last argument, the volume, 40 instead of 10.
		this.controller.play(0, 1, 10);
	}

	public void playConnectedSound() {
		this.controller.play(1, 1, 10);
	}


	public void playEndTalkSound() {
		this.controller.play(4, 1, 10);
	}

	public void playIncomingCallSound() {
		this.controller.play(5, 1, 40);
	}
	
	
	public void playCallSound() {
		this.controller.play(5, 1, 10);
	}

	public void playNodeJoinedSound() {
		this.controller.play(7, 1, 10);
	}

	public void playNodeLeftSound() {
		this.controller.play(6, 1, 10);
	}

	
	/**
	 * @return true if PMR connects to own Wifi AP. False otherwise.
	 */
	public boolean isAutoConnectToOwnAp() {
		return MyApplication.getPrefs().getBoolPref(
				"checkBoxPref_key_autoconnect2OwnAP", false);
	}

	protected void vibrateOnPttPress() {
		if (MyApplication.getPrefs().getBoolPref(
				"checkBoxPref_key_vibrateWhileStartRecording", true)) {
			if(vibrator != null) vibrator.vibrate(RadioConstants.VIBRATE_MS);
		}
	}

	/**
	 * @return true if PMR application should play button signalization on each
	 *         PTT push action event.
	 */
	public boolean isSquelchOnPttPush() {
		return MyApplication.getPrefs().getBoolPref(
				"checkBoxPref_key_playSquelchonPTTpushing", true);
	}

	/**
	 * @return true if PMR application should play button signalization on each
	 *         PTT release action event.
	 */
	public boolean isSquelchOnPttRelease() {
		return MyApplication.getPrefs().getBoolPref(
				"checkBoxPref_key_playSquelchonPTTreleasing", true);
	}
	
	/**
	 * @return true if "volume boost" checkbox in Preferences is selected, false otherwise
	 */
	public boolean isVolumeBoost() {
		return MyApplication.getPrefs().getBoolPref("checkBoxPref_key_volumeboost", false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		vibrator = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
