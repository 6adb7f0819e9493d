/*
 * Runs the app as the server with a test peer connected through serverWithPeer and checks what
 * passes between them. It covers listing the joining peer, push-to-talk audio sent as Base64,
 * incoming audio scaled by loudness and dropped for unchecked nodes, rings both ways, a leaving
 * peer, aliases and going offline. Microphone and speaker go through Robolectric's audio shadows.
 * Any microphone source a test sets is cleared by waitRecordingStopped once recording has
 * finished.
 */
package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrizo.personalmobileradio.utils.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class WebSocketServerTest extends RadioHarness {

	/** 16-bit little-endian samples. */
	private static byte[] pcm(int... samples) {
		// Each sample is written low byte first: the cast keeps the low 8 bits and the shift by 8
		// takes the next 8. For example 1000 (0x03E8) gives E8 03, and -20000 (0xB1E0 in 16 bits)
		// gives E0 B1.
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) samples[i];
			bytes[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}

	@Test
	public void onlineAsServerListsAJoiningPeer() throws Exception {
		Peers.Client peer = serverWithPeer();
		assertEquals("Interface: Wifi PMR", text(R.id.txtV_Inteface));
		assertEquals("Name: " + DeviceInfo.getLocalIp(true), text(R.id.txtV_NodeName));
		assertEquals("Nodes (1)", text(R.id.txtV_NodesNum));
		assertEquals("Peer", nodes().get(0).alias);
		// While online, PTT is enabled and the channel-type choice is locked.
		assertTrue(view(R.id.btn_ppt).isEnabled());
		assertFalse(view(R.id.cb_publicChannelsType).isEnabled());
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

	@Test
	public void talkPlaysTheStartSoundAndSendsTheRecordedSamples() throws Exception {
		Peers.Client peer = serverWithPeer();
		// The bytes cycle through i*7 cut to a byte, so a shifted or altered copy would fail the
		// comparison.
		final byte[] voice = new byte[4000];
		for (int i = 0; i < voice.length; i++)
			voice[i] = (byte) (i * 7);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(250); // as long as a microphone takes for 4000 bytes
				} catch (InterruptedException e) {
					return 0;
				}
				// This assumes size is at most 4000. Because the sent packet must equal voice, one
				// read is expected to fill exactly 4000 bytes.
				System.arraycopy(voice, 0, buffer, offset, size);
				return size;
			}
		});
		ptt(true);
		MediaPlayer startSound = field(MainActivity.class, activity, "startTalkPlayer");
		assertTrue(startSound.isPlaying());
		// Running the main looper on by 300 ms covers one 250 ms read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		JSONObject sent = peer.next(1);
		// The "d" field must decode to the recorded bytes unchanged.
		assertArrayEquals(voice, Base64.decode(sent.getString("d"), Base64.DEFAULT));
		ptt(false);
		waitRecordingStopped();
	}

	/** A microphone that gives silence, a buffer each 100 ms. */
	private static void quietMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return 0;
				}
				// Returns size without writing, so the buffer keeps what it already held.
				return size;
			}
		});
	}

	private void waitRecordingStopped() throws Exception {
		AsyncTask<?, ?, ?> recording = field(MainActivity.class, activity, "recordingTask");
		// The source is cleared only after the task has finished, so it never changes under a
		// running read.
		waitFor("the recording stopped", () -> recording.getStatus() == AsyncTask.Status.FINISHED);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void pttReleasedBeforeTheRecordingTaskRunsStopsIt() throws Exception {
		serverWithPeer();
		quietMicrophone();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("checkBoxPref_key_playSquelchonPTTpushing", false).commit();
		// tasks run one at a time: the recording task waits for this one
		CountDownLatch busy = new CountDownLatch(1);
		// This task holds the one-at-a-time executor until busy is counted down, so both press and
		// release happen before recording starts. The test passes if the recording still finishes.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		ptt(true);
		ptt(false);
		busy.countDown();
		waitRecordingStopped();
	}

	@Test
	public void mutedPhoneTalksWithoutTheStartSound() throws Exception {
		Peers.Client peer = serverWithPeer();
		quietMicrophone();
		((AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		ptt(true);
		MediaPlayer startSound = field(MainActivity.class, activity, "startTalkPlayer");
		// With the ringer silent the start sound is not played, yet the peer still receives a
		// message.
		assertFalse(startSound.isPlaying());
		peer.next(1);
		ptt(false);
		waitRecordingStopped();
	}

	@Test
	public void talkWithNoNodeCheckedWarns() throws Exception {
		// No peer joins here, so no node is checked and PTT shows a warning dialog.
		goOnline(R.id.cb_privateChannelsType, R.id.btn_interface_ap);
		waitOnline();
		ptt(true);
		assertEquals("Check at least one node first.", dialogMessage());
		ptt(false);
	}

	@Test
	public void audioFromACheckedPeerIsPlayedLouderAndFromAnUncheckedOneNot() throws Exception {
		Peers.Client peer = serverWithPeer();
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			// twice as loud, clamped to the 16-bit range
			peer.send(Peers.audio(pcm(1000, 20000, -20000)));
			waitFor("audio played", () -> !played.isEmpty());
			// 1000*2 = 2000; 20000*2 = 40000 clamps to 32767; -20000*2 = -40000 clamps to -32768.
			assertArrayEquals(pcm(2000, 32767, -32768), played.get(0));
			// four times with the volume boost
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putBoolean("checkBoxPref_key_volumeboost", true).commit();
			played.clear();
			peer.send(Peers.audio(pcm(1000)));
			waitFor("audio played", () -> !played.isEmpty());
			// 1000*4 = 4000 with the boost.
			assertArrayEquals(pcm(4000), played.get(0));

			// With the only node unchecked, the ping sent after the audio acts as a barrier: once
			// its answer arrives, an empty list means the audio was dropped.
			rowCheckBox(0).performClick();
			played.clear();
			peer.send(Peers.audio(pcm(1000)));
			peer.send("{\"t\":4}");
			peer.next(5); // the app answered the ping sent after the audio
			assertTrue(played.isEmpty());
		} finally {
			// The listener is registered statically, so it is removed even on failure to keep it
			// out of later tests.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void ringReachesThePeerAndThePeersRingShowsCalling() throws Exception {
		Peers.Client peer = serverWithPeer();
		// The bell sends the peer a ring, and a ring from the peer shows a toast with its alias.
		click(R.id.btn_bell);
		peer.next(2);
		peer.send("{\"t\":2}");
		waitFor("the ring shown", () -> "Peer is calling you".equals(ShadowToast.getTextOfLatestToast()));

		rowCheckBox(0).performClick();
		// With the only node unchecked the bell warns instead of ringing.
		click(R.id.btn_bell);
		assertEquals("Check at least one node first.", dialogMessage());
	}

	@Test
	public void aRingComesFromThePeerAtExactlyItsAddress() throws Exception {
		goOnline(R.id.cb_privateChannelsType, R.id.btn_interface_ap);
		waitOnline();
		for (Peers.Client peer : new Peers.Client[] {
				new Peers.Client(DeviceInfo.getLocalIp(true), "127.0.0.20", "peer-2:Two:0:"),
				new Peers.Client(DeviceInfo.getLocalIp(true), "127.0.0.2", PEER) }) {
			peers.add(peer);
			peer.connectBlocking();
			waitFor("the peer listed", () -> nodes().size() == peers.size());
		}
		((Peers.Client) peers.get(1)).send("{\"t\":2}");
		// Waits for any ring toast, then checks its exact text.
		waitFor("the ring shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(" is calling you"));
		assertEquals("Peer is calling you", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bellWhileOfflineSaysSo() {
		// Clicked without going online, then the main looper is idled so the toast appears.
		view(R.id.btn_bell).performClick();
		idle();
		assertEquals("You are offline: tick Start first.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLeavingPeerIsTakenOffTheList() throws Exception {
		Peers.Client peer = serverWithPeer();
		// The leave message carries the peer's service name, after which the list empties and the
		// count line falls back to "Nodes".
		peer.send("{\"t\":6,\"c\":{\"sn\":\"" + PEER + "\"}}");
		waitFor("the peer removed", () -> nodes().isEmpty());
		assertEquals("Nodes", text(R.id.txtV_NodesNum));
	}

	@Test
	public void anAliasNamesANodeAndAnEmptyOneIsRefused() throws Exception {
		serverWithPeer();
		ListView list = view(R.id.listNodes);
		rowCheckBox(0);
		shadowOf(list).performItemClick(0);
		// An item click opens an alias dialog prefilled with the current alias.
		assertEquals("Peer", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		answer("Base");
		// The row's name text shows the new alias.
		TextView name = rowCheckBox(0).getRootView().findViewById(R.id.txtV_nodeName);
		assertEquals("Base", name.getText().toString());

		shadowOf(list).performItemClick(0);
		// A name of spaces only is refused and the alias is kept.
		answer("  ");
		assertEquals("The name may not be empty.", ShadowToast.getTextOfLatestToast());
		assertEquals("Base", nodes().get(0).alias);
	}

	@Test
	public void offlineTellsThePeerAndBackAsksOnlyWhileOnline() throws Exception {
		Peers.Client peer = serverWithPeer();
		// Back while online asks first, and the negative button keeps the activity open.
		activity.onBackPressed();
		assertEquals("You are online. Exit anyway?", dialogMessage());
		dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(activity.isFinishing());

		// Unticking Start goes offline and sends the peer a message carrying the app's service
		// name.
		click(R.id.cb_start);
		assertTrue(peer.next(6).getJSONObject("c").getString("sn").startsWith("pmr-phone-1:"));
		assertEquals("Interface: none", text(R.id.txtV_Inteface));
		// Once offline, back finishes at once.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
