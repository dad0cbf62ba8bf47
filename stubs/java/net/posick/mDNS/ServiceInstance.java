// Stand-in for the mDNS library's ServiceInstance (net.posick.mDNS is not served by the
// registries): one resolved service instance and its addresses. Called members only.
package net.posick.mDNS;

import java.net.InetAddress;

public class ServiceInstance {

	private final InetAddress[] addresses;

	ServiceInstance(InetAddress[] addresses) {
		this.addresses = addresses;
	}

	public InetAddress[] getAddresses() {
		return addresses;
	}
}
