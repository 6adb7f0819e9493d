package com.zalrizo.personalmobileradio;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.score.rahasak.utils.OpusEncoder;
import com.zalrizo.chord.ChordManager;
import com.zalrizo.chord.StatusListener;
import com.zalrizo.personalmobileradio.config.Levels;
import com.zalrizo.personalmobileradio.components.BatteryMeterImage;
import com.zalrizo.personalmobileradio.components.WlanMeterImage;
import com.zalrizo.personalmobileradio.model.Role;
import com.zalrizo.personalmobileradio.service.ServiceChannel;
import com.zalrizo.personalmobileradio.service.ServiceItem;
import com.zalrizo.personalmobileradio.e.SoundException;
import com.zalrizo.personalmobileradio.e.SoundManager;
import com.zalrizo.personalmobileradio.utils.DeviceInfo;
import com.zalrizo.personalmobileradio.utils.Dialogs;
import com.zalrizo.personalmobileradio.utils.IpValidator;
import com.zalrizo.personalmobileradio.utils.Logger;
import com.zalrizo.personalmobileradio.views.ChannelItem;
import com.zalrizo.personalmobileradio.views.ChannelsManagerView;
import com.zalrizo.personalmobileradio.views.InterfacesView;
import com.zalrizo.personalmobileradio.views.LCDView;
import com.zalrizo.personalmobileradio.views.NodeItem;
import com.zalrizo.personalmobileradio.views.NodesList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends RadioActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener, ServiceChannel, ViewNode, ViewTree {

	// all known nodes by node name
	private static HashMap<String, NodeItem> nodeViews;

	// timer handler for LEDs and display
	private static ChordMessageHandler handler;

	private ChordManager chord;

	// PTT button or volume key is held down
	private boolean pttPressed;

	// cb_start, cb_privateChannelsType, cb_publicChannelsType
	private CheckBox startCheckBox;
	private CheckBox privateChannelsCheckBox;
	private CheckBox publicChannelsCheckBox;
	private Button channelsSpinnerButton;
	private Button pttButton;
	private Button bellButton;
	private ImageView recLed;
	private ImageView txLed;
	private ImageView rxLed;

	// true while the microphone is being recorded and sent
	private boolean recording;

	// main layout of whole working area
	private View mainView;
	private LCDView lcdView;

	private Button infoButton;
	private Button settingsButton;

	private View fullDuplexIndicator;

	// network state-related resources
	private ImageView apImage;
	private WlanMeterImage wlanMeter;
	private BatteryMeterImage batteryMeter;

	private int currentInterface;

	public static MainActivity instance;

	// time left to show the continuous transmission state
	private int continuousTimer;
	private TextView continuousInfoView;

	private static int lastBackgroundRes;
	private static int screenTimeout;

	private static boolean apEnabled;

	private static RelativeLayout nodesListLayout;

	private InterfacesView interfacesView;
	private WifiConfiguration apConfig;

	private WifiConfiguration userWifiConfig;

	public static MainActivity getInstance() {
		return instance;
	}

	// flag indicates system in process of exiting
	boolean exiting;
	// current role of this node
	Role nodeRole;
	private final String logTag = "MainPMR";

	private WifiManager wifiManager;
	/**
	 * Index 0 is record, 1 is transmit, 2 is receive.
	 */
	private boolean ledStates[] = new boolean[3];

	private PowerManager.WakeLock wakeLock = null;
	private final int startDelay = 3000;

	// start PTT message(signal) playback and PTT
	private MediaPlayer startTalkPlayer;

	// current hotspot connection state
	private int connectionState = 1;

	private String localNodeName;

	private String localIp;

	// receiver to listen command from preference activity
	private BroadcastReceiver prefsReceiver = new BroadcastReceiver() {
		// react on preference change command
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Preferences.FULL_DUPLEX_ACTION)) {
				boolean fdState = intent.getBooleanExtra("state", false);
				Logger.debug(logTag, "[prefs broadcast] fd state " + fdState);
				setFullDuplexIndicator(fdState);
			}
		}
	};

	private boolean pttOutside;

	private void startTalking() {
		// no nodes selected
		if (!lcdView.hasCheckedNode()) {
			// warn about missing nodes unless a dialog is already shown
			if (!Dialogs.isDialogShown())
				Dialogs.showAlert(this, getString(R.string.noneNodeSelectedToTalk));
		} else {
			handlePttDown();
		}
	}

	/**
	 * Clear any selection of nodes from the list.
	 */
	private void resetLcdSelection() {
		// update UI immediately
		lcdView.reset();
		setButtonsEnabled(false);
	}

	/**
	 * Initiate new thread which sends a ring alert to all checked nodes.
	 */
	private void makeRingCall() {
		Logger.info(logTag, "makeRingCall() calling...");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				chord.sendRingToNodes(lcdView.getListOfCheckedNodes());
			}
		});
		// start initiated thread
		t.start();
	}

	/**
	 * Schedule repeatable tick for LEDs handling
	 */
	private void scheduleTick() {
		Message msg = Message.obtain();
		msg.what = 0;
		handler.sendMessageDelayed(msg, 500);
	}

	private boolean isChordStarted() {
		return chordStarted;
	}

	private boolean chordStarted;

	/**
	 * Write suitable actions to the app exit process
	 **/
	private void exitApplication() {
		// Guards against running twice, as onBackPressed confirm calls this and onDestroy calls it
		// again after finish().
		if (exiting) {
			return;
		}
		exiting = true;
		Logger.debug(logTag, "exitApplication()");

		SoundManager.releasePool();
		if (startTalkPlayer != null) {
			startTalkPlayer.release();
		}
		startTalkPlayer = null;
		stopChord();
		chord.clearMessageSender();
		ChordManager.reset();
		nodeViews.clear();
		// nodeViews and handler are nulled; later callbacks using them would throw.
		nodeViews = null;
		handler.removeMessages(0);
		handler = null;
		// prefsReceiver is never null, so this always unregisters the receiver registered in
		// onCreate.
		if (prefsReceiver != null) {
			unregisterReceiver(prefsReceiver);
		}
		interfacesView.unregisterReceiver();
		// reconnect to the user's previous Wi-Fi network
		restoreUserWifiConfig();
	}

	/**
	 * Get audio-sampling rate: 16000 Hz when compressed, otherwise 8000 Hz.
	 * 
	 * @return int audio sample rate
	 */
	private int getAudioSampleRate() {
		// The rate depends on isCompressed(), which always returns false, so this currently yields
		// 8000.
		if (isCompressed()) {
			return 16000;
		} else
			return 8000;

	}

	/**
	 * Acquire a full wake lock, re-acquiring it if already held.
	 */
	private void acquireWakeLock() {
		// The lock is created once and reused; a held lock is released first so it is held at most
		// once.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"PMR Lock");
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock.acquire();
	}

	/**
	 * Release the wake lock if held.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			Logger.debug(logTag, "releaseWakeLock");
			wakeLock.release();
		}
	}

	/*
	 * ------------------------ PTT logic -----------------------------------------
	 */
	private void handlePttDown() {
		// With the squelch sound enabled, recording starts from onCompletion() after the start
		// sound ends, and only if PTT is still held.
		if (isSquelchOnPttPush()) {
			// play the start sound, recording starts in onCompletion()
			playStartSound();
		} else {
			// if PTT button pressed
			if (pttPressed) {
				startRecording();
			}
		}
	}

	private void handlePttUp() {
		// stop recording
		if (isRecording()) {
			// finger was moved off the button: keep transmitting
			if (pttOutside) {
				// Releasing with the finger off the button keeps recording; continuousTimer only
				// drives how long the notice stays visible.
				continuousTimer = 3000;
				showTransmissionEnabled(true);
			} else {
				stopRecording();
				if (isSquelchOnPttRelease()) {
					playEndTalkSound();
				}
			}
		}
	}

	private void playStartSound() {
		SoundManager.stopAll();
		// no start sound during a phone call
		if (CallReceiver.isTalking() || CallReceiver.isRinging()) {
			return;
		}
		// The sound plays if the setting forces it, otherwise only when not muted; muted, talking
		// starts at once as if the sound had ended.
		if (MyApplication.isIgnoreSilentMode()) {
			startTalkPlayer.start();
		} else if (!SoundManager.isSilent()) {
			startTalkPlayer.start();
		} else {
			onCompletion(startTalkPlayer);
		}
	}

	/** ------------------------ PTT logic ----------------------------------------- */

	// background task recording the microphone
	private RecordingTask recordingTask;

	/**
	 * Start recording BG thread, which sends audio samples while the button is
	 * pushed.
	 */
	private void startRecording() {
		Logger.debug(logTag, "[startRecording]");
		// prevent parallel threads
		if (recordingTask != null
				&& recordingTask.getStatus() == AsyncTask.Status.RUNNING) {
			Logger.debug(logTag,
					"[startRecording] previous task still runing - shouldn't happen");
			// stop anyway
			stopRecording();
			return;
		}

		recordingTask = new RecordingTask();
		// Set before the task starts, so a PTT release that comes first stops it.
		recording = true;
		recordingTask.execute();
		// main control buttons are disabled while sending data
		setControlsClickable(false);
		// red LED on while recording
		markLedActive(0, true);
		vibrateOnPttPress();
	}

	/**
	 * Stop receiving audio samples from microphone.
	 */
	private void stopRecording() {
		Logger.debug(logTag, "stopRecording");
		recording = false;
		setControlsClickable(true);
		markLedActive(0, false);
	}

	/**
	 * @return true if system in a recording process.
	 */
	private boolean isRecording() {
		return recording;
	}

	/**
	 * Show warning of missing selected listener/nodes
	 */
	private void showMissingNodes() {
		final String msg = getString(R.string.missingNodes);
		Dialogs.showMessage(msg);
	}

	/**
	 * Scans for the "Personal Mobile Radio" access point.
	 **/
	private boolean scanForApSsid() {
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);
		boolean isApAvailable = false;
		try {
			wifiManager.startScan();
			// Scan results are read 300 ms after starting the scan, so they may be those of an
			// earlier scan.
			Thread.sleep(300);
		} catch (Exception e) {
		}
		List<ScanResult> scanResults = wifiManager.getScanResults();
		if (scanResults != null) {
			Logger.debug(logTag, "available networks size " + scanResults.size());
			for (ScanResult network : scanResults) {
				Logger.debug(logTag, ">> ssid " + network.SSID);
				if (network.SSID != null
						&& network.SSID.equals("Personal Mobile Radio")) {
					isApAvailable = true;
					Logger.debug(logTag, "AP Personal Mobile Radio is available");
					break;
				}
			}
		}
		if (!isApAvailable)
			Logger.debug(logTag, "AP Personal Mobile Radio NOT detected");
		return isApAvailable;
	}

	/**
	 * @return true if already connected to the "Personal Mobile Radio" AP.
	 **/
	private boolean isConnectedToAp() {
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);

		if (wifiManager.isWifiEnabled()) {
			WifiInfo currentConnection = wifiManager.getConnectionInfo();
			// Connection SSIDs are usually reported quoted, so quotes are dropped before comparing.
			if (currentConnection != null && currentConnection.getSSID() != null
					&& currentConnection.getSSID().replace("\"", "").equals("Personal Mobile Radio")
					) {
				Logger.debug(logTag, "already connected to AP Personal Mobile Radio");
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the network of the "Personal Mobile Radio" AP if connected to it.
	 **/
	private void disconnectFromAp() {
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo currentConnection = wifiManager.getConnectionInfo();
			if (currentConnection != null && currentConnection.getSSID() != null
					&& currentConnection.getSSID().replace("\"", "").equals("Personal Mobile Radio")
					) {
				Logger.debug(logTag, "[remove] connected to AP Personal Mobile Radio");
				wifiManager.removeNetwork(currentConnection.getNetworkId());
				wifiManager.saveConfiguration();
			}
		}
	}

	private void removeCustomAp() {
		// only if the custom AP was created
		if (apEnabled && apConfig != null) {
			Logger.debug(logTag, "removing custom AP...");
			wifiManager = (WifiManager) getApplicationContext().getSystemService(
					WIFI_SERVICE);
			boolean result = false;
			try {
				Method setWifiApEnabled = wifiManager.getClass().getMethod(
						"setWifiApEnabled", WifiConfiguration.class,
						boolean.class);
				result = (Boolean) setWifiApEnabled.invoke(wifiManager,
						apConfig, false);
				Logger.debug(logTag, "PMR AP removed " + result);
				apEnabled = false;
				updateWlanMeter(apEnabled);

				// also change AP configuration into default state
				apConfig.SSID = "Android";
				Method mSetWifiApEnabled = wifiManager.getClass().getMethod(
						"setWifiApConfiguration", WifiConfiguration.class);
				boolean res = (Boolean) mSetWifiApEnabled.invoke(wifiManager,
						apConfig);
				Logger.debug(logTag, "ap config changed" + res);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Configure WiFi using SSID "Personal Mobile Radio" and WPA/WPA2 PSK.
	 **/
	private void connectToCustomAp() {
		Logger.debug(logTag, "[connectToCustomAP]");
		WifiConfiguration wifiConfig = new WifiConfiguration();

		// Station configs need the SSID and key in quotes; the AP config below uses them unquoted.
		wifiConfig.SSID = "\"Personal Mobile Radio\"";
		wifiConfig.status = WifiConfiguration.Status.ENABLED;
		wifiConfig.hiddenSSID = false;
		wifiConfig.preSharedKey = "\"1111111111\"";

		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);
		int netId = wifiManager.addNetwork(wifiConfig);
		Logger.debug(logTag, "addNetwork() " + netId);
		boolean res = wifiManager.enableNetwork(netId, true);
		Logger.debug(logTag, "enableNetwork() " + res);
		boolean statusSaved = wifiManager.saveConfiguration();
		Logger.debug(logTag, "saveConfiguration() " + statusSaved);
		wifiManager.setWifiEnabled(true);

		if (netId != -1 && res && statusSaved) {
			Logger.debug(logTag, "NEW AP Changed OK");
		} else {
			Logger.debug(logTag, "NEW AP Changed FAILED");
		}

		List<WifiConfiguration> result = wifiManager.getConfiguredNetworks();
		if (result != null) {
			for (WifiConfiguration config : result) {
				// Configured SSIDs are stored quoted, so quotes are dropped before comparing.
				if (config.SSID != null
						&& config.SSID.replace("\"", "").equals("Personal Mobile Radio")) {
					final String str = getString(R.string.ap_connectedOK);
					Dialogs.showMessage(str);
					break;
				}
			}
		}
	}

	/**
	 * Reconnect to the user's Wi-Fi network saved on start.
	 **/
	private void restoreUserWifiConfig() {
		Logger.debug(logTag, "[restoreUserWifiConfig]");
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);
		// Wi-Fi is turned off even when no user network was saved, so exit leaves it off in that
		// case.
		wifiManager.setWifiEnabled(false);
		if (userWifiConfig == null)
			return;
		try {
			wifiManager.disconnect();
			// restore user config "id"
			wifiManager.enableNetwork(userWifiConfig.networkId, true);
			wifiManager.reconnect();

			// re-enable it back
			wifiManager.setWifiEnabled(true);
			Logger.debug(logTag,
					"restore user wifi configuration: netId "
							+ userWifiConfig.networkId + ", ssid "
							+ userWifiConfig.SSID);

		} catch (Exception e) {
		}
	}

	/**
	 * Save the configuration of the currently connected Wi-Fi network.
	 **/
	private void saveUserWifiConfig() {
		Logger.debug(logTag, "[saveUserWifiConfig]");
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);
		if (wifiManager.getConnectionInfo() != null) {
			Logger.debug(logTag, "connected");
			try {
				// getting connected ap from wifi manager
				WifiInfo currentWifi = wifiManager.getConnectionInfo();
				if (currentWifi != null && currentWifi.getSSID() != null) {
					Logger.debug(logTag, "wifiinfo for connected ssid "
							+ currentWifi.getSSID());
					List<WifiConfiguration> configuredWifi = wifiManager
							.getConfiguredNetworks();
					if (configuredWifi != null) {
						for (WifiConfiguration config : configuredWifi) {
							Logger.debug(logTag, ">> found configured ssid "
									+ config.SSID);
							// Configured SSIDs are quoted, so a substring match is used against
							// the connection's SSID.
							if (config.SSID.indexOf(currentWifi.getSSID()) != -1) {
								userWifiConfig = config;
								Logger.debug(logTag,
										"successfully backuped user wifi config for ssid "
												+ userWifiConfig.SSID);
								break;
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Read a public field of an object by reflection.
	 **/
	public static Object getFieldValue(Object obj, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		Field field = obj.getClass().getField(fieldName);
		return field.get(obj);
	}

	/**
	 * Mark a LED as active for the next tick; the record LED is set directly.
	 **/
	private void markLedActive(int ledId, boolean active) {
		// The array entry is set true even when active is false; only the record LED (index 0)
		// uses the argument, the tx/rx flags are cleared by the tick.
		ledStates[ledId] = true;
		if (ledId == 0) {
			setRecLed(active);
		}
	}

	/**
	 * Switch roles depending on user choice.
	 * 
	 * @param role
	 *            new role to set
	 */
	private void setNodeRole(Role role) {
		Logger.debug(logTag, "node-role  changed to " + role);
		this.nodeRole = role;
		if (this.nodeRole == Role.SERVER) {
			Logger.info(logTag, "--- PMR SERVER ROLE enabled ---");
			privateChannelsCheckBox.setChecked(true);
			publicChannelsCheckBox.setChecked(false);
		}
		if (this.nodeRole == Role.CLIENT) {
			Logger.info(logTag, "--- PMR CLIENT ROLE enabled ---");
			privateChannelsCheckBox.setChecked(false);
			publicChannelsCheckBox.setChecked(true);
		}
	}

	/**
	 * Set the "ipAssignment" field of a Wi-Fi configuration by reflection.
	 **/
	public static void setIpAssignment(Object ipAssignment,
			WifiConfiguration wifiConf) throws IllegalAccessException,
			NoSuchFieldException {
		setFieldValue(wifiConf, ipAssignment, "ipAssignment");
	}

	/**
	 * Set a public field of an object by reflection.
	 **/
	public static void setFieldValue(Object obj, Object value, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		Field field = obj.getClass().getField(fieldName);
		field.set(obj, value);
	}

	/**
	 * Sets IP address & network prefix length in the link properties of a
	 * Wi-Fi configuration by reflection.
	 * 
	 * @param localAddress
	 * @param prefixLength
	 * @param wifiConf
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static void setStaticAddress(InetAddress localAddress,
			int prefixLength,
			WifiConfiguration wifiConf) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		// Returns quietly when the config has no linkProperties field value; a missing field
		// throws instead.
		Object linkProperties = getFieldValue(wifiConf, "linkProperties");
		if (linkProperties == null)
			return;

		Class laClass = Class.forName("android.net.LinkAddress");
		Constructor laConstructor = laClass.getConstructor(new Class[] {
				InetAddress.class, int.class });
		Object linkAddress = laConstructor.newInstance(localAddress,
				prefixLength);

		ArrayList mLinkAddresses = (ArrayList) getDeclaredFieldValue(
				linkProperties, "mLinkAddresses");
		// Replaces all addresses with just this one.
		mLinkAddresses.clear();
		mLinkAddresses.add(linkAddress);
	}

	/**
	 * Set the gateway route in the link properties of a Wi-Fi configuration by
	 * reflection.
	 **/
	public static void setGateway(InetAddress gateway,
			WifiConfiguration wifiConf) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		Object linkProperties = getFieldValue(wifiConf, "linkProperties");
		if (linkProperties == null)
			return;

		Class routeInfoClass = Class.forName("android.net.RouteInfo");
		Constructor routeInfoConstructor = routeInfoClass
				.getConstructor(new Class[] { InetAddress.class });
		Object routeInfo = routeInfoConstructor.newInstance(gateway);

		ArrayList mRoutes = (ArrayList) getDeclaredFieldValue(linkProperties,
				"mRoutes");
		mRoutes.clear();
		mRoutes.add(routeInfo);
	}

	/**
	 * Asks for runtime permissions on API 23 and above.
	 **/
	private void requestPermissionsIfNeeded() {
		// Runtime permissions exist from API 23.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (!hasRecordPermission())
				requestPermissions();
		}
	}

	private boolean hasRecordPermission() {
		int mRecordAudio = ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO);
		if (mRecordAudio == PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}

	/**
	 * Ask for runtime permissions.
	 **/
	private void requestPermissions() {
		final String[] params = {
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.INTERNET,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.CHANGE_NETWORK_STATE,
				Manifest.permission.WAKE_LOCK,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};
		ActivityCompat.requestPermissions(this, params,
				101);
	}

	/**
	 * Read a declared (possibly private) field of an object by reflection.
	 **/
	public static Object getDeclaredFieldValue(Object obj, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		// getDeclaredField only finds fields declared on the object's own class, not inherited
		// ones.
		Field field = obj.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(obj);
	}

	/**
	 * Set the "proxySettings" field of a Wi-Fi configuration by reflection.
	 **/
	public static void setProxySettings(Object proxySettings,
			WifiConfiguration wifiConf) throws IllegalAccessException,
			NoSuchFieldException {
		setFieldValue(wifiConf, proxySettings, "proxySettings");
	}

	/**
	 * Replace the DNS servers in the link properties of a Wi-Fi configuration
	 * by reflection.
	 **/
	public static void setDnsServer(InetAddress dns, WifiConfiguration wifiConf)
			throws IllegalAccessException, NoSuchFieldException {
		Object linkProperties = getFieldValue(wifiConf, "linkProperties");
		if (linkProperties == null)
			return;

		ArrayList mDnses = (ArrayList) getDeclaredFieldValue(linkProperties,
				"mDnses");
		mDnses.clear();
		mDnses.add(dns);
	}

	/**
	 * Show the first characters of the AP network name.
	 * 
	 * @param name
	 */
	private void setSsidLabel(String name) {
		if (name == null)
			name = "";
		// Shows at most five characters, e.g. "Personal" becomes "Perso"; quotes are then removed,
		// so a quoted SSID may show four.
		String temp = name.length() > 5 ? name.substring(0, 5) : name;
		temp = temp.replace("\"", "");
		ssidView.setText(temp);
	}

	/**
	 * Rebuild the nodes list on the LCD from the chord services.
	 * 
	 * @param fromNode
	 *            String represents name of node we calling from
	 * @param nodeIp
	 *            ip of that node
	 */
	private void refreshLcdNodesList(String fromNode, String nodeIp) {
		Logger.info(logTag, "refreshLCDNodesList()  fromNode " + fromNode);
		lcdView.clearNodes();

		List<String> serviceNameList = chord.getServiceNames();
		NodesList confirmedList = new NodesList();

		// Every service name is rebuilt as an active NodeItem; nodeViews keeps entries for nodes
		// that later leave.
		for (String nodeName : serviceNameList) {
			String serviceIp = chord.getNodeIpAddress(nodeName);
			ServiceItem.ServiceDetails nodeDetails = chord.getNodeProfile(nodeName);
			// Assumes getNodeProfile returns non-null for each listed service.
			NodeItem item = new NodeItem(nodeName, serviceIp, true,
					nodeDetails.getStationName());
			nodeViews.put(nodeName, item);
			if (serviceIp != null) {
				item.ip = serviceIp;
			}
			confirmedList.add(item);
		}
		lcdView.setNodesList(confirmedList);
	}

	/**
	 * Starts chord on the given interface after a short pause; unchecks the
	 * start box on failure.
	 * 
	 * @param interfaceId
	 */
	private void checkInterfaceStarted(final int interfaceId) {
		try {
			// Blocks the calling thread 600 ms before start; when called from a dialog or click
			// this is the UI thread.
			Thread.sleep(600);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		int res = startChord(interfaceId);
		Logger.info(logTag, "start chord result for interface " + interfaceId);
		// Any non-zero result is failure: the start box is unchecked, the wake lock released, chord
		// stopped and an alert shown.
		if (res != 0) {
			startCheckBox.setChecked(false);
			releaseWakeLock();
			chord.stop();
			Dialogs.showAlert(this, getString(R.string.failedToConnectSelInterface));
		}
	}

	private TextView ssidView;

	private ViewNode currentView;

	private void setViewInstance(ViewNode viewInstance, Object data) {
		Logger.debug(logTag, "setViewInstance: " + viewInstance.getViewName());
		onScreenPowerOn(mainView);

		currentView = viewInstance;
		// The main view enables all controls; a child view disables them and receives the data.
		boolean enabled = viewInstance instanceof MainActivity;
		if (!enabled) {
			// pass the data to the shown child view
			viewInstance.onShow(data);
		}
		startCheckBox.setClickable(enabled);
		privateChannelsCheckBox.setClickable(enabled);
		publicChannelsCheckBox.setClickable(enabled);
		pttButton.setClickable(enabled);
		bellButton.setClickable(enabled);
		lcdView.setListEnabled(enabled);
	}

	// -----------------LED state managment
	/**
	 * Set RED led<br>
	 * <br>
	 * 
	 * @param recording
	 */
	private void setRecLed(boolean recording) {
		recLed.setImageResource(recording ? R.drawable.led_on_red
				: R.drawable.led_off);
	}

	public String getDeviceName() {
		return DeviceInfo.getDeviceName();
	}

	public int startChord(int interfaceId) {
		final int id = interfaceId;
		// The wake lock is held for the whole chord session and released in stopChord(), or at
		// once when the start fails.
		acquireWakeLock();
		int result = 0;
		try {
			// The listener fires the error or started callback; chordStarted is only set true in
			// the started callback.
			result = chord.start(interfaceId, new StatusListener() {
				@Override
				public void onError(String nodeName, int errorCode) {
					Logger.info(logTag, "onError()");
					chordStarted = false;
					lcdView.setNodeName(null, null);
					lcdView.setInterfaceName(null);
					lcdView.clearNodes();
					Dialogs.showMessage(String.format(getString(
							R.string.err_unableConnectTointerface), errorCode));
					setButtonsEnabled(chordStarted);
				}

				@Override
				public void onStarted(String nodeName,
						int port, String ip) {

					localIp = chord.getLocalIp();
					localNodeName = nodeName;
					Logger.info(logTag, "onStarted chord, local host IP "
							+ localIp + ", nodeName: " + nodeName);
					chordStarted = true;
					setCurrentInterface(id);
					lcdView.setInterfaceName(id);
					playConnectedSound();
					lcdView.setNodeName(localNodeName, localIp);
					setButtonsEnabled(chordStarted);
				}
			}, getAudioSampleRate());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	// notify network interface state change
	public void onNetworkStateChanged(int type, int state) {
		networkConnected = type == 1;
		if (chord != null) {
			interfacesView.setInterfaces(chord.getSupportedTypes());
		}
		lcdView.setNetworkState(networkConnected);

	}

	private boolean networkConnected;

	// node left the network
	@Override
	public synchronized void onNodeLeft(ServiceItem info, String reason) {
		Logger.info(logTag, "onNodeLeft >> nodeName " + info.getServiceName() + ", reason: " + reason);
		onScreenPowerOn(null);
		playNodeLeftSound();
		Logger.info(logTag, "LEFT NODE name " + info.getServiceName() + " with IP "
				+ info.getIp() + " and port: " + info.getPort());
		refreshLcdNodesList(info.getServiceName(), info.getIp());
	}

	@Override
	public void onViewHide(ViewNode instance) {
		Logger.debug(logTag, "onViewHide: " + instance.getViewName());
		setViewInstance(this, null);
	}

	@Override
	public void onBack(ViewNode selectedChild, Object dataGot) {
	}

	@Override
	public void onViewAction(ViewNode instance, int selection, Object otherData) {
		onScreenPowerOn(mainView);
		if (instance instanceof InterfacesView) {
			// 1001 creates the custom AP; 2001 connects to it unless chord is running.
			if (selection == 1001) {
				createCustomAp();
			}

			if (selection == 2001) {
				if (!isChordStarted()) {
					connectToAp();
				}
			}
		}
	}

	@Override
	public void onViewChanged(ViewNode view, Object data) {
		Logger.debug(logTag, "onViewChanged: " + view.getViewName());
		onScreenPowerOn(mainView);
		if (view instanceof InterfacesView) {
			Logger.debug(logTag, "onViewChanged - interfaces");
			final Integer selected = (Integer) data;
			// -999 means no interface was chosen
			if (selected.intValue() != -999) {
				Logger.debug(logTag, "onViewChanged - selected interface is " + selected);
				// a client on interface 2 needs the host address entered
				if (selected.intValue() == 2 && nodeRole == Role.CLIENT) {
					Dialogs.showInput(this,
							getString(R.string.provideipaddress),
							new Dialogs.DialogCallback() {
								@Override
								public void onCancel() {
									startCheckBox.setChecked(false);
								}

								@Override
								public void onConfirm(String input) {
									if (!IpValidator.isValid(input)) {
										String message = getString(R.string.ipaddressinvalid);
										Dialogs.showAlert(MainActivity.this, message);
										startCheckBox.setChecked(false);
										return;
									}
									MyApplication.saveIpAddress(input);
									checkInterfaceStarted(selected.intValue());
								}
							}, MyApplication.getIpAddress());
					return;
				}
				checkInterfaceStarted(selected.intValue());
				return;
			}
			startCheckBox.setChecked(false);
			return;
		}
		if (view instanceof ChannelsManagerView) {
			if (data == null) {
				return;
			}
			ChannelItem channel = (ChannelItem) data;
			Integer channelData = (Integer) channel.tag;
			String channelName = channel.channelName;
		}
	}

	/**
	 * Ring call received from a node; shown only for known nodes that are
	 * checked, or always when the setting allows it.
	 */
	@Override
	public synchronized void onRingCallReceived(final String fromNode, final String nodeIp) {
		Logger.info(logTag, "onRingCallReceived() fromNode: " + fromNode
				+ ", ip: " + nodeIp);
		// Ring calls from unknown nodes are ignored; known ones show only if checked or the
		// silent-mode override is set.
		if (lcdView.hasNode(fromNode)
				&& (lcdView.isNodeChecked(fromNode) || MyApplication
						.readIgnoreSilentMode())
		) {
			playIncomingCallSound();
			// Assumes nodeViews has an entry for every node known to the LCD, which
			// refreshLcdNodesList keeps in step.
			final String alias = nodeViews.get(fromNode).alias != null ? nodeViews
					.get(fromNode).alias : fromNode;
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialogs.cancelMessage();
					Dialogs.showMessage(String.format(
							getString(R.string.calling), alias));
				}
			});
		}

	}

	@Override
	public void onDataReceived(String nodeId, String nodeIp, int type) {
		Logger.info(logTag, "onDataReceived() node: " + nodeId + ", senderIP: " + nodeIp
				+ ", messageType: " + type);
		// Types 4 and 5 are ignored and do not light the receive LED.
		if (type == 4 || type == 5) {
			return;
		}

		// light the receive LED only for data from checked nodes
		for (NodeItem selectedItem : lcdView.getListOfCheckedNodes()) {
			// Matched by IP, so a NodeItem with a null ip would throw here.
			if (selectedItem.ip.equals(nodeIp)) {
				markLedActive(2, true);
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onScreenPowerOn(null);
					}
				});
			}
		}
	}

	@Override
	public void onAudioSocketClosed(String nodeName, String nodeIp, String message) {
		Logger.info(logTag, "onAudioSocketClosed() node " + nodeName + ", ip " + nodeIp
				+ ", reason ");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onMetaDataReceived(String fromNode, String nodeIp,
			HashMap<String, String> message) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Audio data bytes received from a node.
	 * 
	 * @param nodeName
	 * @param remoteIp
	 * @param audioData
	 */
	@Override
	public void onAudioSamplesReceived(String nodeName, String remoteIp, final byte[] audioData) {
		Logger.debug(logTag, "onAudioSamplesReceived() from node: " + nodeName
				+ ", samples size: " + audioData.length);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Called when a node joined or failed to join the network.
	 * 
	 * @param fromNode
	 *            String id of node
	 * @param success
	 *            true when the local node is added
	 * @param nodeIp
	 *            String ip of node
	 * @param port
	 *            int number of port
	 * @param reason
	 *            int result code
	 */
	@Override
	public synchronized void onNodeJoined(String fromNode, boolean success,
			String nodeIp, int port, int reason) {
		Logger.debug(logTag, "onNodeJOINED mChord " + chord + ", fromNode "
				+ fromNode + ", nodeIP " + nodeIp + ", port: " + port
				+ ", adding local node? " + success);

		onScreenPowerOn(null);
		// A null IP means the node could not be reached at all, so a different message is shown.
		if (nodeIp != null) {
			if (!success) {
				playNodeJoinedSound();
			}
			// if error during join to network
			if (reason == -20) {
				String msg = String.format(
						getString(R.string.err_unableJoinNodeToNetworkHost),
						fromNode);
				Dialogs.showAlert(MainActivity.this, msg);
			} else if (reason == -21) {
				String msg = String.format(
						getString(R.string.err_unableJoinNodeToNetworkSocket),
						fromNode);
				Dialogs.showAlert(MainActivity.this, msg);
			}
		} else {
			String msg = String
					.format(getString(R.string.err_unableToConnectNode),
							fromNode);
			Dialogs.showAlert(MainActivity.this, msg);
		}
		// Only code -99 rebuilds the list; join errors -20 and -21 only show alerts.
		if (reason == -99) {
			refreshLcdNodesList(fromNode, nodeIp);
		}
	}

	public static void onScreenPowerOn(View v) {
		screenTimeout = 60000;
		int resource = MyApplication.getDisplayColorResource();
		if (lastBackgroundRes != resource) {
			lastBackgroundRes = resource;
			setDisplayBackground(resource);
		}
	}

	/**
	 * Shows or hides the AP icon.
	 * 
	 * @param visible
	 */
	public void setApImageVisible(final boolean visible) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				apImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@Override
	public void onShow(Object... params) {
		onScreenPowerOn(mainView);
	}

	/**
	 * Accepts audio from a checked and active node, unless recording without
	 * full duplex.
	 */
	@Override
	public boolean acceptAudioFrom(String senderIp) {
		Logger.debug(logTag, "!isAudioRecorded()" + isRecording() + " senderIP: " + senderIp);
		// Incoming audio is accepted while recording only in full-duplex mode, and only from a
		// checked, active node.
		if (!isRecording() || MyApplication.refreshFullDuplex()) {
			for (NodeItem selectedItem : lcdView.getListOfCheckedNodes()) {
				if (selectedItem.ip.equals(senderIp) && selectedItem.isChecked()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Records the microphone on a background thread and sends the audio to
	 * the checked nodes.
	 */
	private class RecordingTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			Logger.debug(logTag, "[recording] starting bg task...");
			// isCompressed() always returns false here, so encoding is never used and the rate is
			// always 8000 Hz.
			boolean encoded = isCompressed();
			int minBufferSize = 0;
			AudioRecord tmpRecorder = null;
			int READ_BLOCK_SIZE = 0;
			int sampleRate = getAudioSampleRate();
			OpusEncoder mEncoder = null;
			try {
				minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				tmpRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
						sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
						minBufferSize);
				byte readBuf[] = null;
				byte encBuf[] = null;

				if (MyApplication.isNoiseReduction()) {
					try {
						noiseSuppressor = NoiseSuppressor.create(tmpRecorder
								.getAudioSessionId());
						Logger.debug(logTag, "Noise reduction is ON");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (encoded) {
					// Compressed mode reads fixed 320-byte blocks: 160 mono 16-bit samples, which at
					// 16000 Hz is 10 ms of audio per encoder call.
					READ_BLOCK_SIZE = 320;
					readBuf = new byte[READ_BLOCK_SIZE];
					// buffer for the encoded audio data
					encBuf = new byte[1024];
					mEncoder = new OpusEncoder();
					// 1 channel (mono)
					mEncoder.init(sampleRate, 1, 2048);
				} else {
					// Unencoded mode reads whole minimum-size buffers, so block size depends on
					// the device and sample rate.
					READ_BLOCK_SIZE = minBufferSize;
					readBuf = new byte[READ_BLOCK_SIZE];
				}
				tmpRecorder.startRecording();

				// Loops until recording is cleared by stopRecording() on the UI thread or by the
				// empty-node branch below; the AudioRecord is stopped in finally either way.
				while (recording) {
					int recorderState = tmpRecorder.read(readBuf, 0, readBuf.length);

					if (lcdView.getListOfCheckedNodes().size() > 0) {
						// SEND DATA BLOCK TO NODES LISTED
						boolean messageSent = false;
						if (encoded) {
							// 160 is the sample count per frame, half of the 320-byte read buffer,
							// since each sample takes two bytes.
							int encSize = mEncoder.encode(readBuf, 160,
									encBuf);
							Logger.debug(logTag,
									"raw recording bytes read size: " +
											recorderState
											+ ", after compressing buffer length is (bytes): "
											+ encSize);

							// Only the first encSize bytes of the 1024-byte buffer hold encoded
							// data, so a trimmed copy is sent rather than the whole buffer.
							byte[] encBufActual = Arrays.copyOf(encBuf, encSize);

							messageSent = chord.sendBytesToNodes(
									lcdView.getListOfCheckedNodes(),
									encBufActual);

						} else {

							Logger.debug(logTag,
									"NOT compressed recorded audio bytes count to send: "
											+ readBuf.length);
							messageSent = chord.sendBytesToNodes(
									lcdView.getListOfCheckedNodes(), readBuf);
						}
						if (messageSent) {
							// transmit LED on if at least 1 audio buffer sent
							markLedActive(1, true);
						}
					} else {
						// no nodes checked: stop recording
						stopRecording();
						showMissingNodes();
					}

					// Each pass posts progress so onProgressUpdate runs on the UI thread.
					publishProgress(0);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// The recorder is stopped even when setup or a read throws, since errors are
				// caught as Throwable and only logged.
				if (tmpRecorder != null) {
					tmpRecorder.stop();
					tmpRecorder.release();
				}
				if (mEncoder != null) {
					// Releases the encoder once the loop ends; it is only created in compressed mode.
					mEncoder.close();
				}
			}

			return null;
		}

		protected void onRecordingProgress(Integer... progress) {
		}

		/**
		 * Runs on the UI thread after doInBackground returns and turns the record LED off.
		 */
		protected void onRecordingFinished(Void result) {
			Logger.debug(logTag, "[recording] executed");
			markLedActive(0, false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onRecordingProgress(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			onRecordingFinished(result);
		}
	}

	@Override
	public boolean isServer() {
		return getNodeRole() == Role.SERVER;
	}

	/**
	 * Always false, whatever the interface; callers therefore use 8000 Hz and unencoded audio.
	 */
	@Override
	public boolean isCompressed() {
		// compressed transmission is not enabled for any interface
		return false;
	}

	@Override
	public String getServerAddress() {
		return MyApplication.getIpAddress();
	}

	/**
	 * Create custom wi-fi AP with SSID "Personal Mobile Radio" and enable it
	 * once Wi-Fi is turned off.
	 **/
	protected void createCustomAp() {
		apEnabled = false;
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);

		if (wifiManager == null) {
			Dialogs
					.showMessage(getString(R.string.ap_cantCreateApWifiManger));
			return;
		}

		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

		int netId = -1;
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (config != null && config.SSID != null) {
					Logger.debug(logTag, "Network ID: "
							+ String.valueOf(config.networkId)
							+ " ; Network SSID: " + config.SSID);

					if (config.SSID.equals("Personal Mobile Radio")) {
						Logger.debug(logTag, "SSID found");
						netId = config.networkId;
						apConfig = config;
						break;
					}
				} else {
					Log.d(logTag, "ssid null");
				}
			}
		} else {
			Logger.debug(logTag, "List of WifiConfiguration is null");
		}
		// An old entry with this SSID is removed so only the fresh config is added.
		if (netId != -1) {
			Logger.debug(logTag, "removing already existed Personal Mobile Radio");
			wifiManager.removeNetwork(netId);
		}

		apConfig = new WifiConfiguration();

		apConfig.SSID = "Personal Mobile Radio";
		apConfig.preSharedKey = "1111111111";
		apConfig.hiddenSSID = false;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		// address settings for the custom AP
		Enum ipAssignmentvalue = getIpAssignmentEnum();
		Enum proxySettingsvalue = getProxySettingsEnum();
		try {
			setIpAssignment(ipAssignmentvalue, apConfig);

			setProxySettings(proxySettingsvalue, apConfig);

			setStaticAddress(InetAddress.getByName("192.168.2.100"), 24,
					apConfig);

			setGateway(InetAddress.getByName("192.168.2.1"), apConfig);

			setDnsServer(InetAddress.getByName("192.168.2.1"), apConfig);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Dialogs.showProgress(this, R.string.ap_creatingAP);
		int re = wifiManager.addNetwork(apConfig);
		if (re != -1) {
			Logger.debug(logTag, "Succeed to update the WiFi configuration: " + re);
		} else {
			Logger.debug(logTag, "Failed to update the WiFi configuration");
		}
		boolean result = wifiManager.saveConfiguration();

		if (result) {
			Logger.debug(logTag, "Succeed to save the wpa_supplicant");
		} else {
			Logger.debug(logTag, "Failed to save the wpa_supplicant");
		}
		Logger.debug(logTag, "Set wifi disabled");
		// The AP can only start once Wi-Fi is off, so it is enabled from the state receiver below.
		wifiManager.setWifiEnabled(false);
		// enables the AP once Wi-Fi is disabled; a receiver left from an earlier try goes first
		if (apStateReceiver != null) {
			unregisterReceiver(apStateReceiver);
		}
		apStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				int wifi_state = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);

				Dialogs.hideProgress();

				// Every state change hides the progress dialog, but the AP is only set up on
				// DISABLED.
				if (wifi_state == WifiManager.WIFI_STATE_DISABLED) {
					Method mSetWifiApEnabled;
					try {
						mSetWifiApEnabled = wifiManager.getClass().getMethod(
								"setWifiApEnabled", WifiConfiguration.class,
								boolean.class);
						apEnabled = (Boolean) mSetWifiApEnabled.invoke(
								wifiManager, apConfig, true);
						if (apEnabled) {
							Logger.debug(logTag, "Succeed to set wifi AP, network id ");
							String message = getString(R.string.ap_APaddedOK);
							Dialogs.showMessage(message);
							interfacesView.hideAddButton();
						} else {
							Logger.debug(logTag, "A problem occured while setting the wifi AP");
							String msg = getString(R.string.ap_connectionError);
							Dialogs.showMessage(msg);
						}
					} catch (Exception e) {
						Logger.error(logTag, "Failed to set wifi AP", e);
						String msg = getString(R.string.ap_connectionError);
						Dialogs.showMessage(msg);
					}
					updateWlanMeter(apEnabled);
				}
			}
		};

		registerReceiver(apStateReceiver, new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	private BroadcastReceiver apStateReceiver;

	/**
	 * @return the hidden WifiConfiguration.IpAssignment DHCP value, or null.
	 **/
	protected Enum getIpAssignmentEnum() {
		try {
			return Enum.valueOf((Class<Enum>) Class
					.forName("android.net.wifi.WifiConfiguration$IpAssignment"),
					"DHCP");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the hidden WifiConfiguration.ProxySettings NONE value, or null.
	 **/
	protected Enum getProxySettingsEnum() {
		try {
			return Enum.valueOf((Class<Enum>) Class
					.forName("android.net.wifi.WifiConfiguration$ProxySettings"),
					"NONE");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	class ChordMessageHandler extends Handler {
		// ticks every 500 ms: LEDs, screen timeout, continuous transmission
		// and WLAN scan
		@Override
		public void handleMessage(Message msg) {
			// LED states are latched: any markLedActive call in the last 500 ms lights the LED for
			// one tick, then the flags are cleared.
			if (msg.what == 0) {
				setTxLed(ledStates[1]);
				setRxLed(ledStates[2]);

				ledStates[1] = false;
				ledStates[2] = false;
			}

			// Reschedules itself, so the tick repeats until exitApplication() removes message 0
			// and nulls the handler.
			scheduleTick();
			// screenTimeout is reset to 60000 by onScreenPowerOn, so the display turns off after
			// about 120 idle ticks.
			screenTimeout -= 500;
			if (screenTimeout < 0) {
				resetDisplay();
				screenTimeout = 0;
			}
			// continuousTimer is set to 3000 on release outside the button, giving six ticks
			// before the notice is hidden.
			if (continuousTimer > 0) {
				continuousTimer -= 500;
			} else {
				if (continuousInfoView.getVisibility() == View.VISIBLE) {
					showTransmissionEnabled(false);
				}
			}
			// Scans the WLAN meter every 3000 ms, six ticks, and only while chord is not started.
			wlanTimer += 500;
			if (wlanTimer >= 3000 && !isChordStarted()) {
				wlanMeter.scan();
				wlanTimer = 0;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Switch the display background off.
	 **/
	public static void resetDisplay() {
		lastBackgroundRes = -1;
		setDisplayBackground(R.drawable.display_off);
	}

	/**
	 * set display background.
	 **/
	private static void setDisplayBackground(final int resource) {
		nodesListLayout.setBackgroundResource(resource);
	}

	/**
	 * set GREEN led.
	 **/
	private void setRxLed(boolean on) {
		rxLed.setImageResource(on ? R.drawable.led_on_green
				: R.drawable.led_off);
	}

	/**
	 * set BLUE led.
	 **/
	private void setTxLed(boolean on) {
		txLed.setImageResource(on ? R.drawable.led_on_blue
				: R.drawable.led_off);
	}

	private void setCurrentInterface(int type) {
		currentInterface = type;
	}

	private int wlanTimer;

	/**
	 * Enables PTT and bell while chord runs; role boxes otherwise.
	 **/
	private void setButtonsEnabled(boolean enable) {
		// Role boxes and PTT/bell are mutually exclusive: the role cannot change while chord runs.
		privateChannelsCheckBox.setEnabled(!enable);
		publicChannelsCheckBox.setEnabled(!enable);
		pttButton.setEnabled(enable);
		bellButton.setEnabled(enable);
	}

	/**
	 * set availability of main controls while recording.
	 **/
	private void setControlsClickable(boolean enable) {
		startCheckBox.setClickable(enable);
		privateChannelsCheckBox.setClickable(enable);
		publicChannelsCheckBox.setClickable(enable);
	}

	private void showTransmissionEnabled(boolean visible) {
		Dialogs.showMessage(getString(R.string.continuesTransmissionEnabled));
	}

	private void setFullDuplexIndicator(boolean fdState) {
		fullDuplexIndicator.setVisibility(View.VISIBLE);
		fullDuplexIndicator.setAlpha(fdState ? 1.0f : 0.2f);
	}

	/**
	 * handles connected ssid icon.
	 **/
	private void updateWlanMeter(boolean on) {
		wlanMeter.setConnected(on);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only the start-talk player triggers recording; PTT released during the sound means
		// pttPressed is false and nothing starts.
		if (startTalkPlayer == mp) {
			Logger.debug(logTag, "onCompletion(), start recording, source: microphone...");
			// Checked nodes may have changed while the start sound played.
			if (!lcdView.hasCheckedNode()) {
				Dialogs.showMessage(getString(R.string.recordingStopedNoNodesNow));
			} else if (pttPressed) {
				startRecording();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// we should set up instance as very begin
		instance = this;
		setContentView(R.layout.main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		logDeviceInfo();
		BatteryMonitor.updateBatteryLevel(this);
		// layout of nodes list range to change display color
		nodesListLayout = (RelativeLayout) findViewById(R.id.nodesListParentLayout);

		// any touch wakes the display
		mainView = findViewById(R.id.main_view);
		mainView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onScreenPowerOn(v);
				return false;
			}
		});

		lastBackgroundRes = -1;
		onScreenPowerOn(mainView);

		continuousInfoView = (TextView) findViewById(R.id.textContinuosRecordingInfo);
		startCheckBox = (CheckBox) findViewById(R.id.cb_start);
		startCheckBox.setOnClickListener(this);
		privateChannelsCheckBox = (CheckBox) findViewById(R.id.cb_privateChannelsType);
		privateChannelsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSwitchSound();
				setNodeRole(Role.SERVER);
				onScreenPowerOn(v);
			}
		});
		publicChannelsCheckBox = (CheckBox) findViewById(R.id.cb_publicChannelsType);
		publicChannelsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSwitchSound();
				setNodeRole(Role.CLIENT);
				onScreenPowerOn(v);
			}
		});
		channelsSpinnerButton = (Button) findViewById(R.id.btn_channelsSpinner);
		pttButton = (Button) findViewById(R.id.btn_ppt);
		pttButton.setOnClickListener(this);
		// PTT button: press, release and moving the finger off the button
		pttButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onScreenPowerOn(v);
				// for non-clickable buttons don't do anything!
				if (!pttButton.isClickable()) {
					return false;
				}
				Rect outRect = new Rect();
				v.getHitRect(outRect);
				float offsetX = event.getX() + outRect.left;
				float offsetY = event.getY() + outRect.top;

				// Coordinates are made relative to the parent via the hit rect so they can be
				// tested against outRect in MOVE.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pttPressed = true;
					startTalking();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					pttPressed = false;
					handlePttUp();
					pttOutside = false;
				}
				// MOVE finger
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Tracks whether the finger is still over the button; this decides in
					// handlePttUp whether recording stops or continues.
					if (outRect.contains((int) offsetX, (int) offsetY)) {
						pttOutside = false;
					} else {
						pttOutside = true;
					}
				}
				// Returning false lets the click listener still receive the event.
				return false;
			}
		});
		settingsButton = (Button) findViewById(R.id.btn_Settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Preferences.class));
				onScreenPowerOn(v);
			}
		});

		// information panels
		infoButton = (Button) findViewById(R.id.btn_Information);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Information.class));
				onScreenPowerOn(v);
			}
		});
		bellButton = (Button) findViewById(R.id.btn_bell);
		bellButton.setOnClickListener(this);
		recLed = (ImageView) findViewById(R.id.imgLEDRec);
		txLed = (ImageView) findViewById(R.id.imgLEDTx);
		rxLed = (ImageView) findViewById(R.id.imgLEDRx);

		// LCD window
		lcdView = (LCDView) findViewById(R.id.layoutLCD);
		lcdView.init(this);
		apImage = (ImageView) findViewById(R.id.ap_id);
		setApImageVisible(false);
		interfacesView = (InterfacesView) findViewById(R.id.interfacesLayout);
		interfacesView.init(this);
		setViewInstance(this, null);

		nodeViews = new HashMap<String, NodeItem>();
		saveUserWifiConfig();

		// ------------------------ CHORD --------------------------
		ChordManager.setWifiEnabled(this, true);

		chord = ChordManager.getInstance(this, this,
				getDeviceName());
		chord.setLooper(getMainLooper());
		chord.setNetworkListener(new ChordManager.WifiStateListener() {
			@Override
			public void onDisconnected(int state) {
				onNetworkStateChanged(2, state);
				setApImageVisible(false);
				setSsidLabel(null);
			}

			@Override
			public void onConnected(int state, String ssid) {
				onNetworkStateChanged(1, state);
				setApImageVisible(true);
				setSsidLabel(ssid);
			}

			@Override
			public void onWifiStateChanged(boolean ready) {
			}
		});
		chord.setNetworkState(10000);
		try {
			controller = SoundManager.getInstance();
		} catch (SoundException e) {
			e.printStackTrace();
		}
		// ---------------------- CHORD END -----------------------

		// sound beginning talking
		startTalkPlayer = MediaPlayer.create(this, R.raw.snd_starttalk);
		startTalkPlayer.setOnCompletionListener(this);
		startTalkPlayer.setVolume(Levels.low, Levels.low);

		// ----------------COMPONENTS----------------------
		wlanMeter = (WlanMeterImage) findViewById(R.id.imgWlanMeter);
		wlanMeter.startListening(this);
		batteryMeter = (BatteryMeterImage) findViewById(R.id.imgBatteryMeter);
		batteryMeter.startListening(this);
		// set nodelist to empty before any node 'connected'
		resetLcdSelection();
		setCurrentInterface(-1);
		// An empty list of supported types is reported as disconnected (type 2).
		onNetworkStateChanged(chord.getSupportedTypes().isEmpty() ? 2 : 1, -1);

		// start the periodic LED/display tick
		handler = new ChordMessageHandler();
		scheduleTick();

		// ----------------COMPONENTS END--------------------
		fullDuplexIndicator = findViewById(R.id.FullDuplexIndicator);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Preferences.FULL_DUPLEX_ACTION);
		registerReceiver(prefsReceiver, intentFilter);
		channelsSpinnerButton.setEnabled(false);
		// Server is the default role, so the private box starts checked.
		setNodeRole(Role.SERVER);
		setFullDuplexIndicator(MyApplication.refreshFullDuplex());
		requestPermissionsIfNeeded();

		ssidView = (TextView) findViewById(R.id.ssidname);
		setSsidLabel("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	private NotificationManager notificationManager;
	private final int notificationId = 324444453;

	@Override
	protected void onDestroy() {
		exitApplication();
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
		}
		super.onDestroy();
	}

	/**
	 * Volume keys act as the PTT button when enabled in the settings.
	 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& MyApplication.isVolumeKeyPtt()) {
			// Key repeat sends many DOWN events while held; only the first starts talking.
			if (!pttPressed) {
				// start on first DOWN event
				pttPressed = true;
				startTalking();
				pttButton.setPressed(true);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& MyApplication.isVolumeKeyPtt()) {
			if (pttPressed) {
				pttPressed = false;
				handlePttUp();
				pttButton.setPressed(false);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (chord != null) {
			// Pausing the activity destroys chord, and onResume only re-registers the Wi-Fi
			// receiver.
			chord.destroy(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Only the first permission, record audio, decides whether the warning is shown.
		if (requestCode != 101) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Permission was denied
		Dialogs.showAlert(this,
				getString(R.string.permissionsNotGrantedInfo));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (chord != null) {
			chord.registerWifiReceiver(this);
		}
	}

	/**
	 * Connect to the "Personal Mobile Radio" AP if it is visible and not yet
	 * connected, asking the user first unless auto-connect is set.
	 **/
	public void connectToAp() {
		boolean isAPon = scanForApSsid();

		if (isAPon && !isConnectedToAp()) {
			if (isAutoConnectToOwnAp()) {
				connectToCustomAp();
			} else {
				if (!Dialogs.isDialogShown()) {
					Dialogs
							.showConfirm(
									this,
									getString(R.string.ap_confirmToConnectCustomAP),
									new Dialogs.DialogCallback() {
										@Override
										public void onConfirm(String input) {
											connectToCustomAp();
										}

										@Override
										public void onCancel() {
										}
									});
				}
			}
		}
	}

	/**
	 * Stop chord and undo the Wi-Fi changes.
	 **/
	public void stopChord() {
		Logger.debug(logTag, "stopChord() " + chord);
		releaseWakeLock();
		if (chord != null) {
			chord.stop();
			Logger.debug(logTag, "Chord unregistered");
		}
		chordStarted = false;
		resetLcdSelection();
		setCurrentInterface(-1);
		connectionState = 1;

		try {
			if (apStateReceiver != null) {
				// Wrapped in try because the receiver may already be unregistered.
				unregisterReceiver(apStateReceiver);
			}
			apStateReceiver = null;
		} catch (Exception e) {
		}
		removeCustomAp();
		disconnectFromAp();
	}

	NoiseSuppressor noiseSuppressor;

	@Override
	public String getViewName() {
		return "MainPMR";
	}

	public Role getNodeRole() {
		return this.nodeRole;
	}

	@Override
	public void onBackPressed() {
		if (currentView instanceof MainActivity) {
			if (isChordStarted()) {
				final String msg = getString(R.string.exitConfirmation);
				Dialogs.showConfirm(this, msg, new Dialogs.DialogCallback() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onConfirm(String sVal) {
						exitApplication();
						// finish() is delayed 500 ms after exit cleanup.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 500);
					}

				});
			} else {
				finish();
			}
		} else {
			// let current view to process what to do
			currentView.onBack(null, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cb_start:
				playSwitchSound();
				onScreenPowerOn(startCheckBox);
				if (startCheckBox.isChecked()) {
					List<Integer> interfaces = chord.getSupportedTypes();
					// With several interfaces the user picks one; with exactly one it starts
					// directly, and an empty list throws.
					if (interfaces.size() > 1) {
						// let the user choose the interface
						setViewInstance(interfacesView, interfaces);
					} else {
						checkInterfaceStarted(interfaces.get(0));
					}
					// Runs right after starting, even before an interface is chosen from the list.
					connectToAp();
				} else {
					stopChord();
				}
				break;
			case R.id.btn_channelsSpinner:
				playSwitchSound();
				onScreenPowerOn(channelsSpinnerButton);
				break;
			case R.id.btn_bell:
				onScreenPowerOn(bellButton);
				if (!isChordStarted()) {
					Dialogs.showMessage(
							getString(R.string.callNobodyJoinde));
				}
				else if (!lcdView.hasCheckedNode()) {
					Dialogs.showAlert(this,
							getString(R.string.noneNodeSelectedToTalk));
				} else {
					playCallSound();
					makeRingCall();
				}
				break;
			default:
				break;
		}
	}

}
