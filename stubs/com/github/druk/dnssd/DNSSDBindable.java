// Stand-in for the DNS-SD library com.github.druk.dnssd, which no registry serves (see DNSSD).
package com.github.druk.dnssd;

import android.content.Context;

public class DNSSDBindable extends DNSSD {
	public DNSSDBindable(Context context) {
	}
}
