/*
 * Checks discovery through DNS-SD: a JmDNS peer on the phone's address registers a
 * "_pmr._tcp.local." service, and the app must list it by alias and IP. The peer must in turn find
 * the app's own service. The test then sends an audio datagram and compares what reaches
 * AudioTrack. Finally it unregisters the peer and expects the node list and its label to empty
 * again.
 */
package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.personalmobileradio.utils.DeviceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DnsSdTest extends RadioHarness {

	@Test
	public void appAndPeerFindEachOtherAndThePeerLeaves() throws Exception {
		goOnline(R.id.cb_privateChannelsType, R.id.btn_interface_wifi);
		waitOnline();
		assertEquals("Interface: Wifi AP", text(R.id.txtV_Inteface));

		String ip = DeviceInfo.getLocalIp(true);
		JmDNS peer = JmDNS.create(InetAddress.getByName(ip), "peer");
		peers.add(peer);
		// The service is named PEER and announces port 40000. The ATTR_KEY_STNAME attribute
		// supplies the alias "Peer" that the app lists.
		ServiceInfo service = ServiceInfo.create("_pmr._tcp.local.", PEER, 40000, 0, 0,
				Collections.singletonMap("ATTR_KEY_STNAME", "Peer"));
		peer.registerService(service);
		waitFor("the peer listed", () -> nodes().size() == 1);
		assertEquals("Peer", nodes().get(0).alias);
		assertEquals(ip, nodes().get(0).ip);
		int appPort = 0;
		// The app's service name begins with the device id that Launcher.preparePhone sets. The
		// port of that service is where the audio datagram is sent.
		for (ServiceInfo found : peer.list("_pmr._tcp.local.", 5000))
			if (found.getName().startsWith("pmr-phone-1:"))
				appPort = found.getPort();
		assertTrue("the peer finds the app", appPort > 0);

		// audio goes as one datagram per recorded buffer (4000 bytes), longer than 2048 bytes as a message
		byte[] voice = new byte[4000];
		for (int i = 0; i < voice.length; i += 2)
			voice[i] = 100;
		// What is sent is the JSON text built by Peers.audio, not the raw samples.
		byte[] message = Peers.audio(voice).getBytes("UTF-8");
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(ip))) {
			socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(ip), appPort));
			waitFor("the audio played", () -> !played.isEmpty());
		} finally {
			// The listener is registered statically, so it is removed here to avoid it leaking
			// into other tests.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		for (int i = 0; i < voice.length; i += 2)
			voice[i] = (byte) 200; // twice as loud
		// Odd bytes stay 0, and each even byte becomes 200, stored as -56 in a byte.
		assertArrayEquals(voice, played.get(0));

		peer.unregisterService(service);
		waitFor("the peer removed", () -> nodes().isEmpty());
		// With no nodes, the counter label drops back to plain "Nodes".
		assertEquals("Nodes", text(R.id.txtV_NodesNum));
	}
}
