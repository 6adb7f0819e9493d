package com.zalrizo.personalmobileradio.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Reversible encoding of a part of a service name; the result holds no ':'.
 */
public class Codec {

	/**
	 * URLEncoder turns ':' into %3A, so encoded parts can be joined with ':' and split apart
	 * again.
	 */
	public static String encode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}

	public static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this fallback of returning the text unchanged is not
			// reached in practice.
			return text;
		}
	}
}
