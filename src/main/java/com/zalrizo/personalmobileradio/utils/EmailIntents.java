package com.zalrizo.personalmobileradio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * E-mail to support, the telephony check and time formatting.
 */
public class EmailIntents {

	/**
	 * Offers the phone's e-mail apps with the message filled in.
	 */
	public static void sendEmail(Context context, String to, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The type message/rfc822 limits the offer to apps that handle e-mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The user picks the app from a chooser titled with the subject.
		context.startActivity(Intent.createChooser(intent, subject));
	}

	public static boolean hasTelephony(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Two digits, zero-padded: 7 gives "07".
	 */
	public static String formatTimePart(int value) {
		// Values of 100 or more keep all their digits. A negative value keeps its '-' within the
		// width, so -5 gives "-5".
		return String.format("%02d", value);
	}
}
