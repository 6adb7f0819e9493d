// Stand-in for the DNS-SD library com.github.druk.dnssd, which no registry serves (see DNSSD).
package com.github.druk.dnssd;

import java.util.Map;

public interface ResolveListener {
	void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
			Map<String, String> txtRecord);

	void operationFailed(DNSSDService service, int errorCode);
}
