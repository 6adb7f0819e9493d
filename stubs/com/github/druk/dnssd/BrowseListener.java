// Stand-in for the DNS-SD library com.github.druk.dnssd, which no registry serves (see DNSSD).
package com.github.druk.dnssd;

public interface BrowseListener {
	void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
