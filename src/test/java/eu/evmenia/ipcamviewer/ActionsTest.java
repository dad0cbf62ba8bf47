package eu.evmenia.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.tools.android10.gpio.IGpioService;

import eu.evmenia.ipcamviewer.utils.AsyncDigitalOutputAction;
import eu.evmenia.ipcamviewer.utils.Utils;
import eu.evmenia.visionlibrary.mqttlibrary.MqttLib;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standins.GpioToolsService;
import standins.KiqController;
import standins.KnxServer;
import standins.Mosquitto;

/** Jobs 19-21: actions tapped in MainActivity's action dialog reach their stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActionsTest.ShadowPanelProperties.class)
public class ActionsTest {

	/** The panel's system properties, which Utils reads through a shell; and the thread that looks up a KNX host. */
	@Implements(Utils.class)
	public static class ShadowPanelProperties {
		static String boardPlatform;
		static Thread lookupThread;

		@Implementation
		protected static String replaceHostnameWithIP(String url) {
			lookupThread = Thread.currentThread();
			return url;
		}

		@Implementation
		protected static String executeShellCommandStringResult(String command) {
			return command.contentEquals("getprop ro.board.platform") ? boardPlatform : null;
		}
	}

	private static final int SDK = Build.VERSION.SDK_INT;

	private Application application;
	private SharedPreferences preferences;
	private KnxServer knx;
	private Mosquitto broker;
	private KiqController kiq;
	private MainActivity activity;
	private HostnameVerifier httpsHostnameVerifier;
	private SSLSocketFactory httpsSocketFactory;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		httpsHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		httpsSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		preferences = PreferenceManager.getDefaultSharedPreferences(application);
		preferences.edit().putBoolean("deviceSupported", true)
				.putBoolean("action1EnableCheckBoxPreference", true)
				.putString("action1NameEditTextPreference", "Gate").commit();
		// Android creates the manifest's providers (MqttLib's Initializer) at start; Robolectric when one is asked for
		application.getContentResolver().acquireContentProviderClient("eu.evmenia.ipcamviewer.mqttlibrary.initializer").close();
	}

	@After
	public void tearDown() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
		ShadowPanelProperties.boardPlatform = null;
		if (knx != null) knx.stop();
		if (kiq != null) kiq.stop();
		if (broker != null) broker.stop();
	}

	@Test
	public void knxActionUsesTheJsonApiOfANewServer() throws Exception {
		knx = new KnxServer("admin", "s&cret #1", Map.of("AKNXserver", "2.8.0")).start();
		knxAction("1500");
		preferences.edit().putString("action1KNXPasswordEditTextPreference", "s&cret #1").commit();

		Dialog dialog = tapAction();
		assertFalse(dialog.isShowing());
		await(() -> knx.commands().size() == 1);
		assertNotEquals(Looper.getMainLooper().getThread(), ShadowPanelProperties.lookupThread);
		assertEquals("[json:42=1]", knx.commands().toString());
		afterDuration(1500);
		await(() -> knx.commands().size() == 2);
		assertEquals("[json:42=1, json:42=0]", knx.commands().toString());
		assertProcessWideHttpsChecksKept();
	}

	@Test
	public void olderKnxServerGetsTheSoapCall() throws Exception {
		knx = new KnxServer("admin", "secret", Map.of("AKNXserver", "2.7.9", "iKon", "2.6")).start();
		knxAction("1000");

		tapAction();
		await(() -> knx.commands().size() == 1);
		afterDuration(1000);
		await(() -> knx.commands().size() == 2);
		assertEquals("[soap:42=1, soap:42=0]", knx.commands().toString());
		assertEquals(1, knx.rulesRequests());
		assertProcessWideHttpsChecksKept();
	}

	@Test
	public void digitalOutputActionSwitchesThePanelOutput() throws Exception {
		onPanel();
		GpioToolsService tools = bindGpioTools();
		preferences.edit().putString("action1TypeListPreference", "digital_output")
				.putString("action1DurationEditTextPreference", "2000").commit();

		tapAction();
		await(() -> tools.switches().size() == 1);
		assertTrue(tools.output());
		afterDuration(2000);
		assertEquals("[on, off]", tools.switches().toString());
		assertTrue(tools.switches().get(1).uptime - tools.switches().get(0).uptime >= 2000);
	}

	@Test
	public void offAPanelNoOutputIsSwitched() throws Exception {
		GpioToolsService tools = bindGpioTools();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		new AsyncDigitalOutputAction(main, 1, 100).execute().get();
		afterDuration(1000);
		assertFalse(GPIO.gpioPresent());
		assertTrue(tools.switches().isEmpty());
	}

	@Test
	public void kiqActionSetsTheElementOnThenOff() throws Exception {
		kiqAction("0", "1000");

		tapAction();
		await(() -> kiq.sets().size() == 1);
		assertEquals("1", kiq.value("12", "onoff"));
		afterDuration(1000);
		await(() -> kiq.sets().size() == 2);
		assertEquals("[12.onoff=1, 12.onoff=0]", kiq.sets().toString());
	}

	@Test
	public void kiqActionWithoutDurationTogglesBothWays() throws Exception {
		kiqAction("false", "0");

		tapAction();
		await(() -> kiq.sets().size() == 1);
		assertEquals("1", kiq.value("12", "onoff"));
		tapAction();
		await(() -> kiq.sets().size() == 2);
		assertEquals("[12.onoff=1, 12.onoff=0]", kiq.sets().toString());
	}

	@Test
	public void kiqActionRefusesABrokerWhoseCertificateIsForAnotherHost() throws Exception {
		kiqAction("0", "1000");
		preferences.edit().putString("action1KIQIPEditTextPreference", "localhost").commit();

		tapAction();
		afterDuration(1000);
		Thread.sleep(500);
		assertTrue(kiq.sets().isEmpty());
	}

	@Test
	public void kiqSubscriptionGetsNoTopicShorterThanItsFilter() throws Exception {
		broker = new Mosquitto("panel", "pairing-secret").start();
		MqttLib lib = new MqttLib("panel-1", "127.0.0.1", broker.port(), "panel", "pairing-secret", "installation-1");
		lib.connect();
		List<String> got = new CopyOnWriteArrayList<>();
		lib.subscribeGetElements((publish, topic, payload) -> {});
		lib.subscribeGetElement("12", (publish, topic, payload) -> got.add(topic));
		String elements = lib.populateTopic("local/api/v1/%USERNAME%/%CLIENT_ID%/status/get/elements/objects_list");
		Mqtt5BlockingClient controller = Mqtt5Client.builder().serverHost("127.0.0.1").serverPort(broker.localPort()).buildBlocking();
		controller.connectWith().simpleAuth().username("panel").password("pairing-secret".getBytes()).applySimpleAuth().send();
		controller.publishWith().topic(elements).qos(MqttQos.AT_LEAST_ONCE).send();
		controller.publishWith().topic(elements + "/12").qos(MqttQos.AT_LEAST_ONCE).send();
		await(() -> !got.isEmpty());
		assertEquals(List.of(elements + "/12"), got);
		controller.disconnect();
		lib.disconnect();
	}

	private void assertProcessWideHttpsChecksKept() {
		assertSame(httpsHostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(httpsSocketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	/** A CTP08 panel with Android 10 (its output served by the GPIO tools app); off a panel every action becomes KNX. */
	private static void onPanel() {
		ShadowBuild.setManufacturer("EVMENIA");
		ShadowBuild.setModel("CTP08_V3");
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		ShadowPanelProperties.boardPlatform = "rk3368";
	}

	private void knxAction(String duration) {
		preferences.edit().putString("action1TypeListPreference", "knx")
				.putString("action1DurationEditTextPreference", duration)
				.putString("action1KNXIPEditTextPreference", knx.url())
				.putString("action1KNXIDEditTextPreference", "42")
				.putString("action1KNXUsernameEditTextPreference", "admin")
				.putString("action1KNXPasswordEditTextPreference", "secret").commit();
	}

	private void kiqAction(String value, String duration) throws Exception {
		onPanel();
		broker = new Mosquitto("panel", "pairing-secret").start();
		kiq = new KiqController(broker.localPort(), "panel", "pairing-secret",
				new KiqController.Element("12", "Light", 0).function("onoff", "INTEGER@0-1", value)).start();
		preferences.edit().putString("action1TypeListPreference", "kiq")
				.putString("action1DurationEditTextPreference", duration)
				.putString("action1KIQIPEditTextPreference", "127.0.0.1")
				.putInt("action1KIQPortEditTextPreference", broker.port())
				.putString("action1KIQUsernameEditTextPreference", "panel")
				.putString("action1KIQPasswordEditTextPreference", "pairing-secret")
				.putString("action1KIQInstallationIDEditTextPreference", "installation-1")
				.putInt("action1KIQElementIDEditTextPreference", 12)
				.putString("action1KIQElementFunctionEditTextPreference", "onoff").commit();
	}

	private GpioToolsService bindGpioTools() {
		GpioToolsService tools = Robolectric.setupService(GpioToolsService.class);
		Intent intent = new Intent(IGpioService.class.getName()).setPackage("com.tools.android10");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.tools.android10", "com.tools.android10.gpio.GpioService"), tools.onBind(intent));
		return tools;
	}

	/** Starts the main page (or reuses it), taps the action button and then the first action. */
	private Dialog tapAction() {
		if (activity == null)
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.actionButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Gate", ((TextView) dialog.findViewById(R.id.action1NameTextView)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.action1IconImageView)).getDrawable());
		dialog.findViewById(R.id.action1LinearLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Waits for the action's background task (it posts the "off"), then lets the duration pass on the main looper. */
	private static void afterDuration(long millis) throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		await(() -> tasks.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void await(Supplier<Boolean> done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.get()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
