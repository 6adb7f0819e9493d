/*
 * Shows the settings screen from a preference resource and wires its items. The about entry shows
 * the app title and summary, and the support entry opens an email. The vibration and
 * noise-reduction checkboxes are disabled with an explanation when the device lacks the feature.
 * Leaving with Back reloads the cached settings in MyApplication, broadcasts the current full
 * duplex flag under FULL_DUPLEX_ACTION, and then finishes.
 */
package com.zalrizo.personalmobileradio;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.zalrizo.personalmobileradio.utils.Dialogs;
import com.zalrizo.personalmobileradio.utils.DeviceInfo;
import com.zalrizo.personalmobileradio.utils.EmailIntents;

public class Preferences extends PreferenceActivity {
	/**
	 * Broadcast action announcing a change of the full duplex setting.
	 */
	public static final String FULL_DUPLEX_ACTION = Preferences.class.getPackage().getName() + ".FullDuplex";
	
	
	@Override
	public void onBackPressed() {
		//refresh shared preferences
		MyApplication.refreshSettings();
		
		//refresh Full duplex mode in service
		Intent FullDuplexIntent = new Intent(FULL_DUPLEX_ACTION);
		// The flag is reread from the stored preference into the "state" extra, so a receiver gets
		// the value just chosen on this screen.
		FullDuplexIntent.putExtra("state", MyApplication.refreshFullDuplex());
		sendBroadcast(FullDuplexIntent);
		finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//set preferences layout
		addPreferencesFromResource(R.layout.preferences);
		// registering about
		Preference about = findPreference("pref_key_about");
		Preference support = findPreference("pref_key_support");
		// registering checkbox
		CheckBoxPreference fullduplex = (CheckBoxPreference) findPreference("checkBoxPref_key_FullDuplex");
		
		// set title and summary for about
		about.setTitle(DeviceInfo.getAppTitle(this));
		about.setSummary(DeviceInfo.getAppSummary(this));
		// adding onclick listener
		about.setOnPreferenceClickListener(new OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return true;
			}
		});
		
		//vibration enabling according to device capabilities
		if (!RadioActivity.hasVibrator()) {
			// hasVibrator reads the static vibrator set in RadioActivity.onCreate. If no
			// RadioActivity has been created, this checkbox is treated as unsupported and
			// disabled.
			CheckBoxPreference p = (CheckBoxPreference) findPreference("checkBoxPref_key_vibrateWhileStartRecording");
			p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Dialogs.showMessage(Preferences.this, Preferences.this.getString(R.string.vibraNotSupportedByDeviceMsg));
					return true;
					
				}
			});
			p.setEnabled(false);
		}
		
		//Noise reduction according to device capabilities
		if (!MyApplication.isNoiseSuppressorAvailable()) {
			CheckBoxPreference p = (CheckBoxPreference)findPreference("checkBoxPref_key_noisereduction");
			// The not-supported text is appended to the title in parentheses, so the reason is
			// visible without a click.
			p.setTitle(p.getTitle().toString() + " (" + getText(R.string.notsupportedfunction) +")" );
			p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Dialogs.showMessage(Preferences.this, Preferences.this.getString(R.string.noisereductionNotSupportedByDeviceMsg));
					return true;
					
				}
			});
			p.setEnabled(false);
		}
		
		support.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Opens an email to a fixed support address. The subject is the app title, a colon
				// and the localized subject text, and the body is the localized prompt.
				EmailIntents.sendEmail(Preferences.this,"support@mail.example", DeviceInfo.getAppTitle(Preferences.this)+": "+Preferences.this.getText(R.string.supportEmailSubject), (String)Preferences.this.getText(R.string.supportEmailTextPrompt));

				return true;
			}
		});
		//full duplex description enabled
		fullduplex.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// The checkbox has already toggled when this listener runs, so the advice appears
				// only when full duplex is being switched on.
				if(((CheckBoxPreference) preference).isChecked()) {
					Dialogs.showMessage(Preferences.this, Preferences.this.getString(R.string.prefs_Fullduplex_advise));
				}
				
				return true;
			}
		});

				
		
	} 
}
