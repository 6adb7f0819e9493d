/*
 * Accepts only strings of exactly four dot-separated parts, each made of one to three ASCII digits
 * with a value of at most 255.
 */
package com.zalrizo.personalmobileradio.utils;

/**
 * Checks a dotted IPv4 address: four parts of 0 to 255.
 */
public class IpValidator {

	public static boolean isValid(String ip) {
		if (ip == null)
			return false;
		// The limit -1 keeps trailing empty parts, so "1.2.3." gives four parts and fails on the
		// empty one.
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3)
				return false;
			for (int i = 0; i < part.length(); i++) {
				if (part.charAt(i) < '0' || part.charAt(i) > '9')
					return false;
			}
			// Digits only and at most three of them, so parseInt can't throw here. "256" fails and
			// "001" passes.
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}
}
