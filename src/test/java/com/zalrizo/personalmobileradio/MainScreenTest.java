/*
 * Drives the main screen through user actions, checking: the LCD and box states at start, the
 * mutually exclusive role boxes, every settings entry, the support e-mail chooser, display
 * colours, volume keys acting as PTT, the information page, and the sound behaviour during calls.
 * Each test starts from a fresh app set up by RadioHarness.
 */
package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.zalrizo.personalmobileradio.e.SoundManager;
import com.zalrizo.personalmobileradio.model.Role;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class MainScreenTest extends RadioHarness {

	private CheckBox box(int id) {
		return view(id);
	}

	/**
	 * Robolectric only records the intent when Settings is clicked, so the Preferences activity is
	 * built from that intent here.
	 */
	private Preferences openSettings() {
		click(R.id.btn_Settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(Preferences.class, started).setup().get();
	}

	private void phoneState(String state) {
		// Idling after the broadcast lets the app's receivers handle the phone state before the
		// next step.
		activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state));
		idle();
	}

	@Test
	public void startShowsTheLcdAndTheBoxesWithPttAndBellDisabled() {
		assertEquals("Interface: none", text(R.id.txtV_Inteface));
		assertEquals("Name: unknown", text(R.id.txtV_NodeName));
		assertEquals("Nodes", text(R.id.txtV_NodesNum));
		assertTrue(box(R.id.cb_privateChannelsType).isChecked());
		assertFalse(box(R.id.cb_publicChannelsType).isChecked());
		assertFalse(box(R.id.cb_start).isChecked());
		assertFalse(view(R.id.btn_ppt).isEnabled());
		assertFalse(view(R.id.btn_bell).isEnabled());
	}

	@Test
	public void roleBoxesSwitchBetweenServerAndClient() {
		// Ticking the public box selects CLIENT and unticks the private box. The private box gives
		// SERVER and unticks the public one.
		click(R.id.cb_publicChannelsType);
		assertEquals(Role.CLIENT, activity.getNodeRole());
		assertFalse(box(R.id.cb_privateChannelsType).isChecked());
		click(R.id.cb_privateChannelsType);
		assertEquals(Role.SERVER, activity.getNodeRole());
		assertFalse(box(R.id.cb_publicChannelsType).isChecked());
	}

	@Test
	public void settingsHoldEveryPreferenceAndBackAppliesFullDuplex() {
		Preferences settings = openSettings();
		for (String key : new String[] { "pref_key_about", "pref_key_support", "checkBoxPref_key_FullDuplex",
				"checkBoxPref_key_vibrateWhileStartRecording", "checkBoxPref_key_noisereduction",
				"checkBoxPref_key_ignoreSilentMode", "checkBoxPref_key_usevolumekeyaspttbutton",
				"checkBoxPref_key_autoconnect2OwnAP", "checkBoxPref_key_playSquelchonPTTpushing",
				"checkBoxPref_key_playSquelchonPTTreleasing", "checkBoxPref_key_volumeboost",
				"listPref_key_displayColors" })
			assertNotNull(key, settings.findPreference(key));
		assertEquals("PMR", settings.findPreference("pref_key_about").getTitle());
		// The summary follows the "Version " + versionName format from DeviceInfo.getAppSummary.
		assertEquals("Version 1.0", settings.findPreference("pref_key_about").getSummary());
		assertFalse(settings.findPreference("checkBoxPref_key_noisereduction").isEnabled());

		((CheckBoxPreference) settings.findPreference("checkBoxPref_key_FullDuplex")).setChecked(true);
		// Ticking full duplex in settings does not change the main screen yet; its indicator stays
		// at alpha 0.2.
		assertEquals(0.2f, view(R.id.FullDuplexIndicator).getAlpha(), 0);
		settings.onBackPressed();
		idle();
		assertTrue(settings.isFinishing());
		// Only after back is pressed and the looper has run is the setting applied, raising the
		// indicator to full alpha.
		assertEquals(1f, view(R.id.FullDuplexIndicator).getAlpha(), 0);
	}

	@Test
	public void supportEntryOffersTheEmailApps() {
		Preferences settings = openSettings();
		// The click listener is called directly, which works the same way as a tap on the entry.
		settings.findPreference("pref_key_support").getOnPreferenceClickListener()
				.onPreferenceClick(settings.findPreference("pref_key_support"));
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent, as EmailIntents.sendEmail builds it with
		// createChooser.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("PMR: support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void displayColourSettingColoursTheDisplay() {
		assertEquals(R.drawable.display_blue,
				shadowOf(view(R.id.nodesListParentLayout).getBackground()).getCreatedFromResId());
		((ListPreference) openSettings().findPreference("listPref_key_displayColors")).setValue("1");
		// Background is checked after a role box click, when it is display_red, matching the
		// stored value "1".
		click(R.id.cb_privateChannelsType);
		assertEquals(R.drawable.display_red,
				shadowOf(view(R.id.nodesListParentLayout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void volumeKeysActAsPttOnlyWithTheSetting() {
		KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp);
		// Without the setting, volume up neither presses PTT nor opens a dialog.
		assertFalse(view(R.id.btn_ppt).isPressed());
		assertNull(ShadowDialog.getLatestDialog());

		// commit() writes the preference synchronously, so the very next key event already sees
		// it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("checkBoxPref_key_usevolumekeyaspttbutton", true).commit();
		// With the setting on, the key is consumed. PTT is pressed and, with no node checked, the
		// app asks for one.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
		idle();
		assertTrue(view(R.id.btn_ppt).isPressed());
		assertEquals("Check at least one node first.", dialogMessage());
		// Releasing the key releases the PTT button again.
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(view(R.id.btn_ppt).isPressed());
	}

	@Test
	public void informationShowsTheLanguagePageOrInformationHtml() {
		Locale phone = Locale.getDefault();
		try {
			for (Locale language : new Locale[] { Locale.ENGLISH, Locale.GERMAN }) {
				Locale.setDefault(language);
				click(R.id.btn_Information);
				Information information = Robolectric
						.buildActivity(Information.class, shadowOf(activity).getNextStartedActivity()).setup().get();
				WebView page = information.findViewById(R.id.webView_id);
				// Both English and German load the same asset page.
				assertEquals("file:///android_asset/information.html", shadowOf(page).getLastLoadedUrl());
			}
		} finally {
			// The phone's locale is restored so that later tests are not affected.
			Locale.setDefault(phone);
		}
	}

	@Test
	public void ringingSilencesThePttSoundAndDuringACallNoSoundPlays() throws Exception {
		try {
			// A null owner reads the static soundPool field.
			SoundPool sounds = field(SoundManager.class, null, "soundPool");
			phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
			click(R.id.cb_publicChannelsType);
			// While a call is off-hook, switching the role plays no switch sound.
			assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.snd_switch));
			phoneState(TelephonyManager.EXTRA_STATE_IDLE);
			click(R.id.cb_publicChannelsType);
			assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.snd_switch));

			serverWithPeer();
			phoneState(TelephonyManager.EXTRA_STATE_RINGING);
			ptt(true);
			MediaPlayer startSound = field(MainActivity.class, activity, "startTalkPlayer");
			// During ringing, pressing PTT does not start the start-talk sound.
			assertFalse(startSound.isPlaying());
			ptt(false);
		} finally {
			// The idle state is restored even if an assertion fails, so other tests start without
			// a call.
			phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		}
	}
}
