package eu.evmenia.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evmenia.ipcamviewer.db.CameraUnitDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Camera list and camera editor, opened from the main page's drawer as the app does. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;
	private ActivityController<CameraListActivity> list;

	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("deviceSupported", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView drawer = main.get().findViewById(R.id.drawerListView);
		drawer.performItemClick(null, 0, 0); // "Cameras"
		list = Robolectric.buildActivity(CameraListActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
	}

	@After
	public void tearDown() {
		main.pause();
	}

	@Test
	public void listShowsCamerasByPositionAndOpensTheEditor() {
		addCamera("Gate");
		addCamera("Garden");
		addCamera("Door");
		ListView rows = list.get().findViewById(R.id.cameralistListView);
		assertEquals("Gate Garden Door", names());
		int first = app.getColor(R.color.camera_item_1), second = app.getColor(R.color.camera_item_2);
		assertEquals(first, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
		assertEquals(second, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
		assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.cameralistPositionUpButton).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.cameralistPositionDownButton).getVisibility());
		assertEquals(View.INVISIBLE, rows.getChildAt(2).findViewById(R.id.cameralistPositionDownButton).getVisibility());

		rows.getChildAt(1).findViewById(R.id.cameralistSettingsButton).performClick();
		Intent edit = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(stored()[1].getPrimaryKey(), edit.getIntExtra(CameraConfigurationActivity.CAMERA_PRIMARYKEY_EXTRA, -1));
		list.get().findViewById(R.id.cameralistBackButton).performClick();
		assertTrue(list.get().isFinishing());
	}

	@Test
	public void editorStoresEveryFieldAndFillsThemAgain() {
		list.get().findViewById(R.id.cameralistAddButton).performClick();
		Intent add = shadowOf(list.get()).getNextStartedActivity();
		assertFalse(add.hasExtra(CameraConfigurationActivity.CAMERA_PRIMARYKEY_EXTRA));
		Activity editor = Robolectric.buildActivity(CameraConfigurationActivity.class, add).setup().get();
		assertEquals("", text(editor, R.id.cameraNameEditText, R.id.cameraIPEditText, R.id.cameraUsernameEditText));
		fill(editor, "Yard", "127.0.0.1", "8554", "/live", "user", "pass");
		editor.findViewById(R.id.cameraTransportProtocolRTSPRadioButton).performClick();
		editor.findViewById(R.id.cameraVideoProtocolStreamingRadioButton).performClick();
		assertFalse(editor.findViewById(R.id.cameraFrameDelayEditText).isEnabled());
		editor.findViewById(R.id.cameraSSLCheckBox).performClick();
		((Spinner) editor.findViewById(R.id.cameraOverlaySpinner)).setSelection(CameraUnitDB.CAMERA_OVERLAY_ZOOM);
		editor.findViewById(R.id.cameraSaveButton).performClick();
		assertTrue(editor.isFinishing());

		CameraUnitDB yard = stored()[0];
		assertEquals(1, yard.getPosition());
		assertEquals(0, yard.getFrameDelay());
		assertEquals("rtsps://user:pass@127.0.0.1:8554/live", yard.generateRequestURL());
		assertEquals(CameraUnitDB.CAMERA_VIDEO_PROTOCOL_STREAMING, yard.getVideoProtocol());
		assertEquals(CameraUnitDB.CAMERA_OVERLAY_ZOOM, yard.getOverlay());

		Activity again = editor(yard.getPrimaryKey());
		assertEquals("Yard 127.0.0.1 8554 /live user pass 0", text(again, R.id.cameraNameEditText, R.id.cameraIPEditText, R.id.cameraPortEditText,
				R.id.cameraPathEditText, R.id.cameraUsernameEditText, R.id.cameraPasswordEditText, R.id.cameraFrameDelayEditText));
		assertEquals(R.id.cameraTransportProtocolRTSPRadioButton, ((RadioGroup) again.findViewById(R.id.cameraTransportProtocolRadioGroup)).getCheckedRadioButtonId());
		assertEquals(R.id.cameraVideoProtocolStreamingRadioButton, ((RadioGroup) again.findViewById(R.id.cameraVideoProtocolRadioGroup)).getCheckedRadioButtonId());
		assertFalse(again.findViewById(R.id.cameraFrameDelayEditText).isEnabled());
		assertTrue(((CheckBox) again.findViewById(R.id.cameraSSLCheckBox)).isChecked());
		assertEquals(CameraUnitDB.CAMERA_OVERLAY_ZOOM, ((Spinner) again.findViewById(R.id.cameraOverlaySpinner)).getSelectedItemPosition());
	}

	@Test
	public void saveWithAFieldMissingShowsItsToastAndStays() {
		Activity editor = editor(-1);
		fill(editor, "Gate", "", "80", "/snap.jpg", "", "");
		assertToast(editor, R.string.cameraConfigurationNoIPError);
		((EditText) editor.findViewById(R.id.cameraIPEditText)).setText("127.0.0.1");
		((EditText) editor.findViewById(R.id.cameraPortEditText)).setText("");
		assertToast(editor, R.string.cameraConfigurationNoPortError);
		((EditText) editor.findViewById(R.id.cameraPortEditText)).setText("99999999999");
		assertToast(editor, R.string.cameraConfigurationNoPortError);
		((EditText) editor.findViewById(R.id.cameraPortEditText)).setText("80");
		((EditText) editor.findViewById(R.id.cameraFrameDelayEditText)).setText("");
		assertToast(editor, R.string.cameraConfigurationNoFrameDelayError);
		assertNull(stored());
	}

	@Test
	public void deleteAsksThenClosesUpThePositions() {
		addCamera("Gate");
		addCamera("Garden");
		addCamera("Door");
		ListView rows = list.get().findViewById(R.id.cameralistListView);
		rows.getChildAt(1).findViewById(R.id.cameralistDeleteButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cameralistDeleteDialogMessage), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("Gate Garden Door", names());

		rows.getChildAt(1).findViewById(R.id.cameralistDeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Gate Door", names());
		assertEquals(2, stored()[1].getPosition());
	}

	@Test
	public void upAndDownSwapWithTheNeighbour() {
		addCamera("Gate");
		addCamera("Garden");
		addCamera("Door");
		ListView rows = list.get().findViewById(R.id.cameralistListView);
		rows.getChildAt(0).findViewById(R.id.cameralistPositionDownButton).performClick();
		idle();
		assertEquals("Garden Gate Door", names());
		rows.getChildAt(2).findViewById(R.id.cameralistPositionUpButton).performClick();
		idle();
		assertEquals("Garden Door Gate", names());
		assertEquals(3, stored()[2].getPosition());
	}

	@Test
	public void editedCameraKeepsItsPosition() {
		addCamera("Gate");
		addCamera("Garden");
		addCamera("Door");
		Activity editor = editor(stored()[1].getPrimaryKey());
		((EditText) editor.findViewById(R.id.cameraNameEditText)).setText("Pool");
		editor.findViewById(R.id.cameraSaveButton).performClick();
		list.pause().resume();
		idle();
		assertEquals("Gate Pool Door", names());
		assertEquals(2, stored()[1].getPosition());
	}

	@Test
	public void leavingTheEditorAsksFirst() {
		Activity editor = editor(-1);
		fill(editor, "Gate", "127.0.0.1", "80", "/snap.jpg", "", "");
		editor.findViewById(R.id.cameraconfigurationBackButton).performClick();
		leaveDialog(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(editor.isFinishing());
		assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		leaveDialog(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(editor.isFinishing());
		editor.findViewById(R.id.cameraCancelButton).performClick();
		leaveDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertNull(stored());
	}

	/** Adds a single-image camera through the list's add button and the editor, then returns to the list. */
	private void addCamera(String name) {
		list.get().findViewById(R.id.cameralistAddButton).performClick();
		Activity editor = Robolectric.buildActivity(CameraConfigurationActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
		fill(editor, name, "127.0.0.1", "80", "/snap.jpg", "", "");
		editor.findViewById(R.id.cameraSaveButton).performClick();
		list.pause().resume();
		idle();
	}

	private Activity editor(int primaryKey) {
		Intent intent = new Intent(app, CameraConfigurationActivity.class).putExtra(CameraConfigurationActivity.CAMERA_PRIMARYKEY_EXTRA, primaryKey);
		return Robolectric.buildActivity(CameraConfigurationActivity.class, intent).setup().get();
	}

	private static void fill(Activity editor, String... values) {
		int[] ids = {R.id.cameraNameEditText, R.id.cameraIPEditText, R.id.cameraPortEditText, R.id.cameraPathEditText, R.id.cameraUsernameEditText, R.id.cameraPasswordEditText};
		for (int i = 0; i < ids.length; i++) ((EditText) editor.findViewById(ids[i])).setText(values[i]);
	}

	private void assertToast(Activity editor, int message) {
		editor.findViewById(R.id.cameraSaveButton).performClick();
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}

	private void leaveDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cameraConfigurationBackDialogMessage), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		idle();
		ShadowAlertDialog.reset();
	}

	private static String text(Activity activity, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) text.append(text.length() == 0 ? "" : " ").append(((TextView) activity.findViewById(id)).getText());
		return text.toString();
	}

	private String names() {
		ListView rows = list.get().findViewById(R.id.cameralistListView);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.append(i == 0 ? "" : " ").append(((TextView) rows.getChildAt(i).findViewById(R.id.cameralistNameTextView)).getText());
		}
		return names.toString();
	}

	private static CameraUnitDB[] stored() {
		return MainActivity.databaseHandler.getAllCameraUnits();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
