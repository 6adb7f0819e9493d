package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zalrizo.personalmobileradio.utils.DeviceInfo;
import com.zalrizo.personalmobileradio.views.LCDView;
import com.zalrizo.personalmobileradio.views.NodeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app started as a phone starts it, the user's taps, and peers on this machine that speak the
 * app's JSON messages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioHarness {

	/** The service name a peer announces: device id, alias and type code. */
	public static final String PEER = "peer-1:Peer:0:";

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected final List<Closeable> peers = new ArrayList<>();

	@Before
	public void startApp() {
		// The ANDROID_ID must be in place before MainActivity is created.
		Launcher.preparePhone("pmr-phone-1");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void closeApp() throws Exception {
		// The app is taken down before the peers it talked to are closed.
		controller.pause().stop().destroy();
		// the app remembers the dialog it shows last; close it as the phone closes a finished app's windows
		if (dialog() != null)
			dialog().dismiss();
		// Every peer a test adds is closed here, so its ports are free for the next test.
		for (Closeable peer : peers)
			peer.close();
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return Launcher.lcd(activity, id);
	}

	protected void click(int id) {
		view(id).performClick();
		// Posted work runs before the next step or assertion.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, 15 s at most. */
	protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// The main looper is run between 50 ms sleeps, because work from network threads arrives
		// as posts to it.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Ticks the role box, the start box, the interface's radio and OK. */
	protected void goOnline(int roleBox, int interfaceRadio) {
		click(roleBox);
		click(R.id.cb_start);
		((RadioButton) view(interfaceRadio)).setChecked(true);
		click(R.id.btn_ok);
	}

	/** Waits until the LCD shows this node's address. */
	protected void waitOnline() throws InterruptedException {
		// The node-name line ends with this address once the node is online.
		waitFor("the node online", () -> text(R.id.txtV_NodeName).endsWith(DeviceInfo.getLocalIp(true)));
	}

	/** Online as WebSocket server with a peer joined from this machine. */
	protected Peers.Client serverWithPeer() throws Exception {
		goOnline(R.id.cb_privateChannelsType, R.id.btn_interface_ap);
		waitOnline();
		Peers.Client peer = new Peers.Client(DeviceInfo.getLocalIp(true));
		peers.add(peer);
		// Returns once the handshake is done, so the peer's hello is already sent when waitFor
		// starts.
		peer.connectBlocking();
		waitFor("the peer listed", () -> nodes().size() == 1);
		return peer;
	}

	protected List<NodeItem> nodes() {
		return ((LCDView) view(R.id.layoutLCD)).getNodesList().getNodes();
	}

	protected static AlertDialog dialog() {
		// The latest dialog may come from an earlier step, so callers must have just caused one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Types text into the shown input dialog and taps OK. */
	protected static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The checkbox of a row of the LCD's node list, laid out as the screen shows it. */
	protected CheckBox rowCheckBox(int row) {
		ListView list = view(R.id.listNodes);
		// populateItems lays the rows out so that getChildAt finds them.
		shadowOf(list).populateItems();
		return list.getChildAt(row).findViewById(R.id.cb_NodeSelection);
	}

	/** Presses or releases the PTT button with a finger. */
	protected void ptt(boolean down) {
		// The point 10,10 lies inside the button, so the touch reaches it.
		view(R.id.btn_ppt).dispatchTouchEvent(MotionEvent.obtain(0, 0,
				down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
	}

	/** A field the app keeps to itself, such as the start sound's player. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// The field is private, so access checks are switched off.
		field.setAccessible(true);
		// The cast is unchecked: a wrong T only fails where the caller uses the value.
		return (T) field.get(owner);
	}
}
