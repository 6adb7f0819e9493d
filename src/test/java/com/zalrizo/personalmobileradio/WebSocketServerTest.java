package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.zalrizo.personalmobileradio.utils.DeviceInfo2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WebSocketServerTest extends RadioHarness {

	@Test
	public void onlineAsServerListsAJoiningPeer() throws Exception {
		Peers.Client peer = serverWithPeer();
		assertEquals("Interface: Wifi PMR", text(R.id.txtV_Inteface));
		assertEquals("Name: " + DeviceInfo2.getLocalIp(true), text(R.id.txtV_NodeName));
		assertEquals("Nodes (1)", text(R.id.txtV_NodesNum));
		assertEquals("Peer", nodes().get(0).alias);
		assertTrue(view(R.id.btn_ppt).isEnabled());
		// the server greets the peer with its own service name
		assertTrue(peer.next(0).getJSONObject("c").getString("sn").startsWith("pmr-phone-1:"));
	}

	@Test
	public void noInterfaceChosenClearsTheStartBox() {
		click(R.id.cb_start);
		click(R.id.btn_ok);
		assertEquals("No interface selected.", ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) view(R.id.cb_start)).isChecked());
	}
}
