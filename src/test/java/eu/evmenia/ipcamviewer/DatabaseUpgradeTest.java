package eu.evmenia.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import eu.evmenia.ipcamviewer.db.CameraUnitDB;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Databases left by versions 1 and 2 of the app, opened by the app as version 3. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;

	@After
	public void tearDown() {
		main.pause();
	}

	@Test
	public void version1DatabaseKeepsItsCameras() throws Exception {
		upgradeFrom(1, "");
	}

	@Test
	public void version2DatabaseKeepsItsCameras() throws Exception {
		upgradeFrom(2, ", cu_overlay INTEGER NOT NULL DEFAULT 0");
	}

	/** Writes the old CameraUnit table by hand (cu_protocol, no cu_transportProtocol), then lets the app open it. */
	private void upgradeFrom(int version, String overlayColumn) throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		File path = app.getDatabasePath("EvmeniaIPCamViewerDB");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE CameraUnit(cu_primaryKey INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, cu_name TEXT, cu_IP TEXT NOT NULL, "
				+ "cu_port INTEGER NOT NULL, cu_path TEXT NOT NULL, cu_username TEXT, cu_password TEXT, cu_protocol INTEGER NOT NULL DEFAULT 0, "
				+ "cu_SSL BOOLEAN, cu_position INTEGER NOT NULL UNIQUE, cu_frameDelay INTEGER" + overlayColumn + ")");
		String insert = "INSERT INTO CameraUnit(cu_primaryKey, cu_name, cu_IP, cu_port, cu_path, cu_username, cu_password, cu_protocol, cu_SSL, cu_position, cu_frameDelay) "
				+ "VALUES (?, ?, '127.0.0.1', ?, ?, ?, ?, ?, ?, ?, ?)";
		old.execSQL(insert, new Object[] {4, "Gate", closedPort, "/snap.jpg", "admin", "secret", 0, 1, 2, 500});
		old.execSQL(insert, new Object[] {7, "Garden", closedPort, "/live", "", "", 1, 0, 1, 0});
		old.setVersion(version);
		old.close();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("deviceSupported", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		((ListView) main.get().findViewById(R.id.drawerListView)).performItemClick(null, 0, 0);
		ListView rows = Robolectric.buildActivity(CameraListActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get().findViewById(R.id.cameralistListView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Garden", ((TextView) rows.getChildAt(0).findViewById(R.id.cameralistNameTextView)).getText().toString());
		assertEquals("Gate", ((TextView) rows.getChildAt(1).findViewById(R.id.cameralistNameTextView)).getText().toString());

		assertEquals(3, MainActivity.databaseHandler.getReadableDatabase().getVersion());
		CameraUnitDB[] cameras = MainActivity.databaseHandler.getAllCameraUnits();
		assertEquals(7, cameras[0].getPrimaryKey());
		assertEquals(CameraUnitDB.CAMERA_VIDEO_PROTOCOL_STREAMING, cameras[0].getVideoProtocol());
		assertEquals(4, cameras[1].getPrimaryKey());
		assertEquals(2, cameras[1].getPosition());
		assertEquals("https://admin:secret@127.0.0.1:" + closedPort + "/snap.jpg", cameras[1].generateRequestURL());
		assertEquals(500, cameras[1].getFrameDelay());
		assertEquals(CameraUnitDB.CAMERA_DISABLED_OVERLAY, cameras[1].getOverlay());
	}
}
