package com.zalrizo.personalmobileradio;

import android.util.Base64;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.Closeable;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Peers on this machine, on loopback addresses, that speak the app's WebSocket messages.
 */
public class Peers {

	/** The peer's hello: its service name, interface, audio format, port and address. */
	static String hello() throws Exception {
		return hello(RadioHarness.PEER);
	}

	static String hello(String name) throws Exception {
		// A UDP socket is opened only to obtain a free port, which the hello announces as "p". The
		// socket is closed before the message is used.
		try (DatagramSocket free = new DatagramSocket()) {
			return "{\"t\":0,\"c\":{\"sn\":\"" + name + "\",\"it\":2,\"a_r\":8000,\"a_cp\":0,\"p\":"
					+ free.getLocalPort() + ",\"i\":\"127.0.0.1\"}}";
		}
	}

	/** An audio message: the samples in Base64. */
	static String audio(byte[] samples) {
		// NO_WRAP keeps the Base64 text on one line, so the JSON string holds no raw newline.
		return "{\"t\":1,\"d\":\"" + Base64.encodeToString(samples, Base64.NO_WRAP) + "\"}";
	}

	/** The next message of the given type, skipping others; fails after 15 s. */
	static JSONObject next(BlockingQueue<String> received, int type) throws Exception {
		// Messages of other types are taken off the queue and lost. A 15 s wait with nothing
		// arriving ends the loop and fails the test.
		for (String m; (m = received.poll(15, TimeUnit.SECONDS)) != null;) {
			JSONObject json = new JSONObject(m);
			if (json.getInt("t") == type)
				return json;
		}
		throw new AssertionError("no message of type " + type);
	}

	/** A node that joins the app's WebSocket server. */
	public static class Client extends WebSocketClient implements Closeable {
		/**
		 * Messages are added on the WebSocket thread and taken on the test thread, and the
		 * blocking queue handles that handoff.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		private final String name;

		Client(String serverIp) throws Exception {
			this(serverIp, "127.0.0.1", RadioHarness.PEER);
		}

		/** A peer named name that joins from the loopback address ownIp. */
		Client(String serverIp, String ownIp, String name) throws Exception {
			super(new URI("ws://" + serverIp + ":63300"));
			this.name = name;
			// The socket is bound to ownIp before connecting, so the app sees the connection
			// coming from that address. Several clients can then be told apart by address.
			Socket socket = new Socket();
			socket.bind(new InetSocketAddress(ownIp, 0));
			setSocket(socket);
		}

		public JSONObject next(int type) throws Exception {
			return Peers.next(received, type);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			try {
				// Each client sends its hello as soon as the handshake completes, naming itself
				// with name.
				send(hello(name));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onMessage(String message) {
			received.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception e) {
		}
	}

	/** A WebSocket server on 127.0.0.2 that the app joins as client from 127.0.0.1. */
	public static class Server extends WebSocketServer implements Closeable {
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		final CountDownLatch started = new CountDownLatch(1);

		Server() {
			super(new InetSocketAddress("127.0.0.2", 63300));
			// Reusing the address lets a new Server bind port 63300 right after a previous test's
			// server has closed.
			setReuseAddr(true);
		}

		public JSONObject next(int type) throws Exception {
			return Peers.next(received, type);
		}

		@Override
		public void close() {
			try {
				// Any exception from stop is wrapped, so Closeable.close can be used in the
				// harness's cleanup loop.
				stop();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onOpen(WebSocket connection, ClientHandshake handshake) {
			try {
				connection.send(hello());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onMessage(WebSocket connection, String message) {
			received.add(message);
		}

		@Override
		public void onMessage(WebSocket connection, ByteBuffer message) {
		}

		@Override
		public void onClose(WebSocket connection, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket connection, Exception e) {
		}

		@Override
		public void onStart() {
			// The latch opens once the server is listening, so a test can wait on it before the
			// app connects.
			started.countDown();
		}
	}
}
