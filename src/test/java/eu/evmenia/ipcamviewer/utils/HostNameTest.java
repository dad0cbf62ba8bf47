/*
 * Announces two services on a JmDNS instance bound to loopback before the tests, waits until both
 * are announced, and keeps the address they answer from. The tests check that the app's utilities
 * replace a heartbeat host in a URL with that address or leave the URL unchanged. They also check
 * that the other type's instance name resolves to that address or to null, each within a time
 * bound.
 */
package eu.evmenia.ipcamviewer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.evmenia.ipcamviewer.db.CameraUnitDB;

/** Job 22: host names resolved over mDNS from a device announced on loopback, and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class HostNameTest {

	private static JmDNS device;
	private static String address;

	@BeforeClass
	public static void announce() throws Exception {
		device = JmDNS.create(InetAddress.getLoopbackAddress());
		ServiceInfo heartbeat = ServiceInfo.create(Utils.HEARTBEAT_INFO_SERVICE_TYPE, "dhb-cam1", 80, "");
		ServiceInfo vision = ServiceInfo.create(Utils.KIQ_VISION_SERVICE_TYPE + ".local.", "kiq-home", 1883, "");
		device.registerService(heartbeat);
		device.registerService(vision);
		// A device on the network has long been announced; JmDNS answers only once announcing is done (~5 s).
		while (!((ServiceInfoImpl) heartbeat).isAnnounced() || !((ServiceInfoImpl) vision).isAnnounced())
			Thread.sleep(50);
		// Resolved hosts in the tests are compared with this, the address this JmDNS instance runs
		// on.
		address = device.getInetAddress().getHostAddress();
	}

	@AfterClass
	public static void leave() throws Exception {
		// Closing unregisters both services and stops JmDNS's threads, so the device does not
		// outlive this class.
		device.close();
	}

	@Test
	public void heartbeatHostResolvesOrStays() {
		CameraUnitDB camera = new CameraUnitDB("Door", "dhb-cam1", 8080, "snap.jpg", null, null,
				CameraUnitDB.CAMERA_TRANSPORT_PROTOCOL_HTTP, CameraUnitDB.CAMERA_VIDEO_PROTOCOL_SINGLE_IMAGE, false, 0, 500, 0);
		// Host dhb-cam1 gives way to the announced address, while port 8080 and the path stay.
		assertEquals("http://" + address + ":8080/snap.jpg", camera.generateRequestURL());
		assertEquals("https://dhb-absent:443/api", Utils.replaceHostnameWithIP("https://dhb-absent:443/api"));

		long start = System.currentTimeMillis();
		assertEquals("http://192.168.1.20:80/x", Utils.replaceHostnameWithIP("http://192.168.1.20:80/x"));
		assertTrue("an IP host needs no lookup", System.currentTimeMillis() - start < 500);
	}

	@Test
	public void kiqHostResolvesOrNull() {
		assertEquals(address, Utils.resolveKIQHostnameToIP("kiq-home"));
		long start = System.currentTimeMillis();
		assertNull(Utils.resolveKIQHostnameToIP("kiq-absent"));
		assertTrue("an unanswered lookup returns within a few seconds", System.currentTimeMillis() - start < 5000);
	}
}
