/*
 * Shows Wi-Fi signal strength as five rising bars, lit from the left up to a level of 0 to 5, and
 * watches scan results for one named access point. startListening keeps the context, gets the
 * WifiManager and registers a receiver for RSSI, Wi-Fi state, scan-result and supplicant changes.
 * Each broadcast recomputes the level from the current connection and sends foundCustomApAction
 * for every scan result with the matching SSID. scan only triggers a scan, whose results arrive
 * through that receiver, and detaching the view unregisters it.
 */
package com.zalrizo.personalmobileradio.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.List;

public class WlanMeterImage extends ImageView {

	private int level = 0;
	private WifiManager wifiManager;
	private ScanReceiver scanReceiver;
	private final String name="wlanMeter";
	public static int barColor = 0x40323232;
	public static int activeColor = 0xff323232; 
	public static final String foundCustomApAction = WlanMeterImage.class.getPackage().getName()+".foundCustomAP";
	private Context context;

	public WlanMeterImage(Context ctx) {
		super(ctx);
	}

	public WlanMeterImage(Context ctx, AttributeSet as) {
		super(ctx, as);
	}

	private class ScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			setLevel(getWifiSignalLevel());
			if (wifiManager != null) {
				List<ScanResult> scanResultList = wifiManager.getScanResults();
				if (scanResultList != null) {
					for (int i = 0; i < scanResultList.size(); i++) {
						ScanResult item = scanResultList.get(i);
						if (item != null) {
							String myAP = item.SSID;
							if (myAP != null) {
								broadcastIfCustomAp(myAP);
							}
						}
					}
				} 
			}
		}
	}
	
	private void broadcastIfCustomAp(String ap){
		// context is set by startListening, the only place the receiver that calls this is
		// created; two scan results with this SSID send two broadcasts.
		if ( ap!=null && ap.equals("Personal Mobile Radio") ){
			Intent i = new Intent(foundCustomApAction);
			context.sendBroadcast(i);
		}
	}
	
	private int getWifiSignalLevel(){
		if ( wifiManager!=null ){
			WifiInfo info = wifiManager.getConnectionInfo();
			if ( info!=null ){
				int rssi = info.getRssi();
				// Asks for six buckets, 0 to 5, which match the five bars plus none.
				return WifiManager.calculateSignalLevel(rssi, 6);
			}
		}
		return 0;
	}
	
	public void scan() {
		if (wifiManager != null) {
			wifiManager.startScan();
		}
	}

	public void startListening(Context ctx) {
		this.context = ctx;
		wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			scanReceiver = new ScanReceiver();
			IntentFilter scanFilter = new IntentFilter();
			scanFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			scanFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			scanFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			this.context.registerReceiver(scanReceiver, scanFilter);
		}
		int level = getWifiSignalLevel();
		setLevel(level);
		
	}
	
	public void setConnected(boolean connected){
		// 5 lights every bar, the same as the top signal level.
		int l = connected ? 5 : 0;
		setLevel(l);
	}

	public int getCurrLevel() {
		return this.level;
	}

	public int getMaxLevel() {
		return 5;
	}

	public int getMinLevel() {
		return 1;
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// scanReceiver is only non-null after it has been registered, and setting it to null keeps
		// a second detach from unregistering again.
		if (scanReceiver != null) {
			context.unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}
	}

	protected void onDraw(Canvas c) {
		super.onDraw(c);
		Rect r = c.getClipBounds();
		final Paint p = new Paint();
		Rect fillRec = new Rect();
		int width = r.width();
		int height = r.height();
		int left = r.left;
		int top = r.top;
		// Bars are a tenth of the width wide with a gap of half that, and each is a fifth of the
		// height taller than the one before: with width 100 and height 50, bar i spans x 15i to
		// 15i+10 and rises 10(i+1) from the bottom.
		int passiveBarWidth = width / 10;
		int passiveBarHeight = height / 5;
		int passiveOffset = left;
		p.setColor(barColor);
		//passive bars background
		for (int i = 0, offset = passiveBarHeight; i < 5; i++, passiveOffset += passiveBarWidth
				+ passiveBarWidth / 2, offset += passiveBarHeight) {
			fillRec.set(passiveOffset, top + height - offset, passiveOffset
					+ passiveBarWidth, top + height);
			c.drawRect(fillRec, p);
		}
		p.setColor(activeColor);
		// bars that are on
		for (int i = 0, offset = passiveBarHeight; i < level; i++, left += passiveBarWidth
				+ passiveBarWidth / 2, offset += passiveBarHeight ) {
			fillRec.set(left, top + height - offset, left + passiveBarWidth, top
					+ height);
			c.drawRect(fillRec, p);
		}
	}

	public void setLevel(int l) {
		if (l < 0) {
			l = 0;
		}
		if (l > 5) {
			l = 5;

		}
		this.level = l;
		invalidate();
	}
}
