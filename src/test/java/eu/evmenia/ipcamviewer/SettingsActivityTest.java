package eu.evmenia.ipcamviewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.evmenia.visionlibrary.mqttlibrary.Initializer;
import eu.evmenia.visionlibrary.mqttlibrary.Pairing;
import eu.evmenia.visionlibrary.mqttlibrary.PairingRequest;
import standins.KiqController;
import standins.Mosquitto;
import standins.PairingService;

/** Jobs 13 to 18: SettingsActivity as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private SettingsActivity settings;
	private Mosquitto broker;
	private KiqController kiq;

	@Before
	public void supported() {
		prefs.edit().putBoolean("deviceSupported", true).commit();
		// the provider the manifest declares, which Robolectric creates only on a first query
		Robolectric.setupContentProvider(Initializer.class, "eu.evmenia.ipcamviewer.mqttlibrary.initializer");
	}

	@After
	public void stop() throws Exception {
		if (kiq != null)
			kiq.stop();
		if (broker != null)
			broker.stop();
	}

	private SettingsActivity open() {
		return settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
	}

	private AlertDialog click(String key) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		shadowOf(getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private String okToast(AlertDialog dialog) {
		ShadowToast.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private String changePassword(String current, String next, String repeat) {
		AlertDialog dialog = click(SettingsActivity.PASSWORD_PREFERENCE);
		type(dialog, R.id.changePasswordCurrentEditText, current);
		type(dialog, R.id.changePasswordNewEditText, next);
		type(dialog, R.id.changePasswordRepeatEditText, repeat);
		return okToast(dialog);
	}

	private void kiqAction(int port) {
		prefs.edit().putBoolean(SettingsActivity.ACTION1_ENABLE_PREFERENCE, true).putString(SettingsActivity.ACTION1_TYPE_PREFERENCE, "kiq")
				.putString(SettingsActivity.ACTION1_KIQ_HOST_PREFERENCE, "kiq-a").putString(SettingsActivity.ACTION1_KIQ_IP_PREFERENCE, "127.0.0.1")
				.putInt(SettingsActivity.ACTION1_KIQ_PORT_PREFERENCE, port).putString(SettingsActivity.ACTION1_KIQ_USERNAME_PREFERENCE, "panel")
				.putString(SettingsActivity.ACTION1_KIQ_PASSWORD_PREFERENCE, "pairing-secret").putString(SettingsActivity.ACTION1_KIQ_INSTALLATION_ID_PREFERENCE, "inst-1").commit();
	}

	@Test
	public void drawerOpensSettingsWhoseFfmpegEntriesReplaceAndRestoreTheProgram() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		((ListView) main.get().findViewById(R.id.drawerListView)).performItemClick(null, 1, 1);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		File ffmpeg = new File(MainActivity.ffmpegExecutablePath);
		byte[] shipped = Files.readAllBytes(ffmpeg.toPath());

		assertEquals(app.getString(R.string.ffmpegInfoMessage), shadowOf(click(SettingsActivity.FFMPEG_INFO_PREFERENCE)).getMessage());
		click(SettingsActivity.FFMPEG_CUSTOM_PREFERENCE);
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		File picked = File.createTempFile("ffmpeg", null);
		Files.writeString(picked.toPath(), "#!/bin/sh\necho custom\n");
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(app.getString(R.string.ffmpegCustomMessageSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("#!/bin/sh\necho custom\n", Files.readString(ffmpeg.toPath()));
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.ffmpegCustomMessageFail), ShadowToast.getTextOfLatestToast());

		click(SettingsActivity.FFMPEG_DEFAULT_PREFERENCE);
		assertEquals(app.getString(R.string.ffmpegDefaultMessage), ShadowToast.getTextOfLatestToast());
		assertFalse(ffmpeg.exists());
		main.pause().resume();
		assertArrayEquals(shipped, Files.readAllBytes(ffmpeg.toPath()));
	}

	@Test
	public void passwordChangesFromTheStoredOneOrTheMasterPlaceholder() {
		open();
		assertEquals(app.getString(R.string.changePasswordSuccess), changePassword("", "1234", "1234"));
		assertEquals("1234", prefs.getString(SettingsActivity.PASSWORD_PREFERENCE, null));
		assertEquals(app.getString(R.string.changePasswordSuccess), changePassword(SettingsActivity.MASTER_PASSWORD, "5678", "5678"));
		assertEquals("5678", prefs.getString(SettingsActivity.PASSWORD_PREFERENCE, null));
	}

	@Test
	public void wrongCurrentOrDifferingRepeatKeepsThePassword() {
		prefs.edit().putString(SettingsActivity.PASSWORD_PREFERENCE, "1234").commit();
		open();
		assertEquals(app.getString(R.string.changePasswordCurrentFail), changePassword("123", "5678", "5678"));
		assertEquals(app.getString(R.string.changePasswordNewFail), changePassword("1234", "5678", "567"));
		assertEquals("1234", prefs.getString(SettingsActivity.PASSWORD_PREFERENCE, null));
	}

	@Test
	public void autohideChoiceIsStoredForMainActivity() {
		open();
		click(SettingsActivity.AUTOHIDE_PREFERENCE).getListView().performItemClick(null, 2, 2);
		shadowOf(getMainLooper()).idle();
		assertEquals("60", prefs.getString("autohideListPreference", null));
	}

	@Test
	public void sixActionScreensOfferTheirSettingsEnabledWithTheActionAndNoDigitalOutputOffPanels() {
		open();
		for (int i = 1; i <= 6; i++) {
			for (String key : new String[] {"IconListPreference", "NameEditTextPreference", "DurationEditTextPreference"})
				assertNotNull(settings.findPreference("action" + i + key));
			ListPreference type = (ListPreference) settings.findPreference("action" + i + "TypeListPreference");
			Preference knx = settings.findPreference("action" + i + "KNXIPEditTextPreference");
			assertArrayEquals(new String[] {"KNX server"}, type.getEntries());
			assertFalse(type.isEnabled() || knx.isEnabled());
			((CheckBoxPreference) settings.findPreference("action" + i + "EnableCheckBoxPreference")).setChecked(true);
			assertTrue(type.isEnabled() && knx.isEnabled());
		}
	}

	@Test
	public void eachTypeShowsItsCategoryAloneDisabledWhileTheActionIsOff() {
		open();
		String[] types = {"knx", "digital_output", "kiq"}, categories = {"KNX", "DigitalOutput", "KIQ"};
		for (int i = 1; i <= 6; i++)
			for (int t = 0; t < 3; t++) {
				((ListPreference) settings.findPreference("action" + i + "TypeListPreference")).setValue(types[t]);
				for (int c = 0; c < 3; c++) {
					Preference category = settings.findPreference("action" + i + categories[c] + "PreferenceCategory");
					assertEquals("action " + i + " " + types[t] + " " + categories[c], c == t, category != null);
					assertTrue(category == null || !((PreferenceGroup) category).getPreference(0).isEnabled());
				}
			}
	}

	private static Bundle pairing(String host, String ip, int port, String installationID, String name) {
		Bundle pairing = new Bundle();
		pairing.putString("host", host);
		pairing.putString("ip", ip);
		pairing.putInt("port", port);
		pairing.putString("username", "user-" + name);
		pairing.putString("password", "pass-" + name);
		pairing.putString("installationID", installationID);
		pairing.putString("name", name);
		return pairing;
	}

	@Test
	public void kiqDeviceListsThePairingServiceAnswerAndStoresTheChosenOne() {
		kiqAction(1883);
		bindPairingService(pairing("", "127.0.0.4", 1886, null, "Lab"), pairing("", "127.0.0.2", 1884, "inst-2", "Office"),
				pairing("kiq-b", "127.0.0.3", 1885, "inst-1", "Home"));
		open();
		AlertDialog dialog = click(SettingsActivity.ACTION1_KIQ_SELECT_DEVICE_PREFERENCE);
		ListView list = (ListView) dialog.findViewById(R.id.actionSelectKIQPairingListView);
		list.getAdapter().getView(0, null, list); // no installation ID
		View office = list.getAdapter().getView(1, null, list), home = list.getAdapter().getView(2, null, list);
		assertEquals("127.0.0.2 Office", ((TextView) office.findViewById(R.id.kiqDeviceNameTextView)).getText().toString());
		assertEquals("127.0.0.3 (kiq-b) Home", ((TextView) home.findViewById(R.id.kiqDeviceNameTextView)).getText().toString());
		ImageView stored = (ImageView) home.findViewById(R.id.kiqDeviceSelectionImageView);
		assertEquals(R.drawable.selected, shadowOf(stored.getDrawable()).getCreatedFromResId());

		office.performClick();
		assertNull(okToast(dialog));
		assertFalse(dialog.isShowing());
		assertEquals("127.0.0.2", prefs.getString(SettingsActivity.ACTION1_KIQ_IP_PREFERENCE, null));
		assertEquals("", prefs.getString(SettingsActivity.ACTION1_KIQ_HOST_PREFERENCE, null));
		assertEquals(1884, prefs.getInt(SettingsActivity.ACTION1_KIQ_PORT_PREFERENCE, 0));
		assertEquals("user-Office", prefs.getString(SettingsActivity.ACTION1_KIQ_USERNAME_PREFERENCE, null));
		assertEquals("pass-Office", prefs.getString(SettingsActivity.ACTION1_KIQ_PASSWORD_PREFERENCE, null));
		assertEquals("inst-2", prefs.getString(SettingsActivity.ACTION1_KIQ_INSTALLATION_ID_PREFERENCE, null));
	}

	@Test
	public void pairingsAskedForBeforeTheServiceConnectsArriveAndTheServiceIsUnboundWithTheScreen() {
		bindPairingService(pairing("", "127.0.0.2", 1884, "inst-2", "Office"));
		ArrayList<Pairing> got = new ArrayList<>();
		new PairingRequest((reply, pairings) -> got.addAll(pairings)).requestPairings();
		shadowOf(getMainLooper()).idle();
		assertEquals("Office", got.get(0).getName());

		Robolectric.buildActivity(SettingsActivity.class).setup().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	private void bindPairingService(Bundle... pairings) {
		ArrayList<Bundle> given = new ArrayList<>(List.of(pairings));
		PairingService service = Robolectric.buildService(PairingService.class,
				new Intent(app, PairingService.class).putParcelableArrayListExtra(PairingService.EXTRA_PAIRINGS, given)).create().startCommand(0, 1).get();
		Intent bind = new Intent().setClassName("eu.evmenia.vision", "eu.evmenia.vision.utility.InterAppComService");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
	}

	@Test
	public void kiqDeviceWithoutAnswerShowsNoDevicesThenTakesAManualEntry() {
		prefs.edit().putBoolean(SettingsActivity.ACTION1_ENABLE_PREFERENCE, true).putString(SettingsActivity.ACTION1_TYPE_PREFERENCE, "kiq").commit();
		open();
		AlertDialog dialog = click(SettingsActivity.ACTION1_KIQ_SELECT_DEVICE_PREFERENCE);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.actionSelectKIQNoDevicesFoundTextView).getVisibility());

		dialog.findViewById(R.id.actionSelectKIQManualRadioButton).performClick();
		type(dialog, R.id.actionSelectKIQIPEditText, "127.0.0.9");
		type(dialog, R.id.actionSelectKIQPortEditText, "1883");
		type(dialog, R.id.actionSelectKIQUsernameEditText, "user");
		type(dialog, R.id.actionSelectKIQPasswordEditText, "secret");
		type(dialog, R.id.actionSelectKIQInstallationIDEditText, "inst-9");
		assertNull(okToast(dialog));
		assertFalse(dialog.isShowing());
		assertEquals("127.0.0.9", prefs.getString(SettingsActivity.ACTION1_KIQ_IP_PREFERENCE, null));
		assertEquals(1883, prefs.getInt(SettingsActivity.ACTION1_KIQ_PORT_PREFERENCE, 0));
		assertEquals("inst-9", prefs.getString(SettingsActivity.ACTION1_KIQ_INSTALLATION_ID_PREFERENCE, null));
	}

	@Test
	public void kiqDeviceManualEntryLackingAnyFieldIsRefused() {
		kiqAction(1883);
		open();
		Map<String, ?> before = prefs.getAll();
		AlertDialog dialog = click(SettingsActivity.ACTION1_KIQ_SELECT_DEVICE_PREFERENCE);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		dialog.findViewById(R.id.actionSelectKIQManualRadioButton).performClick();
		int[] ids = {R.id.actionSelectKIQHostEditText, R.id.actionSelectKIQIPEditText, R.id.actionSelectKIQPortEditText,
				R.id.actionSelectKIQUsernameEditText, R.id.actionSelectKIQPasswordEditText, R.id.actionSelectKIQInstallationIDEditText};
		String[] loaded = {"kiq-a", "127.0.0.1", "1883", "panel", "pairing-secret", "inst-1"};
		for (int i = 0; i < ids.length; i++)
			assertEquals(loaded[i], ((EditText) dialog.findViewById(ids[i])).getText().toString());
		for (int[] missing : new int[][] {{0, 1}, {2}, {3}, {4}, {5}}) {
			for (int i : missing)
				type(dialog, ids[i], "");
			assertEquals(app.getString(R.string.actionSelectKIQIncompleteData), okToast(dialog));
			assertTrue(dialog.isShowing());
			for (int i : missing)
				type(dialog, ids[i], loaded[i]);
		}
		assertEquals(before, prefs.getAll());
	}

	@Test
	public void kiqElementWithoutAnswerShowsNoElementThenTakesAManualEntry() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		kiqAction(closed);
		prefs.edit().putString(SettingsActivity.ACTION1_KIQ_HOST_PREFERENCE, "").commit();
		open();
		AlertDialog dialog = click(SettingsActivity.ACTION1_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.actionSelectElementFunctionNoElementFunctionFoundTextView).getVisibility());

		dialog.findViewById(R.id.actionSelectElementFunctionManualRadioButton).performClick();
		type(dialog, R.id.actionSelectElementFunctionElementIDEditText, "");
		assertEquals(app.getString(R.string.actionSelectKIQIncompleteData), okToast(dialog));
		type(dialog, R.id.actionSelectElementFunctionElementIDEditText, "42");
		((Spinner) dialog.findViewById(R.id.actionSelectElementFunctionFunctionSpinner)).setSelection(1);
		assertNull(okToast(dialog));
		assertFalse(dialog.isShowing());
		assertEquals(42, prefs.getInt(SettingsActivity.ACTION1_KIQ_ELEMENT_ID_PREFERENCE, 0));
		assertEquals("execute", prefs.getString(SettingsActivity.ACTION1_KIQ_ELEMENT_FUNCTION_PREFERENCE, null));
	}

	@Test
	public void kiqElementListsTheControllersStatusFunctionsFilterableAndStoresTheChosenOne() throws Exception {
		broker = new Mosquitto("panel", "pairing-secret").start();
		kiq = new KiqController(broker.localPort(), "panel", "pairing-secret",
				new KiqController.Element("12", "Light", 0).function("onoff", "INTEGER@0-1", "0").function("dimming", "INTEGER@0-100", "40"),
				new KiqController.Element("7", "Gate", 13).function("execute", "INTEGER@0-1", "0")).start();
		kiqAction(broker.port());
		prefs.edit().putString(SettingsActivity.ACTION1_KIQ_HOST_PREFERENCE, "").putInt(SettingsActivity.ACTION1_KIQ_ELEMENT_ID_PREFERENCE, 7)
				.putString(SettingsActivity.ACTION1_KIQ_ELEMENT_FUNCTION_PREFERENCE, "execute").commit();
		open();
		AlertDialog dialog = click(SettingsActivity.ACTION1_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE);
		ListView list = (ListView) dialog.findViewById(R.id.actionSelectElementFunctionListView);
		for (long end = System.currentTimeMillis() + 10000; list.getAdapter() == null && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(getMainLooper()).idle();
		View gate = list.getAdapter().getView(0, null, list), light = list.getAdapter().getView(1, null, list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Gate - execute - 7", ((TextView) gate.findViewById(R.id.elementFunctionTextView)).getText().toString());
		assertEquals("Light - onoff - 12", ((TextView) light.findViewById(R.id.elementFunctionTextView)).getText().toString());
		ImageView stored = (ImageView) gate.findViewById(R.id.elementFunctionSelectionImageView);
		assertEquals(R.drawable.selected, shadowOf(stored.getDrawable()).getCreatedFromResId());

		type(dialog, R.id.actionSelectElementFunctionFilterEditText, "LIG");
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		assertNull(okToast(dialog));
		assertEquals(12, prefs.getInt(SettingsActivity.ACTION1_KIQ_ELEMENT_ID_PREFERENCE, 0));
		assertEquals("onoff", prefs.getString(SettingsActivity.ACTION1_KIQ_ELEMENT_FUNCTION_PREFERENCE, null));
	}
}
