// Stand-in for the DNS-SD library com.github.druk.dnssd, which no registry serves (see DNSSD).
package com.github.druk.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
