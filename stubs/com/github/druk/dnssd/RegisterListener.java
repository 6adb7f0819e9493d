// Stand-in for the DNS-SD library com.github.druk.dnssd, which no registry serves (see DNSSD).
package com.github.druk.dnssd;

public interface RegisterListener {
	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
