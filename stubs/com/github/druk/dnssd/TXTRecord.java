// Stand-in for the DNS-SD library com.github.druk.dnssd, which no registry serves (see DNSSD).
package com.github.druk.dnssd;

import java.util.HashMap;
import java.util.Map;

/** Key/value pairs announced with a service. */
public class TXTRecord {
	final Map<String, String> values = new HashMap<>();

	public void set(String key, String value) {
		values.put(key, value);
	}
}
