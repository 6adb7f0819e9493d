package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.personalmobileradio.utils.DeviceInfo2;

import org.junit.Test;

import java.net.InetAddress;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DnsSdTest extends RadioHarness {

	@Test
	public void appAndPeerFindEachOtherAndThePeerLeaves() throws Exception {
		goOnline(R.id.cb_privateChannelsType, R.id.btn_interface_wifi);
		waitOnline();
		assertEquals("Interface: Wifi AP", text(R.id.txtV_Inteface));

		String ip = DeviceInfo2.getLocalIp(true);
		JmDNS peer = JmDNS.create(InetAddress.getByName(ip), "peer");
		peers.add(peer);
		ServiceInfo service = ServiceInfo.create("_pmr._tcp.local.", PEER, 40000, 0, 0,
				Collections.singletonMap("ATTR_KEY_STNAME", "Peer"));
		peer.registerService(service);
		waitFor("the peer listed", () -> nodes().size() == 1);
		assertEquals("Peer", nodes().get(0).alias);
		assertEquals(ip, nodes().get(0).ip);
		boolean appFound = false;
		for (ServiceInfo found : peer.list("_pmr._tcp.local.", 5000))
			appFound |= found.getName().startsWith("pmr-phone-1:") && found.getPort() > 0;
		assertTrue("the peer finds the app", appFound);

		peer.unregisterService(service);
		waitFor("the peer removed", () -> nodes().isEmpty());
		assertEquals("Nodes", text(R.id.txtV_NodesNum));
	}
}
