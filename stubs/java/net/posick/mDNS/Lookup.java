// Stand-in for the mDNS library's Lookup (net.posick.mDNS is not served by the registries): hands
// on to JmDNS on the loopback interface. The name's first label is the instance, the rest the
// service type (".local." added where missing). Called members only.
package net.posick.mDNS;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Lookup {

	private static final long TIMEOUT_MS = 1500;

	private final String instance;
	private final String type;
	private final JmDNS jmdns;

	/** type and dclass (DNS record type and class) are taken as given: JmDNS asks for all it needs. */
	public Lookup(String name, int type, int dclass) throws IOException {
		String fullName = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
		int dot = fullName.indexOf('.');
		this.instance = dot < 0 ? fullName : fullName.substring(0, dot);
		String serviceType = dot < 0 ? "" : fullName.substring(dot + 1);
		this.type = serviceType.endsWith(".local") ? serviceType + "." : serviceType + ".local.";
		this.jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
	}

	/** The resolved instance, or an empty array when none answers within the timeout. */
	public ServiceInstance[] lookupServices() throws IOException {
		ServiceInfo info = jmdns.getServiceInfo(type, instance, TIMEOUT_MS);
		if (info == null || info.getInetAddresses().length == 0)
			return new ServiceInstance[0];
		return new ServiceInstance[] { new ServiceInstance(info.getInetAddresses()) };
	}

	public void close() throws IOException {
		jmdns.close();
	}
}
