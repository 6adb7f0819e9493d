/*
 * Runs the app as a client against a local test server. The address prompt comes prefilled with
 * the partial default, refuses an out-of-range address and leaves Start unticked. A valid address
 * is then saved, the app sends the server its service name, and the server appears as the single
 * node under its own address.
 */
package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class WebSocketClientTest extends RadioHarness {

	@Test
	public void clientAsksForAValidServerAddressAndJoinsThatServer() throws Exception {
		Peers.Server server = new Peers.Server();
		peers.add(server);
		server.start();
		// The app must not try to connect before the server is listening.
		assertTrue(server.started.await(10, TimeUnit.SECONDS));

		goOnline(R.id.cb_publicChannelsType, R.id.btn_interface_ap);
		assertEquals("192.168.", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		// 300 is above 255, so the address is refused.
		answer("300.1.1.1");
		assertEquals("That is not a valid IPv4 address.", dialogMessage());
		assertFalse(((CheckBox) view(R.id.cb_start)).isChecked());

		click(R.id.cb_start);
		click(R.id.btn_ok);
		answer("127.0.0.2");
		assertEquals("127.0.0.2", MyApplication.getIpAddress());
		assertTrue(server.next(0).getJSONObject("c").getString("sn").startsWith("pmr-phone-1:"));
		waitFor("the server listed", () -> nodes().size() == 1);
		assertEquals("Peer", nodes().get(0).alias);
		assertEquals("the server's own address", "127.0.0.2", nodes().get(0).ip);
		waitOnline();
	}
}
