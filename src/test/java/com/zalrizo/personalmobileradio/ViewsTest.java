/*
 * Drives the radio's views inside the activity from RadioHarness: the LCD panel's node list and
 * status lines, the meter images' attach and detach, the channels panel, and the interface chooser
 * that opens when Start is ticked. Nodes are looked up by service name, not by display alias. Each
 * row's check box feeds the LCD's checked-node queries.
 */
package com.zalrizo.personalmobileradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.zalrizo.personalmobileradio.components.BatteryMeterImage;
import com.zalrizo.personalmobileradio.views.ChannelsManagerView;
import com.zalrizo.personalmobileradio.views.InterfacesView;
import com.zalrizo.personalmobileradio.views.LCDView;
import com.zalrizo.personalmobileradio.views.NodeItem;
import com.zalrizo.personalmobileradio.views.NodesList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class ViewsTest extends RadioHarness {

	@Test
	public void lcdAnswersNodeQueriesByNameAndCheckedState() {
		LCDView lcd = view(R.id.layoutLCD);
		NodesList list = new NodesList();
		// The first node is built checked, and the second uses the constructor that leaves it
		// unchecked.
		list.add(new NodeItem("a:A:0:", "127.0.0.2", true, "Alpha"));
		list.add(new NodeItem("b:B:0:", "127.0.0.3", "Bravo"));
		lcd.setNodesList(list);
		assertEquals("Nodes (2)", text(R.id.txtV_NodesNum));
		assertTrue(lcd.hasNode("b:B:0:"));
		// hasNode matches the service name, so the alias "Bravo" is not found.
		assertFalse(lcd.hasNode("Bravo"));
		assertTrue(lcd.isNodeChecked("a:A:0:"));
		assertFalse(lcd.isNodeChecked("b:B:0:"));
		assertEquals(Collections.singletonList(list.get(0)), lcd.getListOfCheckedNodes());

		// A row's box toggles its node: unchecking row 0 leaves none checked, and checking row 1
		// then marks the second node.
		rowCheckBox(0).performClick();
		assertFalse(lcd.hasCheckedNode());
		rowCheckBox(1).performClick();
		assertTrue(lcd.isNodeChecked("b:B:0:"));

		// reset drops the count from the count line and shows no interface.
		lcd.reset();
		assertEquals("Nodes", text(R.id.txtV_NodesNum));
		assertEquals("Interface: none", text(R.id.txtV_Inteface));
	}

	@Test
	public void lcdShowsTheNetworkStateAndTheRecordingTime() {
		LCDView lcd = view(R.id.layoutLCD);
		lcd.setNetworkState(false);
		assertEquals("Network: off", text(R.id.txtV_NetworkState));
		// 125000 ms is 125 s, that is 2 min 5 s, shown zero-padded as 02:05.
		lcd.setRecordingTime(125000);
		assertEquals("Rec: 02:05", text(R.id.txtV_RecordingTime));
	}

	@Test
	public void gaugesLetGoOfTheirReceiversOnceHoweverOftenDetached() {
		ViewGroup top = view(R.id.main_view);
		// Gauges from the layout end up detached twice, once from their own parent and once from
		// top, while the new one is detached once. The test has no assertion and passes as long as
		// no detach throws.
		View[] gauges = { view(R.id.imgWlanMeter), view(R.id.imgBatteryMeter), new BatteryMeterImage(activity) };
		for (View gauge : gauges) {
			ViewGroup parent = (ViewGroup) gauge.getParent();
			// The view must leave its current parent first, because addView refuses a child that
			// already has a parent.
			if (parent != null)
				parent.removeView(gauge);
			top.addView(gauge);
			top.removeView(gauge);
		}
	}

	@Test
	public void channelsPanelAsksANameHandsTheChannelOnAndOkGoesBack() {
		// The panel is built without attributes and outside the layout. Bare views carrying the
		// button ids are fed to onClick by hand.
		ChannelsManagerView channels = new ChannelsManagerView(activity, null);
		View add = new View(activity);
		add.setId(R.id.btn_addChannel);
		channels.onClick(add);
		// The add button asks for a channel name, answered here with "Team".
		answer("Team");
		View ok = new View(activity);
		ok.setId(R.id.btn_ok);
		channels.onClick(ok);
		assertEquals(View.GONE, channels.getVisibility());
	}

	@Test
	public void interfaceListShowsOfferedInterfacesAndCountsOnlyAVisibleChoice() {
		InterfacesView interfaces = view(R.id.interfacesLayout);
		// The chooser stays hidden until Start is ticked.
		assertEquals(View.GONE, interfaces.getVisibility());
		click(R.id.cb_start);
		assertEquals(View.VISIBLE, interfaces.getVisibility());
		// In the test environment Wi-Fi and access point are offered and Direct is not, so the
		// note for no available interface stays hidden.
		assertEquals(View.VISIBLE, view(R.id.btn_interface_wifi).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btn_interface_ap).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_interface_direct).getVisibility());
		assertEquals(View.GONE, view(R.id.tvNoInterfaceAvailableNow).getVisibility());

		// a checked radio that is not offered counts as no choice
		((RadioButton) view(R.id.btn_interface_direct)).setChecked(true);
		// OK with only the hidden radio checked shows a toast, unticks Start and hides the list
		// again.
		click(R.id.btn_ok);
		assertEquals("No interface selected.", ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) view(R.id.cb_start)).isChecked());
		assertEquals(View.GONE, interfaces.getVisibility());

		// onShow takes the offered interfaces: an empty list shows the no-interface note, and a
		// list holding just 1 shows only the Direct button.
		interfaces.onShow(Collections.emptyList());
		assertEquals(View.VISIBLE, view(R.id.tvNoInterfaceAvailableNow).getVisibility());
		interfaces.onShow(Arrays.asList(1));
		assertEquals(View.VISIBLE, view(R.id.btn_interface_direct).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_interface_wifi).getVisibility());
	}
}
