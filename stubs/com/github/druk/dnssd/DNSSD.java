// Stand-in for the DNS-SD library com.github.druk.dnssd, which no registry serves: the members the
// app calls, doing the work with JmDNS (DNS-SD over multicast in plain Java). The work runs in
// order on one background thread; the callbacks arrive on the main looper, as the library's do.
package com.github.druk.dnssd;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public abstract class DNSSD {

	private static final int ERROR_UNKNOWN = -65537;
	private static final String DOMAIN = "local.";
	private static final long RESOLVE_TIMEOUT_MS = 3000;

	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "dnssd");
		t.setDaemon(true);
		return t;
	});
	private final Handler main = new Handler(Looper.getMainLooper());
	private JmDNS jmdns;
	private int running;

	private interface Job {
		void run() throws IOException;
	}

	/** Runs job on the worker; a failure is reported to failed on the main looper. */
	private void work(final Job job, final Runnable failed) {
		worker.execute(() -> {
			try {
				job.run();
			} catch (IOException e) {
				main.post(failed);
			}
		});
	}

	/** The one JmDNS of this instance, on host's address when given. */
	private JmDNS jmdns(String host) throws IOException {
		if (jmdns == null) {
			jmdns = host != null ? JmDNS.create(InetAddress.getByName(host), host) : JmDNS.create();
		}
		return jmdns;
	}

	/** Ends a registration or browser; the last one closes JmDNS. */
	private void release() throws IOException {
		if (--running == 0 && jmdns != null) {
			jmdns.close();
			jmdns = null;
		}
	}

	private static String type(String regType, String domain) {
		return regType + "." + (domain != null ? domain : DOMAIN);
	}

	public DNSSDService register(int flags, int ifIndex, String serviceName, final String regType, String domain,
			final String host, int port, TXTRecord txtRecord, final RegisterListener listener) throws DNSSDException {
		final ServiceInfo info = ServiceInfo.create(type(regType, domain), serviceName, port, 0, 0, txtRecord.values);
		final DNSSDRegistration registration = () -> work(() -> {
			jmdns.unregisterService(info);
			release();
		}, () -> { });
		running++;
		work(() -> {
			jmdns(host).registerService(info);
			main.post(() -> listener.serviceRegistered(registration, 0, info.getName(), regType, DOMAIN));
		}, () -> listener.operationFailed(registration, ERROR_UNKNOWN));
		return registration;
	}

	public DNSSDService browse(final String regType, final BrowseListener listener) throws DNSSDException {
		final String type = type(regType, null);
		final DNSSDService[] browser = new DNSSDService[1];
		final ServiceListener found = new ServiceListener() {
			@Override
			public void serviceAdded(ServiceEvent event) {
				main.post(() -> listener.serviceFound(browser[0], 0, 0, event.getName(), regType, DOMAIN));
			}

			@Override
			public void serviceRemoved(ServiceEvent event) {
				main.post(() -> listener.serviceLost(browser[0], 0, 0, event.getName(), regType, DOMAIN));
			}

			@Override
			public void serviceResolved(ServiceEvent event) {
			}
		};
		browser[0] = () -> work(() -> {
			jmdns.removeServiceListener(type, found);
			release();
		}, () -> { });
		running++;
		work(() -> jmdns(null).addServiceListener(type, found),
				() -> listener.operationFailed(browser[0], ERROR_UNKNOWN));
		return browser[0];
	}

	/**
	 * Reports fullName as "serviceName.regType.domain" and hostName as the service's IPv4 address
	 * with a trailing dot.
	 */
	public DNSSDService resolve(int flags, final int ifIndex, final String serviceName, final String regType,
			final String domain, final ResolveListener listener) throws DNSSDException {
		// stop() does nothing in this stub, unlike the library, where it halts a pending resolve;
		// here the lookup still runs and reports.
		final DNSSDService resolver = () -> { };
		work(() -> {
			ServiceInfo info = jmdns(null).getServiceInfo(type(regType, domain), serviceName, RESOLVE_TIMEOUT_MS);
			Inet4Address[] addresses = info != null ? info.getInet4Addresses() : new Inet4Address[0];
			if (addresses.length == 0) {
				throw new IOException("not resolved: " + serviceName);
			}
			Map<String, String> txt = new HashMap<>();
			for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				txt.put(name, info.getPropertyString(name));
			}
			String fullName = serviceName + "." + regType + "." + (domain != null ? domain : DOMAIN);
			main.post(() -> listener.serviceResolved(resolver, 0, ifIndex, fullName,
					addresses[0].getHostAddress() + ".", info.getPort(), txt));
		}, () -> listener.operationFailed(resolver, ERROR_UNKNOWN));
		return resolver;
	}
}
