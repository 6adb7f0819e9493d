/*
 * Reports this phone's identity to other nodes: the model name, the secure ANDROID_ID, a fixed
 * device type, the app's label and version, a local IP address and the Wi-Fi MAC. Each method is a
 * static lookup with no shared state. The network lookups return "" or null when nothing suitable
 * is found, rather than throwing.
 */
package com.zalrizo.personalmobileradio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.zalrizo.personalmobileradio.model.DeviceType;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What this device tells other nodes about itself: name, id, type and network addresses.
 */
public class DeviceInfo {

	public static String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * @return the first address of an interface that is up and not loopback, "" when there is none
	 */
	public static String getLocalIp(boolean useIPv4) {
		try {
			// Interfaces and addresses are scanned in the order the platform lists them. The first
			// address that matches ends the search.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback() || !ni.isUp())
					continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// The family comparison selects addresses: true keeps only Inet4Address, and
					// false keeps only other addresses such as IPv6.
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
						String ip = address.getHostAddress();
						// A scope suffix is cut off, so "fe80::1%wlan0" becomes "fe80::1".
						int zone = ip.indexOf('%');
						return zone < 0 ? ip : ip.substring(0, zone);
					}
				}
			}
		} catch (SocketException e) {
			// The error is logged and the method falls through to return "", the same result as
			// having no matching address.
			Logger.error("DeviceInfo", "no network interfaces", e);
		}
		return "";
	}

	public static String getDeviceId(ContentResolver resolver) {
		return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
	}

	public static DeviceType getDeviceType() {
		return DeviceType.PHONE_ANDROID;
	}

	public static String getAppTitle(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getAppSummary(Context context) {
		try {
			// If the package can't be found, the result is "" rather than a partial "Version "
			// prefix.
			return "Version " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * @return the Wi-Fi interface's hardware address as "aa:bb:cc:dd:ee:ff", or null
	 */
	public static String getMacAddress() {
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			// The result is null both when there is no wlan0 interface and when it has no hardware
			// address.
			byte[] mac = wlan != null ? wlan.getHardwareAddress() : null;
			if (mac == null)
				return null;
			StringBuilder text = new StringBuilder();
			for (byte b : mac) {
				// A colon goes before every byte except the first, so the bytes 0x0a and 0xff give
				// "0a:ff".
				if (text.length() > 0)
					text.append(':');
				text.append(String.format("%02x", b));
			}
			return text.toString();
		} catch (SocketException e) {
			return null;
		}
	}
}
