/*
 * Tests the app's ping handling: a peer that never answers is removed, going offline before the
 * server answers leaves no ping timer, and a Wi-Fi drop closes and later restarts the WebSocket
 * server. The ping interval is shortened on the shared ChordManager so that removal happens within
 * waitFor's 15 s.
 */
package com.zalrizo.chord;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.zalrizo.personalmobileradio.R;
import com.zalrizo.personalmobileradio.RadioHarness;
import com.zalrizo.personalmobileradio.utils.DeviceInfo;

import org.junit.Test;

import java.net.ConnectException;
import java.net.Socket;

public class PingTest extends RadioHarness {

	@Test
	public void aPeerThatAnswersNoPingIsTakenOffTheList() throws Exception {
		ChordManager.getInstance(null, null, null).pingIntervalMs = 400;
		// This waits for a message of type 4 from the app. Peers.Client only queues what it
		// receives and sends nothing back, so the peer never answers.
		serverWithPeer().next(4);
		waitFor("the silent peer removed", () -> nodes().isEmpty());
	}

	@Test
	public void offlineBeforeTheServerAnsweredStopsThePings() {
		goOnline(R.id.cb_publicChannelsType, R.id.btn_interface_ap);
		// Typed into the input dialog, this address is where the app tries to reach a server.
		answer("127.0.0.9"); // no server there
		click(R.id.cb_start);
		assertNull(ChordManager.getInstance(null, null, null).pingTimer);
	}

	private ChordManager.WebSocketServer server() {
		try {
			// The private wsServer field is read through reflection, so each call sees the
			// instance that is current at that moment.
			return field(ChordManager.class, ChordManager.getInstance(null, null, null), "wsServer");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void wifiBackAfterADropRestartsTheServerAndOfflineLeavesNoneListening() throws Exception {
		ChordManager.getInstance(null, null, null).pingIntervalMs = 400;
		goOnline(R.id.cb_privateChannelsType, R.id.btn_interface_ap);
		waitOnline();
		ChordManager.WebSocketServer first = server();
		// the phone leaves its Wi-Fi network (no network id), then joins it again
		activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		idle();
		// The broadcast carries no network id, which the app treats as losing Wi-Fi, so it closes
		// the running server.
		assertTrue(first.isClosed());
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setNetworkId(1);
		// The test requires a new instance that is still open, not the old one reopened.
		waitFor("the server started again", () -> server() != first && !server().isClosed());

		click(R.id.cb_start);
		// After going offline, a connection to port 63300 must be refused. The empty catch is the
		// expected outcome.
		try (Socket socket = new Socket(DeviceInfo.getLocalIp(true), 63300)) {
			fail("a server still listens");
		} catch (ConnectException e) {
		}
	}
}
