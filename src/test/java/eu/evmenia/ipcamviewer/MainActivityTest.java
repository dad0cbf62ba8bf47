package eu.evmenia.ipcamviewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 12, 14, 24 and 25: MainActivity's drawer, password prompt, autohide, permissions and device defaults. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private MainActivity activity;
	private ListView drawer;

	@Before
	public void supported() {
		prefs.edit().putBoolean("deviceSupported", true).commit();
		shadowOf(app).grantPermissions(STORAGE);
	}

	private MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		drawer = activity.findViewById(R.id.drawerListView);
		return activity;
	}

	/** The drawer slides while it is drawn; the host draws nothing, so the test lets the slide end. */
	private boolean toggleDrawer() {
		DrawerLayout layout = activity.findViewById(R.id.drawerLayout);
		activity.findViewById(R.id.drawerButton).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		layout.computeScroll();
		shadowOf(getMainLooper()).idle();
		return layout.isDrawerOpen(drawer);
	}

	private String opened(int row) {
		drawer.performItemClick(null, row, row);
		shadowOf(getMainLooper()).idle();
		android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private AlertDialog passwordDialog(int row, String password) {
		prefs.edit().putString("passwordPreference", "1234").commit();
		start();
		assertNull(opened(row));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.passwordSettingTitle), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.passwordEditText)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return dialog;
	}

	private boolean finishedWithin(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !activity.isFinishing(); Thread.sleep(50)) {
			shadowOf(getMainLooper()).idle();
		}
		return activity.isFinishing();
	}

	@Test
	public void drawerRowsOpenTheirScreensAndAbout() {
		start();
		assertTrue(toggleDrawer());
		assertFalse(toggleDrawer());

		String[] icons = { "blue_camera", "blue_settings", "blue_screenshot", "blue_info" };
		String[] rows = new String[4];
		for (int i = 0; i < 4; i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			rows[i] = ((TextView) row.findViewById(R.id.menuText)).getText().toString();
			int icon = shadowOf(((ImageView) row.findViewById(R.id.menuIcon)).getDrawable()).getCreatedFromResId();
			assertEquals(app.getResources().getIdentifier(icons[i], "drawable", app.getPackageName()), icon);
		}
		assertArrayEquals(new String[] { "Cameras", "Settings", "Archive", "About" }, rows);

		assertEquals(CameraListActivity.class.getName(), opened(0));
		assertEquals(SettingsActivity.class.getName(), opened(1));
		assertEquals(ArchiveActivity.class.getName(), opened(2));
		assertNull(opened(3));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.informationDialogTitle), shadowOf(about).getTitle().toString());
		String message = ((TextView) about.findViewById(R.id.aboutMessageTextView)).getText().toString();
		assertTrue(message, message.contains(app.getString(R.string.informationDialogMessage2) + " 1.0 rev. 1"));
		assertEquals(app.getString(R.string.informationDialogMessage4), ((TextView) about.findViewById(R.id.aboutPrivacyTextView)).getText().toString());
	}

	@Test
	public void rightPasswordOpensCameras() {
		passwordDialog(0, "1234");
		assertEquals(CameraListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordOpensNothing() {
		passwordDialog(1, "4321");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autohideHidesOnceTouchesStop() throws Exception {
		prefs.edit().putString("autohideListPreference", "1").commit();
		// The count starts in onResume: touches follow at once, before the slow first layout.
		activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(100)) {
			activity.onUserInteraction();
			assertFalse(activity.isFinishing());
		}
		assertTrue(finishedWithin(2500));
	}

	@Test
	public void autohideZeroNeverHides() throws Exception {
		prefs.edit().putString("autohideListPreference", "0").commit();
		start();
		assertFalse(finishedWithin(2500));
	}

	@Test
	public void missingStoragePermissionsAreRequestedAndRefusalFinishes() {
		shadowOf(app).denyPermissions(STORAGE);
		start();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(STORAGE, request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
	}

	@Test
	public void grantedPermissionsKeepItRunning() {
		shadowOf(app).denyPermissions(STORAGE);
		start();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertFalse(activity.isFinishing());
	}

	@Test
	public void offPanelDigitalOutputActionsAreDisabledAndTypesBecomeKnx() {
		prefs.edit().putBoolean("action1EnableCheckBoxPreference", true).putString("action1TypeListPreference", "digital_output")
				.putString("action4TypeListPreference", "kiq").commit();
		start();
		assertFalse(prefs.getBoolean("action1EnableCheckBoxPreference", true));
		for (int i = 1; i <= 6; i++) {
			assertEquals("knx", prefs.getString("action" + i + "TypeListPreference", null));
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.actionButton).getVisibility());
	}

	@Test
	public void actionButtonShowsWhileAnActionIsEnabled() {
		prefs.edit().putBoolean("action2EnableCheckBoxPreference", true).commit();
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.actionButton).getVisibility());
	}
}
