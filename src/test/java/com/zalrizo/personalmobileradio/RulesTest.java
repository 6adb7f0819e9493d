/*
 * Checks small rules of the app under Robolectric without an activity. It covers how a service
 * name packs device id, station name and type and is parsed back, and how device-type codes
 * round-trip. It also checks that a socket thread ends when its node is closed early, which
 * strings pass as IPv4 addresses, and how preference getters fall back to defaults. The settings
 * test's first reads expect defaults, so it relies on Robolectric giving each test an empty
 * preference store.
 */
package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrizo.personalmobileradio.d.AudioSocketListener;
import com.zalrizo.personalmobileradio.d.AudioSocketManager;
import com.zalrizo.personalmobileradio.model.DeviceType;
import com.zalrizo.personalmobileradio.service.ServiceItem;
import com.zalrizo.personalmobileradio.utils.IpValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void serviceNameCarriesIdAliasAndTypeThroughColonsAndSpaces() {
		// The device id holds colons on purpose, so the test can show that they do not split the
		// name into extra fields.
		Launcher.preparePhone("id:with:colons");
		String name = ServiceItem.buildServiceName(RuntimeEnvironment.getApplication(), "Ana: 1% café");
		// String.split drops the empty field after the final colon, so the three parts are id,
		// station name and type 0. Passing means the colons inside id and name were encoded away:
		// left raw, "id:with:colons" alone would add two more parts.
		assertEquals(3, name.split(":").length);
		assertTrue(name.endsWith(":0:"));
		// Parsing the name back must restore the station name exactly, percent sign and accent
		// included, and the id keeps its colons in the details' text form.
		ServiceItem item = new ServiceItem(name, "127.0.0.2", 5000, null, false, null);
		assertEquals("Ana: 1% café", item.getDetails().getStationName());
		assertTrue(item.getDetails().toString().startsWith("deviceID: id:with:colons, "));
	}

	@Test
	public void deviceTypeCodesMapBackAndUnknownOnesFallToPhoneTizen() {
		// Every listed type must come back from its own code, while an unknown code such as -1
		// gives PHONE_TIZEN rather than null or an exception.
		for (DeviceType type : new DeviceType[] { DeviceType.PHONE_ANDROID, DeviceType.PHONE_IOS,
				DeviceType.WEARABLE_TIZEN, DeviceType.WEARABLE_ANDROID, DeviceType.PHONE_TIZEN, DeviceType.COMPUTER,
				DeviceType.OTHER })
			assertEquals(type, DeviceType.fromCode(type.getCode()));
		assertEquals(DeviceType.PHONE_TIZEN, DeviceType.fromCode(-1));
	}

	@Test
	public void aNodeClosedBeforeItsThreadListensEndsIt() throws Exception {
		// If the node's thread reaches isCompressed it waits there until the latch is released, so
		// closeSocket runs before the thread can start listening.
		CountDownLatch closed = new CountDownLatch(1);
		AudioSocketListener listener = new AudioSocketListener() {
			@Override
			public void onEvent(String nodeName, String ip, String message) {
			}

			@Override
			public boolean isNodeAllowed(String ip) {
				return true;
			}

			@Override
			public byte[] processReceived(String nodeName, String ip, byte[] data, Object node) {
				return data;
			}

			@Override
			public boolean isCompressed() {
				try {
					closed.await(); // the thread is held here until the node is closed
				} catch (InterruptedException e) {
				}
				return false;
			}

			@Override
			public int getLoudness() {
				return 1;
			}
		};
		AudioSocketManager sockets = new AudioSocketManager();
		sockets.openSocket("node", "127.0.0.2", listener, 0, 8000, false);
		Thread node = sockets.findSocket("127.0.0.2");
		sockets.closeSocket("node", "127.0.0.2", 0);
		closed.countDown();
		// The join is capped at 5 s, so a thread that keeps running fails the assertion instead of
		// hanging the test.
		node.join(5000);
		assertFalse(node.isAlive());
	}

	@Test
	public void ipValidatorTakesFourPartsOfZeroTo255() {
		// Leading zeros pass as long as each part stays within 0 to 255. The failing set covers
		// null, empty, wrong part counts, an empty part, letters, a sign, surrounding spaces and a
		// four-digit part.
		for (String ip : new String[] { "127.0.0.1", "0.0.0.0", "255.255.255.255", "192.168.001.010" })
			assertTrue(ip, IpValidator.isValid(ip));
		for (String ip : new String[] { null, "", "192.168.", "1.2.3", "1.2.3.4.5", "256.1.1.1", "1..2.3",
				"a.b.c.d", "1.2.3.-4", " 1.2.3.4", "1.2.3.4 ", "1234.1.1.1" })
			assertFalse(ip, IpValidator.isValid(ip));
	}

	@Test
	public void settingsGettersReadStoredValuesOrTheirDefaults() {
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With nothing stored the color is blue, and the list value "1" maps to red.
		assertEquals(R.drawable.display_blue, MyApplication.getDisplayColorResource());
		stored.edit().putString("listPref_key_displayColors", "1").commit();
		assertEquals(R.drawable.display_red, MyApplication.getDisplayColorResource());
		// A stored value that is not a number makes getIntPref return the caller's default (7
		// here) and the color fall back to blue, with no exception.
		stored.edit().putString("listPref_key_displayColors", "red").commit();
		assertEquals(7, MyApplication.getPrefs().getIntPref("listPref_key_displayColors", 7));
		assertEquals(R.drawable.display_blue, MyApplication.getDisplayColorResource());

		// The default server address is the partial "192.168.", and a valid address, once saved,
		// is read back.
		assertEquals("192.168.", MyApplication.getIpAddress());
		assertTrue(MyApplication.saveIpAddress("127.0.0.1"));
		assertEquals("127.0.0.1", MyApplication.getIpAddress());

		// the silent-mode override is cached until the settings are refreshed
		stored.edit().putBoolean("checkBoxPref_key_ignoreSilentMode", true).commit();
		// readIgnoreSilentMode goes straight to the store and sees true at once.
		assertTrue(MyApplication.readIgnoreSilentMode());
		assertFalse(MyApplication.isIgnoreSilentMode());
		MyApplication.refreshSettings();
		assertTrue(MyApplication.isIgnoreSilentMode());
		// Volume-key PTT and full duplex stay off when never stored.
		assertFalse(MyApplication.isVolumeKeyPtt());
		assertFalse(MyApplication.refreshFullDuplex());
	}
}
