/*
 * Builds the app's settings screen from a preference XML resource and keeps it in step with the
 * stored values. It has a general section (password, autohide, and a choice between the bundled
 * ffmpeg binary and one the user picks) plus six action screens with the same layout. Each
 * action's enable checkbox sets the enabled state of its categories, and its type list decides
 * which one of its KNX, digital output or KIQ categories is attached; the shared-preference
 * listener reapplies both on every change. For KIQ actions, two dialogs fill in stored values: one
 * lists the pairings returned by PairingRequest and saves connection details, the other connects
 * over MQTT with those details and saves an element id and function chosen from the reported
 * status functions. Both dialogs share actionKIQSelectDialogID and start their request when
 * created. Each request races a Handler timeout, and a boolean flag lets only the first of reply
 * and timeout update the dialog.
 */
package eu.evmenia.ipcamviewer;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import eu.evmenia.ipcamviewer.utils.ElementFunctionListAdapter;
import eu.evmenia.ipcamviewer.utils.KIQDeviceListAdapter;
import eu.evmenia.ipcamviewer.utils.Utils;
import eu.evmenia.visionlibrary.mqttlibrary.Element;
import eu.evmenia.visionlibrary.mqttlibrary.Function;
import eu.evmenia.visionlibrary.mqttlibrary.FunctionStatus;
import eu.evmenia.visionlibrary.mqttlibrary.MqttLib;
import eu.evmenia.visionlibrary.mqttlibrary.Pairing;
import eu.evmenia.visionlibrary.mqttlibrary.PairingRequest;
import eu.evmenia.visionlibrary.mqttlibrary.PairingRequestCallback;
import eu.evmenia.visionlibrary.mqttlibrary.SubscribeCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implements the shared-preference listener to reapply enablement and visibility,
 * PairingRequestCallback to receive pairing lists, and SubscribeCallback to receive MQTT element
 * replies. The last two callbacks are also invoked directly with nulls by the timeout runnables,
 * so each handles "no data" the same way as an empty reply.
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener, PairingRequestCallback, SubscribeCallback
{
	/**
	 * Preference keys. Each must match a key in the preferences XML, because onCreate finds the
	 * on-screen items by these strings and onSharedPreferenceChanged compares changed keys against
	 * them.
	 */
	public static final String						GENERAL_CATEGORY				= "generalPreferenceCategory";

	public static final String						PASSWORD_PREFERENCE				= "passwordPreference";

	public static final String						AUTOHIDE_PREFERENCE				= "autohideListPreference";

	public static final String						CAMERAAUDIO_PREFERENCE			= "cameraAudioCheckBoxPreference";

	public static final String						FFMPEG_INFO_PREFERENCE			= "ffmpegInfoPreference";

	public static final String						FFMPEG_DEFAULT_PREFERENCE		= "ffmpegDefaultPreference";

	public static final String						FFMPEG_CUSTOM_PREFERENCE		= "ffmpegCustomPreference";

	public static final String						DEVICE_NOT_SUPPORTED_UNLOCK_PASSWORD = "UNLOCK_PASSWORD_PLACEHOLDER";

	public static final String						DEVICE_SUPPORTED				= "deviceSupported";

	/**
	 * Keys for the first action. Actions two to six repeat the same set with their own number, and
	 * every method below handles all six with a copy of the same branch, so a new key needs six
	 * constants and six branches.
	 */
	public static final String						ACTION1_SCREEN					= "action1PreferenceScreen";

	public static final String						ACTION1_ENABLE_PREFERENCE		= "action1EnableCheckBoxPreference";

	public static final String						ACTION1_GENERAL_CATEGORY		= "action1GeneralPreferenceCategory";

	public static final String						ACTION1_ICON_PREFERENCE			= "action1IconListPreference";

	public static final String						ACTION1_NAME_PREFERENCE			= "action1NameEditTextPreference";

	public static final String						ACTION1_DURATION_PREFERENCE		= "action1DurationEditTextPreference";

	public static final String						ACTION1_TYPE_PREFERENCE			= "action1TypeListPreference";

	public static final String						ACTION1_KNX_CATEGORY			= "action1KNXPreferenceCategory";

	public static final String						ACTION1_KNXIP_PREFERENCE		= "action1KNXIPEditTextPreference";

	public static final String						ACTION1_KNXID_PREFERENCE		= "action1KNXIDEditTextPreference";
	
	public static final String						ACTION1_KNXUSERNAME_PREFERENCE	= "action1KNXUsernameEditTextPreference";

	public static final String						ACTION1_KNXPASSWORD_PREFERENCE	= "action1KNXPasswordEditTextPreference";

	public static final String						ACTION1_DIGITALOUTPUT_CATEGORY	= "action1DigitalOutputPreferenceCategory";

	public static final String						ACTION1_DIGITALOUTPUT_PREFERENCE = "action1DigitalOutputListPreference";
	
	/**
	 * The select-device and select-element-function keys are clickable items that open dialogs.
	 * The host, IP, port, username, password, installation id, element id and element function
	 * keys are never looked up as on-screen items here; the KIQ dialogs read and write them
	 * directly in SharedPreferences, with port and element id stored as int and the rest as
	 * strings.
	 */
	public static final String						ACTION1_KIQ_CATEGORY = "action1KIQPreferenceCategory";

	public static final String						ACTION1_KIQ_SELECT_DEVICE_PREFERENCE = "action1KIQSelectDevicePreference";

	public static final String						ACTION1_KIQ_HOST_PREFERENCE = "action1KIQHostEditTextPreference";
	
	public static final String						ACTION1_KIQ_IP_PREFERENCE = "action1KIQIPEditTextPreference";
	
	public static final String						ACTION1_KIQ_PORT_PREFERENCE = "action1KIQPortEditTextPreference";
	
	public static final String						ACTION1_KIQ_USERNAME_PREFERENCE = "action1KIQUsernameEditTextPreference";
	
	public static final String						ACTION1_KIQ_PASSWORD_PREFERENCE = "action1KIQPasswordEditTextPreference";
	
	public static final String						ACTION1_KIQ_INSTALLATION_ID_PREFERENCE = "action1KIQInstallationIDEditTextPreference";

	public static final String						ACTION1_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE = "action1KIQSelectElementFunctionPreference";
	
	public static final String						ACTION1_KIQ_ELEMENT_ID_PREFERENCE = "action1KIQElementIDEditTextPreference";
	
	public static final String						ACTION1_KIQ_ELEMENT_FUNCTION_PREFERENCE = "action1KIQElementFunctionEditTextPreference";

	public static final String						ACTION2_SCREEN					= "action2PreferenceScreen";

	public static final String						ACTION2_ENABLE_PREFERENCE		= "action2EnableCheckBoxPreference";

	public static final String						ACTION2_GENERAL_CATEGORY		= "action2GeneralPreferenceCategory";

	public static final String						ACTION2_ICON_PREFERENCE			= "action2IconListPreference";

	public static final String						ACTION2_NAME_PREFERENCE			= "action2NameEditTextPreference";

	public static final String						ACTION2_DURATION_PREFERENCE		= "action2DurationEditTextPreference";

	public static final String						ACTION2_TYPE_PREFERENCE			= "action2TypeListPreference";

	public static final String						ACTION2_KNX_CATEGORY			= "action2KNXPreferenceCategory";

	public static final String						ACTION2_KNXIP_PREFERENCE		= "action2KNXIPEditTextPreference";

	public static final String						ACTION2_KNXID_PREFERENCE		= "action2KNXIDEditTextPreference";
	
	public static final String						ACTION2_KNXUSERNAME_PREFERENCE	= "action2KNXUsernameEditTextPreference";

	public static final String						ACTION2_KNXPASSWORD_PREFERENCE	= "action2KNXPasswordEditTextPreference";
	
	public static final String						ACTION2_DIGITALOUTPUT_CATEGORY	= "action2DigitalOutputPreferenceCategory";

	public static final String						ACTION2_DIGITALOUTPUT_PREFERENCE = "action2DigitalOutputListPreference";
		
	public static final String						ACTION2_KIQ_CATEGORY = "action2KIQPreferenceCategory";

	public static final String						ACTION2_KIQ_SELECT_DEVICE_PREFERENCE = "action2KIQSelectDevicePreference";

	public static final String						ACTION2_KIQ_HOST_PREFERENCE = "action2KIQHostEditTextPreference";
	
	public static final String						ACTION2_KIQ_IP_PREFERENCE = "action2KIQIPEditTextPreference";
	
	public static final String						ACTION2_KIQ_PORT_PREFERENCE = "action2KIQPortEditTextPreference";
	
	public static final String						ACTION2_KIQ_USERNAME_PREFERENCE = "action2KIQUsernameEditTextPreference";
	
	public static final String						ACTION2_KIQ_PASSWORD_PREFERENCE = "action2KIQPasswordEditTextPreference";
	
	public static final String						ACTION2_KIQ_INSTALLATION_ID_PREFERENCE = "action2KIQInstallationIDEditTextPreference";

	public static final String						ACTION2_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE = "action2KIQSelectElementFunctionPreference";
	
	public static final String						ACTION2_KIQ_ELEMENT_ID_PREFERENCE = "action2KIQElementIDEditTextPreference";
	
	public static final String						ACTION2_KIQ_ELEMENT_FUNCTION_PREFERENCE = "action2KIQElementFunctionEditTextPreference";

	public static final String						ACTION3_SCREEN					= "action3PreferenceScreen";

	public static final String						ACTION3_ENABLE_PREFERENCE		= "action3EnableCheckBoxPreference";

	public static final String						ACTION3_GENERAL_CATEGORY		= "action3GeneralPreferenceCategory";

	public static final String						ACTION3_ICON_PREFERENCE			= "action3IconListPreference";

	public static final String						ACTION3_NAME_PREFERENCE			= "action3NameEditTextPreference";

	public static final String						ACTION3_DURATION_PREFERENCE		= "action3DurationEditTextPreference";

	public static final String						ACTION3_TYPE_PREFERENCE			= "action3TypeListPreference";

	public static final String						ACTION3_KNX_CATEGORY			= "action3KNXPreferenceCategory";

	public static final String						ACTION3_KNXIP_PREFERENCE		= "action3KNXIPEditTextPreference";

	public static final String						ACTION3_KNXID_PREFERENCE		= "action3KNXIDEditTextPreference";
	
	public static final String						ACTION3_KNXUSERNAME_PREFERENCE	= "action3KNXUsernameEditTextPreference";

	public static final String						ACTION3_KNXPASSWORD_PREFERENCE	= "action3KNXPasswordEditTextPreference";
	
	public static final String						ACTION3_DIGITALOUTPUT_CATEGORY	= "action3DigitalOutputPreferenceCategory";

	public static final String						ACTION3_DIGITALOUTPUT_PREFERENCE = "action3DigitalOutputListPreference";
	
	public static final String						ACTION3_KIQ_CATEGORY = "action3KIQPreferenceCategory";

	public static final String						ACTION3_KIQ_SELECT_DEVICE_PREFERENCE = "action3KIQSelectDevicePreference";

	public static final String						ACTION3_KIQ_HOST_PREFERENCE = "action3KIQHostEditTextPreference";
	
	public static final String						ACTION3_KIQ_IP_PREFERENCE = "action3KIQIPEditTextPreference";
	
	public static final String						ACTION3_KIQ_PORT_PREFERENCE = "action3KIQPortEditTextPreference";
	
	public static final String						ACTION3_KIQ_USERNAME_PREFERENCE = "action3KIQUsernameEditTextPreference";
	
	public static final String						ACTION3_KIQ_PASSWORD_PREFERENCE = "action3KIQPasswordEditTextPreference";
	
	public static final String						ACTION3_KIQ_INSTALLATION_ID_PREFERENCE = "action3KIQInstallationIDEditTextPreference";

	public static final String						ACTION3_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE = "action3KIQSelectElementFunctionPreference";
	
	public static final String						ACTION3_KIQ_ELEMENT_ID_PREFERENCE = "action3KIQElementIDEditTextPreference";
	
	public static final String						ACTION3_KIQ_ELEMENT_FUNCTION_PREFERENCE = "action3KIQElementFunctionEditTextPreference";

	public static final String						ACTION4_SCREEN					= "action4PreferenceScreen";

	public static final String						ACTION4_ENABLE_PREFERENCE		= "action4EnableCheckBoxPreference";

	public static final String						ACTION4_GENERAL_CATEGORY		= "action4GeneralPreferenceCategory";

	public static final String						ACTION4_ICON_PREFERENCE			= "action4IconListPreference";

	public static final String						ACTION4_NAME_PREFERENCE			= "action4NameEditTextPreference";

	public static final String						ACTION4_DURATION_PREFERENCE		= "action4DurationEditTextPreference";

	public static final String						ACTION4_TYPE_PREFERENCE			= "action4TypeListPreference";

	public static final String						ACTION4_KNX_CATEGORY			= "action4KNXPreferenceCategory";

	public static final String						ACTION4_KNXIP_PREFERENCE		= "action4KNXIPEditTextPreference";

	public static final String						ACTION4_KNXID_PREFERENCE		= "action4KNXIDEditTextPreference";
	
	public static final String						ACTION4_KNXUSERNAME_PREFERENCE	= "action4KNXUsernameEditTextPreference";

	public static final String						ACTION4_KNXPASSWORD_PREFERENCE	= "action4KNXPasswordEditTextPreference";
	
	public static final String						ACTION4_DIGITALOUTPUT_CATEGORY	= "action4DigitalOutputPreferenceCategory";

	public static final String						ACTION4_DIGITALOUTPUT_PREFERENCE = "action4DigitalOutputListPreference";
	
	public static final String						ACTION4_KIQ_CATEGORY = "action4KIQPreferenceCategory";

	public static final String						ACTION4_KIQ_SELECT_DEVICE_PREFERENCE = "action4KIQSelectDevicePreference";

	public static final String						ACTION4_KIQ_HOST_PREFERENCE = "action4KIQHostEditTextPreference";
	
	public static final String						ACTION4_KIQ_IP_PREFERENCE = "action4KIQIPEditTextPreference";
	
	public static final String						ACTION4_KIQ_PORT_PREFERENCE = "action4KIQPortEditTextPreference";
	
	public static final String						ACTION4_KIQ_USERNAME_PREFERENCE = "action4KIQUsernameEditTextPreference";
	
	public static final String						ACTION4_KIQ_PASSWORD_PREFERENCE = "action4KIQPasswordEditTextPreference";
	
	public static final String						ACTION4_KIQ_INSTALLATION_ID_PREFERENCE = "action4KIQInstallationIDEditTextPreference";

	public static final String						ACTION4_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE = "action4KIQSelectElementFunctionPreference";
	
	public static final String						ACTION4_KIQ_ELEMENT_ID_PREFERENCE = "action4KIQElementIDEditTextPreference";
	
	public static final String						ACTION4_KIQ_ELEMENT_FUNCTION_PREFERENCE = "action4KIQElementFunctionEditTextPreference";

	public static final String						ACTION5_SCREEN					= "action5PreferenceScreen";

	public static final String						ACTION5_ENABLE_PREFERENCE		= "action5EnableCheckBoxPreference";

	public static final String						ACTION5_GENERAL_CATEGORY		= "action5GeneralPreferenceCategory";

	public static final String						ACTION5_ICON_PREFERENCE			= "action5IconListPreference";

	public static final String						ACTION5_NAME_PREFERENCE			= "action5NameEditTextPreference";

	public static final String						ACTION5_DURATION_PREFERENCE		= "action5DurationEditTextPreference";

	public static final String						ACTION5_TYPE_PREFERENCE			= "action5TypeListPreference";

	public static final String						ACTION5_KNX_CATEGORY			= "action5KNXPreferenceCategory";

	public static final String						ACTION5_KNXIP_PREFERENCE		= "action5KNXIPEditTextPreference";

	public static final String						ACTION5_KNXID_PREFERENCE		= "action5KNXIDEditTextPreference";
	
	public static final String						ACTION5_KNXUSERNAME_PREFERENCE	= "action5KNXUsernameEditTextPreference";

	public static final String						ACTION5_KNXPASSWORD_PREFERENCE	= "action5KNXPasswordEditTextPreference";
	
	public static final String						ACTION5_DIGITALOUTPUT_CATEGORY	= "action5DigitalOutputPreferenceCategory";

	public static final String						ACTION5_DIGITALOUTPUT_PREFERENCE = "action5DigitalOutputListPreference";
	
	public static final String						ACTION5_KIQ_CATEGORY = "action5KIQPreferenceCategory";

	public static final String						ACTION5_KIQ_SELECT_DEVICE_PREFERENCE = "action5KIQSelectDevicePreference";

	public static final String						ACTION5_KIQ_HOST_PREFERENCE = "action5KIQHostEditTextPreference";
	
	public static final String						ACTION5_KIQ_IP_PREFERENCE = "action5KIQIPEditTextPreference";
	
	public static final String						ACTION5_KIQ_PORT_PREFERENCE = "action5KIQPortEditTextPreference";
	
	public static final String						ACTION5_KIQ_USERNAME_PREFERENCE = "action5KIQUsernameEditTextPreference";
	
	public static final String						ACTION5_KIQ_PASSWORD_PREFERENCE = "action5KIQPasswordEditTextPreference";
	
	public static final String						ACTION5_KIQ_INSTALLATION_ID_PREFERENCE = "action5KIQInstallationIDEditTextPreference";

	public static final String						ACTION5_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE = "action5KIQSelectElementFunctionPreference";
	
	public static final String						ACTION5_KIQ_ELEMENT_ID_PREFERENCE = "action5KIQElementIDEditTextPreference";
	
	public static final String						ACTION5_KIQ_ELEMENT_FUNCTION_PREFERENCE = "action5KIQElementFunctionEditTextPreference";

	public static final String						ACTION6_SCREEN					= "action6PreferenceScreen";

	public static final String						ACTION6_ENABLE_PREFERENCE		= "action6EnableCheckBoxPreference";

	public static final String						ACTION6_GENERAL_CATEGORY		= "action6GeneralPreferenceCategory";

	public static final String						ACTION6_ICON_PREFERENCE			= "action6IconListPreference";

	public static final String						ACTION6_NAME_PREFERENCE			= "action6NameEditTextPreference";

	public static final String						ACTION6_DURATION_PREFERENCE		= "action6DurationEditTextPreference";

	public static final String						ACTION6_TYPE_PREFERENCE			= "action6TypeListPreference";

	public static final String						ACTION6_KNX_CATEGORY			= "action6KNXPreferenceCategory";

	public static final String						ACTION6_KNXIP_PREFERENCE		= "action6KNXIPEditTextPreference";

	public static final String						ACTION6_KNXID_PREFERENCE		= "action6KNXIDEditTextPreference";
	
	public static final String						ACTION6_KNXUSERNAME_PREFERENCE	= "action6KNXUsernameEditTextPreference";

	public static final String						ACTION6_KNXPASSWORD_PREFERENCE	= "action6KNXPasswordEditTextPreference";
	
	public static final String						ACTION6_DIGITALOUTPUT_CATEGORY	= "action6DigitalOutputPreferenceCategory";

	public static final String						ACTION6_DIGITALOUTPUT_PREFERENCE = "action6DigitalOutputListPreference";
	
	public static final String						ACTION6_KIQ_CATEGORY = "action6KIQPreferenceCategory";

	public static final String						ACTION6_KIQ_SELECT_DEVICE_PREFERENCE = "action6KIQSelectDevicePreference";

	public static final String						ACTION6_KIQ_HOST_PREFERENCE = "action6KIQHostEditTextPreference";
	
	public static final String						ACTION6_KIQ_IP_PREFERENCE = "action6KIQIPEditTextPreference";
	
	public static final String						ACTION6_KIQ_PORT_PREFERENCE = "action6KIQPortEditTextPreference";
	
	public static final String						ACTION6_KIQ_USERNAME_PREFERENCE = "action6KIQUsernameEditTextPreference";
	
	public static final String						ACTION6_KIQ_PASSWORD_PREFERENCE = "action6KIQPasswordEditTextPreference";
	
	public static final String						ACTION6_KIQ_INSTALLATION_ID_PREFERENCE = "action6KIQInstallationIDEditTextPreference";

	public static final String						ACTION6_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE = "action6KIQSelectElementFunctionPreference";
	
	public static final String						ACTION6_KIQ_ELEMENT_ID_PREFERENCE = "action6KIQElementIDEditTextPreference";
	
	public static final String						ACTION6_KIQ_ELEMENT_FUNCTION_PREFERENCE = "action6KIQElementFunctionEditTextPreference";
	
	/**
	 * Dialog ids for createDialog. The password and ffmpeg info dialogs use 0 and 1, the KIQ
	 * device dialogs 2 to 7, and the element-function dialogs 8 to 13, so a single switch can
	 * route all of them without overlap.
	 */
	private static final int						CHANGE_PASSWORD_DIALOG			= 0;

	private static final int						FFMPEG_INFO_DIALOG				= 1;

	/**
	 * Accepted by the change-password dialog in place of the stored current password.
	 */
	public static final String						MASTER_PASSWORD					= "MASTER_PASSWORD_PLACEHOLDER";

	/**
	 * Request code for the document picker, checked in onActivityResult. It shares the value 1
	 * with FFMPEG_INFO_DIALOG without conflict, because request codes and dialog ids are never
	 * compared with each other.
	 */
	private static final int						SELECT_CUSTOM_FFMPEG			= 1;

	/**
	 * Per-action device dialog ids: the action number plus one. getActionKIQData and
	 * saveActionSelectKIQData map each id back to that action's keys.
	 */
	private static final int						ACTION1_DIALOG_SELECT_KIQ_DEVICE = 2;

	private static final int						ACTION2_DIALOG_SELECT_KIQ_DEVICE = 3;

	private static final int						ACTION3_DIALOG_SELECT_KIQ_DEVICE = 4;

	private static final int						ACTION4_DIALOG_SELECT_KIQ_DEVICE = 5;

	private static final int						ACTION5_DIALOG_SELECT_KIQ_DEVICE = 6;

	private static final int						ACTION6_DIALOG_SELECT_KIQ_DEVICE = 7;

	/**
	 * Per-action element-function dialog ids: the action number plus seven, so action 3 gives 10.
	 * getActionKIQData treats an id from this set and the matching device id as the same action.
	 */
	private static final int						ACTION1_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION = 8;
	
	private static final int						ACTION2_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION = 9;
	
	private static final int						ACTION3_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION = 10;
	
	private static final int						ACTION4_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION = 11;
	
	private static final int						ACTION5_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION = 12;
		
	private static final int						ACTION6_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION = 13;

	/**
	 * Milliseconds the device dialog waits for a pairing reply before it shows the empty result:
	 * 3000 ms is three seconds.
	 */
	private static final int						AWAIT_ACTIONKIQ_SELECT_DEVICE_TIMEOUT = 3000;

	/**
	 * Milliseconds the element-function dialog waits: 10000 ms is ten seconds. The wait covers
	 * connecting, subscribing and publishing as well as the reply itself.
	 */
	private static final int						AWAIT_ACTIONKIQ_SELECT_ELEMENTFUNCTION_TIMEOUT = 10000;
	
	/**
	 * References to on-screen preferences, filled once in onCreate. They are kept in fields so
	 * that a category removed from its screen can be added back later; once it is detached,
	 * findPreference can no longer find it.
	 */
	private PreferenceCategory						generalPreferenceCategory		= null;

	private Preference								passwordPreference				= null;

	private ListPreference							autohideListPreference			= null;

	private CheckBoxPreference						cameraAudioCheckBoxPreference	= null;

	private Preference								ffmpegInfoPreference			= null;

	private Preference								ffmpegDefaultPreference			= null;

	private Preference								ffmpegCustomPreference			= null;

	/**
	 * Action screens are nested PreferenceScreens. The type-visibility methods add categories to
	 * them and remove categories from them, and onPreferenceTreeClick gives their dialogs a
	 * working up button.
	 */
	private PreferenceScreen						action1PreferenceScreen			= null;

	private CheckBoxPreference						action1EnableCheckBoxPreference	= null;

	private PreferenceCategory						action1GeneralPreferenceCategory	= null;

	private ListPreference							action1IconListPreference		= null;

	private EditTextPreference						action1NameEditTextPreference	= null;

	private EditTextPreference						action1DurationEditTextPreference = null;
	
	private ListPreference							action1TypeListPreference		= null;

	private PreferenceCategory						action1KNXPreferenceCategory	= null;

	private EditTextPreference						action1KNXIPEditTextPreference	= null;

	private EditTextPreference						action1KNXIDEditTextPreference	= null;
	
	private EditTextPreference						action1KNXUsernameEditTextPreference	= null;

	private EditTextPreference						action1KNXPasswordEditTextPreference	= null;
	
	private PreferenceCategory						action1DigitalOutputPreferenceCategory = null;

	private ListPreference							action1DigitalOutputListPreference = null;
			
	private PreferenceCategory						action1KIQPreferenceCategory = null;

	private Preference								action1KIQSelectDevicePreference = null;
	
	private Preference								action1KIQSelectElementFunctionPreference = null;
	
	private PreferenceScreen						action2PreferenceScreen			= null;

	private CheckBoxPreference						action2EnableCheckBoxPreference	= null;

	private PreferenceCategory						action2GeneralPreferenceCategory	= null;

	private ListPreference							action2IconListPreference		= null;

	private EditTextPreference						action2NameEditTextPreference	= null;

	private EditTextPreference						action2DurationEditTextPreference	= null;

	private ListPreference							action2TypeListPreference		= null;

	private PreferenceCategory						action2KNXPreferenceCategory	= null;

	private EditTextPreference						action2KNXIPEditTextPreference	= null;

	private EditTextPreference						action2KNXIDEditTextPreference	= null;
	
	private EditTextPreference						action2KNXUsernameEditTextPreference	= null;

	private EditTextPreference						action2KNXPasswordEditTextPreference	= null;
	
	private PreferenceCategory						action2DigitalOutputPreferenceCategory = null;

	private ListPreference							action2DigitalOutputListPreference = null;
	
	private PreferenceCategory						action2KIQPreferenceCategory = null;

	private Preference								action2KIQSelectDevicePreference = null;

	private Preference								action2KIQSelectElementFunctionPreference = null;
	
	private PreferenceScreen						action3PreferenceScreen			= null;

	private CheckBoxPreference						action3EnableCheckBoxPreference	= null;

	private PreferenceCategory						action3GeneralPreferenceCategory	= null;

	private ListPreference							action3IconListPreference		= null;

	private EditTextPreference						action3NameEditTextPreference	= null;

	private EditTextPreference						action3DurationEditTextPreference	= null;

	private ListPreference							action3TypeListPreference		= null;

	private PreferenceCategory						action3KNXPreferenceCategory	= null;

	private EditTextPreference						action3KNXIPEditTextPreference	= null;

	private EditTextPreference						action3KNXIDEditTextPreference	= null;
	
	private EditTextPreference						action3KNXUsernameEditTextPreference	= null;

	private EditTextPreference						action3KNXPasswordEditTextPreference	= null;
	
	private PreferenceCategory						action3DigitalOutputPreferenceCategory = null;

	private ListPreference							action3DigitalOutputListPreference = null;
	
	private PreferenceCategory						action3KIQPreferenceCategory = null;

	private Preference								action3KIQSelectDevicePreference = null;

	private Preference								action3KIQSelectElementFunctionPreference = null;
	
	private PreferenceScreen						action4PreferenceScreen			= null;

	private CheckBoxPreference						action4EnableCheckBoxPreference	= null;

	private PreferenceCategory						action4GeneralPreferenceCategory	= null;

	private ListPreference							action4IconListPreference		= null;

	private EditTextPreference						action4NameEditTextPreference	= null;

	private EditTextPreference						action4DurationEditTextPreference	= null;

	private ListPreference							action4TypeListPreference		= null;

	private PreferenceCategory						action4KNXPreferenceCategory	= null;

	private EditTextPreference						action4KNXIPEditTextPreference	= null;

	private EditTextPreference						action4KNXIDEditTextPreference	= null;
	
	private EditTextPreference						action4KNXUsernameEditTextPreference	= null;

	private EditTextPreference						action4KNXPasswordEditTextPreference	= null;
	
	private PreferenceCategory						action4DigitalOutputPreferenceCategory = null;

	private ListPreference							action4DigitalOutputListPreference = null;
	
	private PreferenceCategory						action4KIQPreferenceCategory = null;

	private Preference								action4KIQSelectDevicePreference = null;

	private Preference								action4KIQSelectElementFunctionPreference = null;
	
	private PreferenceScreen						action5PreferenceScreen			= null;

	private CheckBoxPreference						action5EnableCheckBoxPreference	= null;

	private PreferenceCategory						action5GeneralPreferenceCategory	= null;

	private ListPreference							action5IconListPreference		= null;

	private EditTextPreference						action5NameEditTextPreference	= null;

	private EditTextPreference						action5DurationEditTextPreference	= null;

	private ListPreference							action5TypeListPreference		= null;

	private PreferenceCategory						action5KNXPreferenceCategory	= null;

	private EditTextPreference						action5KNXIPEditTextPreference	= null;

	private EditTextPreference						action5KNXIDEditTextPreference	= null;
	
	private EditTextPreference						action5KNXUsernameEditTextPreference	= null;

	private EditTextPreference						action5KNXPasswordEditTextPreference	= null;
	
	private PreferenceCategory						action5DigitalOutputPreferenceCategory = null;

	private ListPreference							action5DigitalOutputListPreference = null;
	
	private PreferenceCategory						action5KIQPreferenceCategory = null;

	private Preference								action5KIQSelectDevicePreference = null;

	private Preference								action5KIQSelectElementFunctionPreference = null;
	
	private PreferenceScreen						action6PreferenceScreen			= null;

	private CheckBoxPreference						action6EnableCheckBoxPreference	= null;

	private PreferenceCategory						action6GeneralPreferenceCategory	= null;

	private ListPreference							action6IconListPreference		= null;

	private EditTextPreference						action6NameEditTextPreference	= null;

	private EditTextPreference						action6DurationEditTextPreference	= null;

	private ListPreference							action6TypeListPreference		= null;

	private PreferenceCategory						action6KNXPreferenceCategory	= null;

	private EditTextPreference						action6KNXIPEditTextPreference	= null;

	private EditTextPreference						action6KNXIDEditTextPreference	= null;
	
	private EditTextPreference						action6KNXUsernameEditTextPreference	= null;

	private EditTextPreference						action6KNXPasswordEditTextPreference	= null;
	
	private PreferenceCategory						action6DigitalOutputPreferenceCategory = null;

	private ListPreference							action6DigitalOutputListPreference = null;
	
	private PreferenceCategory						action6KIQPreferenceCategory = null;

	private Preference								action6KIQSelectDevicePreference = null;

	private Preference								action6KIQSelectElementFunctionPreference = null;

	/**
	 * The device dialog that is currently waiting. pairingRequestCallback reads it to find the
	 * progress bar, list and radio buttons it must update.
	 */
	private Dialog									actionKIQSelectDeviceDialog = null;

	/**
	 * Created with this activity as its callback, so replies arrive in pairingRequestCallback. It
	 * is unbound in onDestroy.
	 */
	private PairingRequest							pairingRequest = new PairingRequest(this);

	/**
	 * True only between opening a device dialog and the first of reply, timeout, cancel, OK or
	 * dismiss. pairingRequestCallback touches the views only while it is set.
	 */
	private boolean									awaitingActionKIQSelectDevice = false;

	/**
	 * Holds the pending device timeout. Calling removeCallbacksAndMessages(null) on it cancels
	 * that timeout whenever the wait ends some other way.
	 */
	private Handler									awaitingActionKIQSelectDeviceHandler = new Handler();

	/**
	 * Runs after AWAIT_ACTIONKIQ_SELECT_DEVICE_TIMEOUT and reports an empty result through the
	 * normal callback. The dialog therefore leaves its progress state the same way whether or not
	 * any pairings came back.
	 */
	private Runnable								awaitingActionKIQSelectDeviceTimeoutRunnable =
			new Runnable()
			{
				@Override
				public void run()
				{
					pairingRequestCallback(null, null);
				}
			};

	/**
	 * Id of the most recently opened KIQ dialog, shared by both dialog kinds. Both flows read it
	 * only after their wait ends, so it must still name the waiting dialog when the reply or
	 * timeout arrives.
	 */
	private int										actionKIQSelectDialogID = 0;

	/**
	 * The element-function dialog that is currently waiting. subscribeCallback looks up its views
	 * on the UI thread.
	 */
	private Dialog									actionKIQSelectElementFunctionDialog = null;

	/**
	 * True from opening an element-function dialog until the first of reply, timeout, cancel, OK
	 * or dismiss. subscribeCallback fills the list only while it is set.
	 */
	private boolean									awaitingActionKIQSelectElementFunction = false;

	/**
	 * A new client is built for each element-function request and disconnected at the end of
	 * subscribeCallback.
	 */
	private MqttLib									mqttLib = null;

	/**
	 * Runs both the MQTT fetch and its timeout. Clearing this handler at the end of a wait
	 * therefore also drops a fetch that has not started yet.
	 */
	private Handler									awaitingActionKIQSelectElementFunctionHandler = new Handler();

	/**
	 * Connects to the installation stored for the waiting action and asks it for its elements. The
	 * answer comes back through subscribeCallback, with this activity as the subscriber.
	 */
	private Runnable								awaitingActionKIQSelectElementFunctionRunnable =
			new Runnable()
			{
				@Override
				public void run()
				{
					// The dialog id is read when this runs, not when it is posted. createDialog
					// sets the id right after posting, before the handler gets to run this.
					Pairing pairing = getActionKIQData(actionKIQSelectDialogID);
					String resolvedHost = Utils.resolveKIQHostnameToIP(pairing.getHost());
					String host = ((resolvedHost == null || resolvedHost.length() == 0) ? pairing.getIP() : resolvedHost);
					MqttLib.setLogging(true);
					try
					{
						// Every connection argument comes from the stored pairing.
						// getActionKIQData yields port 0 and empty strings for anything that was
						// never saved.
						mqttLib = new MqttLib(Utils.getDeviceIdForKIQ(), host, pairing.getPort(), pairing.getUsername(), pairing.getPassword(), pairing.getInstallationID());
						mqttLib.connect();
						// Subscribing comes before publishing the request, so a reply to that
						// request cannot arrive before there is a subscriber.
						mqttLib.subscribeGetElements(SettingsActivity.this);
						mqttLib.publishGetElements(true);
					}
					catch (Exception e)
					{
						// A failure here is only logged. The pending ten-second timeout still ends
						// the wait and updates the dialog.
						e.printStackTrace();
					}
				}
			};

	/**
	 * Runs after AWAIT_ACTIONKIQ_SELECT_ELEMENTFUNCTION_TIMEOUT. It passes no message, id or
	 * payload to subscribeCallback, which then ends the wait just as a reply would.
	 */
	private Runnable								awaitingActionKIQSelectElementFunctionTimeoutRunnable =
			new Runnable()
			{
				@Override
				public void run()
				{
					subscribeCallback(null, null, null);
				}
			};

	
	/**
	 * Loads the preference XML and caches every item. It then applies the device-specific type
	 * entries, the KIQ click handlers, the click handlers for the general items, and the stored
	 * enable and type state. The updates run after all lookups because each one touches items of
	 * all six actions, and every cast assumes the XML declares that key with the matching
	 * preference type.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		generalPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(GENERAL_CATEGORY);

		passwordPreference = getPreferenceScreen().findPreference(PASSWORD_PREFERENCE);

		autohideListPreference = (ListPreference) getPreferenceScreen().findPreference(AUTOHIDE_PREFERENCE);

		cameraAudioCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(CAMERAAUDIO_PREFERENCE);
    
		// These three are found through the activity's own findPreference, which searches the same
		// root screen as the lookups around them.
		ffmpegInfoPreference = findPreference(FFMPEG_INFO_PREFERENCE);

		ffmpegDefaultPreference = findPreference(FFMPEG_DEFAULT_PREFERENCE);

		ffmpegCustomPreference = findPreference(FFMPEG_CUSTOM_PREFERENCE);

		action1PreferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference(ACTION1_SCREEN);

		action1EnableCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(ACTION1_ENABLE_PREFERENCE);

		action1GeneralPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION1_GENERAL_CATEGORY);

		action1IconListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION1_ICON_PREFERENCE);

		action1NameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION1_NAME_PREFERENCE);

		action1DurationEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION1_DURATION_PREFERENCE);

		action1TypeListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION1_TYPE_PREFERENCE);

		action1KNXPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION1_KNX_CATEGORY);

		action1KNXIPEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION1_KNXIP_PREFERENCE);

		action1KNXIDEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION1_KNXID_PREFERENCE);

		action1KNXUsernameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION1_KNXUSERNAME_PREFERENCE);
		
		action1KNXPasswordEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION1_KNXPASSWORD_PREFERENCE);
		
		action1DigitalOutputPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION1_DIGITALOUTPUT_CATEGORY);
		
		action1DigitalOutputListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION1_DIGITALOUTPUT_PREFERENCE);
		
		action1KIQPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION1_KIQ_CATEGORY);
		
		action1KIQSelectDevicePreference = getPreferenceScreen().findPreference(ACTION1_KIQ_SELECT_DEVICE_PREFERENCE);
		
		action1KIQSelectElementFunctionPreference = getPreferenceScreen().findPreference(ACTION1_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE);
		
		action2PreferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference(ACTION2_SCREEN);

		action2EnableCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(ACTION2_ENABLE_PREFERENCE);

		action2GeneralPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION2_GENERAL_CATEGORY);

		action2IconListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION2_ICON_PREFERENCE);

		action2NameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION2_NAME_PREFERENCE);

		action2DurationEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION2_DURATION_PREFERENCE);

		action2TypeListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION2_TYPE_PREFERENCE);

		action2KNXPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION2_KNX_CATEGORY);

		action2KNXIPEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION2_KNXIP_PREFERENCE);

		action2KNXIDEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION2_KNXID_PREFERENCE);

		action2KNXUsernameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION2_KNXUSERNAME_PREFERENCE);
		
		action2KNXPasswordEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION2_KNXPASSWORD_PREFERENCE);
		
		action2DigitalOutputPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION2_DIGITALOUTPUT_CATEGORY);
		
		action2DigitalOutputListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION2_DIGITALOUTPUT_PREFERENCE);
		
		action2KIQPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION2_KIQ_CATEGORY);
		
		action2KIQSelectDevicePreference = getPreferenceScreen().findPreference(ACTION2_KIQ_SELECT_DEVICE_PREFERENCE);

		action2KIQSelectElementFunctionPreference = getPreferenceScreen().findPreference(ACTION2_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE);
		
		action3PreferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference(ACTION3_SCREEN);

		action3EnableCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(ACTION3_ENABLE_PREFERENCE);

		action3GeneralPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION3_GENERAL_CATEGORY);

		action3IconListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION3_ICON_PREFERENCE);

		action3NameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION3_NAME_PREFERENCE);

		action3DurationEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION3_DURATION_PREFERENCE);

		action3TypeListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION3_TYPE_PREFERENCE);

		action3KNXPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION3_KNX_CATEGORY);

		action3KNXIPEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION3_KNXIP_PREFERENCE);

		action3KNXIDEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION3_KNXID_PREFERENCE);

		action3KNXUsernameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION3_KNXUSERNAME_PREFERENCE);
		
		action3KNXPasswordEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION3_KNXPASSWORD_PREFERENCE);
		
		action3DigitalOutputPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION3_DIGITALOUTPUT_CATEGORY);
		
		action3DigitalOutputListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION3_DIGITALOUTPUT_PREFERENCE);
		
		action3KIQPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION3_KIQ_CATEGORY);
		
		action3KIQSelectDevicePreference = getPreferenceScreen().findPreference(ACTION3_KIQ_SELECT_DEVICE_PREFERENCE);

		action3KIQSelectElementFunctionPreference = getPreferenceScreen().findPreference(ACTION3_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE);
		
		action4PreferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference(ACTION4_SCREEN);

		action4EnableCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(ACTION4_ENABLE_PREFERENCE);

		action4GeneralPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION4_GENERAL_CATEGORY);

		action4IconListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION4_ICON_PREFERENCE);

		action4NameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION4_NAME_PREFERENCE);

		action4DurationEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION4_DURATION_PREFERENCE);

		action4TypeListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION4_TYPE_PREFERENCE);

		action4KNXPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION4_KNX_CATEGORY);

		action4KNXIPEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION4_KNXIP_PREFERENCE);

		action4KNXIDEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION4_KNXID_PREFERENCE);

		action4KNXUsernameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION4_KNXUSERNAME_PREFERENCE);
		
		action4KNXPasswordEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION4_KNXPASSWORD_PREFERENCE);
		
		action4DigitalOutputPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION4_DIGITALOUTPUT_CATEGORY);
		
		action4DigitalOutputListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION4_DIGITALOUTPUT_PREFERENCE);
		
		action4KIQPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION4_KIQ_CATEGORY);
		
		action4KIQSelectDevicePreference = getPreferenceScreen().findPreference(ACTION4_KIQ_SELECT_DEVICE_PREFERENCE);

		action4KIQSelectElementFunctionPreference = getPreferenceScreen().findPreference(ACTION4_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE);
		
		action5PreferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference(ACTION5_SCREEN);

		action5EnableCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(ACTION5_ENABLE_PREFERENCE);

		action5GeneralPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION5_GENERAL_CATEGORY);

		action5IconListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION5_ICON_PREFERENCE);

		action5NameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION5_NAME_PREFERENCE);

		action5DurationEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION5_DURATION_PREFERENCE);

		action5TypeListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION5_TYPE_PREFERENCE);

		action5KNXPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION5_KNX_CATEGORY);

		action5KNXIPEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION5_KNXIP_PREFERENCE);

		action5KNXIDEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION5_KNXID_PREFERENCE);

		action5KNXUsernameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION5_KNXUSERNAME_PREFERENCE);
		
		action5KNXPasswordEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION5_KNXPASSWORD_PREFERENCE);
		
		action5DigitalOutputPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION5_DIGITALOUTPUT_CATEGORY);
		
		action5DigitalOutputListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION5_DIGITALOUTPUT_PREFERENCE);
		
		action5KIQPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION5_KIQ_CATEGORY);
		
		action5KIQSelectDevicePreference = getPreferenceScreen().findPreference(ACTION5_KIQ_SELECT_DEVICE_PREFERENCE);

		action5KIQSelectElementFunctionPreference = getPreferenceScreen().findPreference(ACTION5_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE);
		
		action6PreferenceScreen = (PreferenceScreen) getPreferenceScreen().findPreference(ACTION6_SCREEN);

		action6EnableCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(ACTION6_ENABLE_PREFERENCE);

		action6GeneralPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION6_GENERAL_CATEGORY);

		action6IconListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION6_ICON_PREFERENCE);

		action6NameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION6_NAME_PREFERENCE);

		action6DurationEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION6_DURATION_PREFERENCE);

		action6TypeListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION6_TYPE_PREFERENCE);

		action6KNXPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION6_KNX_CATEGORY);

		action6KNXIPEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION6_KNXIP_PREFERENCE);

		action6KNXIDEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION6_KNXID_PREFERENCE);

		action6KNXUsernameEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION6_KNXUSERNAME_PREFERENCE);
		
		action6KNXPasswordEditTextPreference = (EditTextPreference) getPreferenceScreen().findPreference(ACTION6_KNXPASSWORD_PREFERENCE);
		
		action6DigitalOutputPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION6_DIGITALOUTPUT_CATEGORY);
		
		action6DigitalOutputListPreference = (ListPreference) getPreferenceScreen().findPreference(ACTION6_DIGITALOUTPUT_PREFERENCE);
		
		action6KIQPreferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(ACTION6_KIQ_CATEGORY);
		
		action6KIQSelectDevicePreference = getPreferenceScreen().findPreference(ACTION6_KIQ_SELECT_DEVICE_PREFERENCE);

		action6KIQSelectElementFunctionPreference = getPreferenceScreen().findPreference(ACTION6_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE);
		
		// Replaces the type-list choices on devices that need them before the screen is shown.
		configureActionsForDevice();

		// Attaches the dialog-opening click handlers to the twelve KIQ select items.
		configureActionsKIQ();
		
		// From here on, every stored change reaches onSharedPreferenceChanged, including the
		// commits made by the dialogs in this class.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Returning true marks the click as handled, so the preference runs no default click
		// behaviour of its own.
		passwordPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				createAndShowDialog(CHANGE_PASSWORD_DIALOG);
				return true;
			}
		});

		ffmpegInfoPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				createAndShowDialog(FFMPEG_INFO_DIALOG);
				return true;
			}
		});

		ffmpegDefaultPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Removing the file at the shared executable path is the whole reset. Nothing is
				// copied here, and a missing file is left as it is.
				File								ffmpegExecutableFile = new File(MainActivity.ffmpegExecutablePath);

				
				if (ffmpegExecutableFile.exists() == true)
				{
					ffmpegExecutableFile.delete();
				}

				Toast.makeText(SettingsActivity.this, R.string.ffmpegDefaultMessage, Toast.LENGTH_SHORT).show();
				
				return true;
			}
		});

		ffmpegCustomPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				try
				{
					Intent								intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					

					intent.setType("*/*");
					intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
					
					startActivityForResult(intent, SELECT_CUSTOM_FFMPEG);
				}
				catch (Exception e)
				{
					// When no activity can handle the picker intent, startActivityForResult throws
					// and the user sees only this toast.
					Toast.makeText(SettingsActivity.this, R.string.unableToBrowsFilesError, Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		});
		
		// Applies the stored enable and type values once. After this, the listener keeps them
		// current.
		updateEnableDisableActionSettings();

		updateVisibilityActionTypeSettings();
		
		// The camera audio checkbox is always taken out of the general category, so it never
		// appears on this screen whatever the XML contains.
		generalPreferenceCategory.removePreference(cameraAudioCheckBoxPreference);
		
		// Shows the up arrow; onOptionsItemSelected turns a tap on it into finish().
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	
	/**
	 * Only enable and type keys matter. Any enable change refreshes all six actions, while a type
	 * change refreshes only the action it belongs to. Other keys, such as the password and the KIQ
	 * values the dialogs commit, pass through without effect.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		if (key.contentEquals(SettingsActivity.ACTION1_ENABLE_PREFERENCE) == true ||
				key.contentEquals(SettingsActivity.ACTION2_ENABLE_PREFERENCE) == true ||
				key.contentEquals(SettingsActivity.ACTION3_ENABLE_PREFERENCE) == true ||
				key.contentEquals(SettingsActivity.ACTION4_ENABLE_PREFERENCE) == true ||
				key.contentEquals(SettingsActivity.ACTION5_ENABLE_PREFERENCE) == true ||
				key.contentEquals(SettingsActivity.ACTION6_ENABLE_PREFERENCE) == true)
		{
			updateEnableDisableActionSettings();
		}

		// Each type key maps to exactly one action's visibility method, so the other five screens
		// are not rebuilt.
		if (key.contentEquals(SettingsActivity.ACTION1_TYPE_PREFERENCE) == true)
		{
			updateVisibilityAction1TypeSettings();
		}

		if (key.contentEquals(SettingsActivity.ACTION2_TYPE_PREFERENCE) == true)
		{
			updateVisibilityAction2TypeSettings();
		}

		if (key.contentEquals(SettingsActivity.ACTION3_TYPE_PREFERENCE) == true)
		{
			updateVisibilityAction3TypeSettings();
		}

		if (key.contentEquals(SettingsActivity.ACTION4_TYPE_PREFERENCE) == true)
		{
			updateVisibilityAction4TypeSettings();
		}

		if (key.contentEquals(SettingsActivity.ACTION5_TYPE_PREFERENCE) == true)
		{
			updateVisibilityAction5TypeSettings();
		}

		if (key.contentEquals(SettingsActivity.ACTION6_TYPE_PREFERENCE) == true)
		{
			updateVisibilityAction6TypeSettings();
		}
	}


	/**
	 * Unregistering stops the preference store from calling back into a destroyed activity. The
	 * pairing request is unbound before the superclass finishes the teardown.
	 */
	@Override
	protected void onDestroy()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		pairingRequest.unbind();
		super.onDestroy();
	}


	/**
	 * Replaces the ffmpeg binary with the file the user picked. Only results carrying
	 * SELECT_CUSTOM_FFMPEG are handled; all other request codes are left to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SELECT_CUSTOM_FFMPEG)
		{
			if (resultCode == RESULT_OK)
			{
				File									ffmpegExecutableFile = null;


				// The old file is deleted before copying. On any later failure the path ends up
				// empty instead of holding the previous custom binary.
				ffmpegExecutableFile = new File(MainActivity.ffmpegExecutablePath);

				if (ffmpegExecutableFile.exists() == true)
				{
					ffmpegExecutableFile.delete();
				}

				InputStream inputStream = null;
				OutputStream outputStream = null;

				try
				{
					// A file path from Utils is read directly when one is found; otherwise the
					// content resolver opens the URI. The helper is called twice, once to test the
					// path and once to open it.
					if(Utils.getAbsolutePathOfURI(this, data.getData()) != null) {
						inputStream = new FileInputStream(Utils.getAbsolutePathOfURI(this, data.getData()));
					}
					else {
						inputStream = getContentResolver().openInputStream(data.getData());
					}

					// FileOutputStream creates the file at the shared path, or truncates it if
					// something recreated it after the delete above.
					outputStream = new FileOutputStream(ffmpegExecutableFile);

					// Copies in 1024-byte chunks until read stops returning a positive count. A
					// 2500-byte file goes over as 1024, 1024 and 452 bytes.
					byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) > 0)
					{
						outputStream.write(buffer, 0, bytesRead);
					}

					Toast.makeText(this, R.string.ffmpegCustomMessageSuccess, Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
					// Any failure lands here, including a URI that cannot be opened and a write
					// error partway through.
					e.printStackTrace();
					// A partial copy goes, so that the default is copied in its place again.
					ffmpegExecutableFile.delete();

					Toast.makeText(this, R.string.ffmpegCustomMessageFail, Toast.LENGTH_SHORT).show();
				}
				finally
				{
					// Each stream is closed in its own try block. A failure on one, or a stream
					// that was never opened and is still null, does not stop the other from
					// closing.
					try
					{
						inputStream.close();
					}
					catch (Exception exception)
					{
					}

					try
					{
						outputStream.close();
					}
					catch (Exception exception)
					{
					}
				}
			}
			else
			{
				// Also reached when the user backs out of the picker. In that case the current
				// file at the path is left untouched.
				Toast.makeText(this, R.string.ffmpegCustomMessageFail, Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * The up arrow on the main screen closes the activity; every other item goes to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * The superclass opens a nested screen as a dialog, and that dialog's action bar is then given
	 * a working up button. The return value of super is not used; false is returned for every
	 * click.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference)
	{
		super.onPreferenceTreeClick(screen, preference);

		if (preference instanceof PreferenceScreen)
		{
			initializeActionBar((PreferenceScreen) preference);
		}

		return false;
	}

	
	/**
	 * Nested screens show in their own Dialog, and the listener built here is what dismisses that
	 * dialog from its up arrow. The listener goes on the widest view found around the home icon.
	 * That is the LinearLayout holding it when the icon sits in a FrameLayout inside one,
	 * otherwise that FrameLayout, otherwise the icon itself.
	 */
	private void initializeActionBar(PreferenceScreen preferenceScreen)
	{
		final Dialog													dialog = preferenceScreen.getDialog();
		

		// A screen whose dialog is not available gets no listener and keeps its default behaviour.
		if (dialog != null)
		{
			// Without this, the nested dialog's action bar would show no up arrow for the listener
			// below to act on.
			dialog.getActionBar().setDisplayHomeAsUpEnabled(true);

			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			};
		
			// The platform home id is tried first because it names the icon directly. The parent
			// checks then widen the area that responds to a tap.
			View homeBtn = dialog.findViewById(android.R.id.home);

			if (homeBtn != null)
			{
				ViewParent parent = homeBtn.getParent();

				if (parent instanceof FrameLayout)
				{
					ViewGroup container = (ViewGroup) parent.getParent();

					if (container instanceof LinearLayout)
					{
						container.setOnClickListener(listener);
					}
					else
					{
						((FrameLayout) parent).setOnClickListener(listener);
					}
			    }
				else
				{
					homeBtn.setOnClickListener(listener);
				}
			}
			else
			{
				// When the dialog has no view with the platform home id, the button is looked up
				// by its position in the action bar instead.
				homeBtn = getHomeButton(dialog);

				if (homeBtn != null)
				{
					homeBtn.setOnClickListener(listener);
				}
			}
		}
	}


	// The home button is taken as the second child of the system action bar view
	private View getHomeButton(Dialog dialog)
	{
	    // The action bar is found through getIdentifier using the platform's "action_bar" id name.
	    // A missing bar, or a view that is not a ViewGroup, throws and is caught, which gives
	    // null. A bar with fewer than two children also gives null from getChildAt.
	    View    decorView = null;
	    View    btn = null;
	    

		try {
			Window window = dialog.getWindow();
			decorView = window.getDecorView();
			ViewGroup  action_bar = (ViewGroup)decorView.findViewById(getResources().getIdentifier("action_bar", "id", "android"));
			btn = action_bar.getChildAt(1);
		}catch(Exception e){
			e.printStackTrace();
		}

	    return btn;
	}


	/**
	 * Ids that createDialog does not know, such as the -1 from an unmatched key, produce no
	 * dialog, and nothing is shown.
	 */
	private void createAndShowDialog(int id)
	{
		Dialog							dialog = createDialog(id);
		

		if (dialog != null)
		{
			dialog.show();
		}
	}
	
	
	/**
	 * Builds one dialog per id. For the two KIQ kinds it also starts the request whose answer
	 * fills the dialog. The caller must show the returned dialog, because the callbacks later look
	 * up its views through the stored dialog field. Unknown ids return null.
	 */
	private Dialog createDialog(int id)
	{
		// This is the same default store the preference screen writes to. The password saved here
		// is therefore what the PASSWORD_PREFERENCE key reads everywhere else.
		final SharedPreferences										preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Builder														builder = new Builder(this);
		LayoutInflater												inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Dialog														dialog = null;


		switch (id)
		{
			case CHANGE_PASSWORD_DIALOG:
				
				// Inflated without a parent because the builder attaches it as the dialog's
				// content.
				final View													changePasswordView = inflater.inflate(R.layout.change_password_dialog, null);				
				final EditText												changePasswordCurrentEditText = (EditText) changePasswordView.findViewById(R.id.changePasswordCurrentEditText);
				final EditText												changePasswordNewEditText = (EditText) changePasswordView.findViewById(R.id.changePasswordNewEditText);
				final EditText												changePasswordRepeatEditText = (EditText) changePasswordView.findViewById(R.id.changePasswordRepeatEditText);

				builder.setTitle(R.string.passwordSettingTitle);
				builder.setView(changePasswordView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, int id)
					{
						String												currentPasswordSetting = preferences.getString(SettingsActivity.PASSWORD_PREFERENCE, "");
						String												currentPasswordInput = changePasswordCurrentEditText.getText().toString();
						String												newPasswordInput = changePasswordNewEditText.getText().toString();
						String												repeatPasswordInput = changePasswordRepeatEditText.getText().toString();
						

						// The change is allowed when the current field equals either the stored
						// password or MASTER_PASSWORD. The new value must then be typed
						// identically twice. Each outcome shows its own toast, and the dialog
						// closes in every case, so a retry means opening it again.
						if (currentPasswordInput.contentEquals(currentPasswordSetting) == true || currentPasswordInput.contentEquals(MASTER_PASSWORD))
						{
							if (newPasswordInput.contentEquals(repeatPasswordInput) == true)
							{
								// commit writes synchronously. The change also reaches
								// onSharedPreferenceChanged, where this key has no effect.
								preferences.edit().putString(SettingsActivity.PASSWORD_PREFERENCE, newPasswordInput).commit();
								
								Toast.makeText(SettingsActivity.this, R.string.changePasswordSuccess, Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(SettingsActivity.this, R.string.changePasswordNewFail, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(SettingsActivity.this, R.string.changePasswordCurrentFail, Toast.LENGTH_LONG).show();
						}

						dialog.dismiss();
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				
				dialog = builder.create();
				
				break;
			case FFMPEG_INFO_DIALOG:
				// A plain message dialog; its OK button only closes it.
				builder.setTitle(R.string.ffmpegInfoTitle);

				builder.setMessage(R.string.ffmpegInfoMessage);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				
				dialog = builder.create();
				
				break;
			case ACTION1_DIALOG_SELECT_KIQ_DEVICE:
			case ACTION2_DIALOG_SELECT_KIQ_DEVICE:
			case ACTION3_DIALOG_SELECT_KIQ_DEVICE:
			case ACTION4_DIALOG_SELECT_KIQ_DEVICE:
			case ACTION5_DIALOG_SELECT_KIQ_DEVICE:
			case ACTION6_DIALOG_SELECT_KIQ_DEVICE:
				// Prefills the manual fields from the stored connection before the dialog is
				// shown. The automatic list is filled later by pairingRequestCallback.
				final View												actionSelectKIQView = inflater.inflate(R.layout.action_select_kiq, null);
				final RadioGroup										actionSelectKIQConfigurationRadioGroup = (RadioGroup) actionSelectKIQView.findViewById(R.id.actionSelectKIQConfigurationRadioGroup);
				final RadioButton										actionSelectKIQManualRadioButton = (RadioButton) actionSelectKIQView.findViewById(R.id.actionSelectKIQManualRadioButton);
				final RadioButton										actionSelectKIQAutomaticRadioButton = (RadioButton) actionSelectKIQView.findViewById(R.id.actionSelectKIQAutomaticRadioButton);
				final LinearLayout										actionSelectKIQManualLinearLayout = (LinearLayout) actionSelectKIQView.findViewById(R.id.actionSelectKIQManualLinearLayout);
				final LinearLayout										actionSelectKIQAutomaticLinearLayout = (LinearLayout) actionSelectKIQView.findViewById(R.id.actionSelectKIQAutomaticLinearLayout);

				loadActionSelectKIQData(id, actionSelectKIQView);

				// Switching the radio button swaps which half of the dialog is visible. On OK,
				// only the half that matches the checked button is read.
				actionSelectKIQConfigurationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						if (checkedId == R.id.actionSelectKIQManualRadioButton)
						{
							actionSelectKIQAutomaticLinearLayout.setVisibility(View.GONE);
							actionSelectKIQManualLinearLayout.setVisibility(View.VISIBLE);
						}
						else if (checkedId == R.id.actionSelectKIQAutomaticRadioButton)
						{
							actionSelectKIQManualLinearLayout.setVisibility(View.GONE);
							actionSelectKIQAutomaticLinearLayout.setVisibility(View.VISIBLE);
						}
					}
				});

				builder.setTitle(R.string.actionKIQSelectDeviceTitle);
				builder.setView(actionSelectKIQView);
				// Cancelling ends the wait at once, so a late reply or the timeout no longer
				// touches this dialog.
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						awaitingActionKIQSelectDeviceHandler.removeCallbacksAndMessages(null);
						
						awaitingActionKIQSelectDevice = false;
						
						dialog.dismiss();
					}
				});
				// A null listener here only creates the button. The real handler is set in onShow,
				// because the builder's own button handling always dismisses, while a failed save
				// here must keep the dialog open.
				builder.setPositiveButton(android.R.string.ok, null);
				// Back presses and outside taps also end the wait, because every way of closing
				// the dialog runs this listener.
				builder.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						awaitingActionKIQSelectDeviceHandler.removeCallbacksAndMessages(null);
						
						awaitingActionKIQSelectDevice = false;
					}
				});
				
				dialog = builder.create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(final DialogInterface dialogInterface)
					{
						// getButton returns the button only once the dialog is shown, which is why
						// the handler is replaced in onShow.
						Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
						
						button.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// On failure the toast depends on the mode: incomplete manual
								// fields, or no pairing chosen in the list. On success the wait is
								// ended before the dialog closes.
								boolean										actionSelectKIQDataSuccess = saveActionSelectKIQData(id, (Dialog) dialogInterface);
								
								if (actionSelectKIQDataSuccess == false)
								{
									if (actionSelectKIQManualRadioButton.isChecked() == true)
									{
										Toast.makeText(SettingsActivity.this, R.string.actionSelectKIQIncompleteData, Toast.LENGTH_SHORT).show();
									}
									else if (actionSelectKIQAutomaticRadioButton.isChecked() == true)
									{
										Toast.makeText(SettingsActivity.this, R.string.actionSelectKIQNoSelection, Toast.LENGTH_SHORT).show();
									}
								}
								else
								{
									awaitingActionKIQSelectDeviceHandler.removeCallbacksAndMessages(null);
									
									awaitingActionKIQSelectDevice = false;
									
									dialogInterface.dismiss();
								}
							}
						});
					}
				});

				// The flag is raised before the request, so the first reply is accepted. The
				// dialog and its id are stored for pairingRequestCallback, and the timeout is
				// armed last.
				awaitingActionKIQSelectDevice = true;
				
				pairingRequest.requestPairings();

				actionKIQSelectDialogID = id;
				actionKIQSelectDeviceDialog = dialog;
				
				// After three seconds without a reply, the timeout runnable calls
				// pairingRequestCallback with nulls, which shows the no-devices state.
				awaitingActionKIQSelectDeviceHandler.postDelayed(awaitingActionKIQSelectDeviceTimeoutRunnable, AWAIT_ACTIONKIQ_SELECT_DEVICE_TIMEOUT);

				break;
			case ACTION1_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION:
			case ACTION2_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION:
			case ACTION3_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION:
			case ACTION4_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION:
			case ACTION5_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION:
			case ACTION6_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION:
				// Prefills the element id and function spinner from the action's stored values.
				// The automatic list is filled later by subscribeCallback.
				final View												actionSelectElementFunctionView = inflater.inflate(R.layout.action_select_element_function, null);
				final RadioGroup										actionSelectElementFunctionConfigurationRadioGroup = (RadioGroup) actionSelectElementFunctionView.findViewById(R.id.actionSelectElementFunctionConfigurationRadioGroup);
				final RadioButton										actionSelectElementFunctionManualRadioButton = (RadioButton) actionSelectElementFunctionView.findViewById(R.id.actionSelectElementFunctionManualRadioButton);
				final RadioButton										actionSelectElementFunctionAutomaticRadioButton = (RadioButton) actionSelectElementFunctionView.findViewById(R.id.actionSelectElementFunctionAutomaticRadioButton);
				final LinearLayout										actionSelectElementFunctionManualLinearLayout = (LinearLayout) actionSelectElementFunctionView.findViewById(R.id.actionSelectElementFunctionManualLinearLayout);
				final LinearLayout										actionSelectElementFunctionAutomaticLinearLayout = (LinearLayout) actionSelectElementFunctionView.findViewById(R.id.actionSelectElementFunctionAutomaticLinearLayout);

				loadActionSelectElementFunctionData(id, actionSelectElementFunctionView);

				// Same swap as the device dialog: only the half that matches the checked radio
				// button is visible and read on OK.
				actionSelectElementFunctionConfigurationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						if (checkedId == R.id.actionSelectElementFunctionManualRadioButton)
						{
							actionSelectElementFunctionAutomaticLinearLayout.setVisibility(View.GONE);
							actionSelectElementFunctionManualLinearLayout.setVisibility(View.VISIBLE);
						}
						else if (checkedId == R.id.actionSelectElementFunctionAutomaticRadioButton)
						{
							actionSelectElementFunctionManualLinearLayout.setVisibility(View.GONE);
							actionSelectElementFunctionAutomaticLinearLayout.setVisibility(View.VISIBLE);
						}
					}
				});

				builder.setTitle(R.string.actionKIQSelectElementFunctionTitle);
				builder.setView(actionSelectElementFunctionView);
				// Cancel, dismiss and a successful OK end the wait on the element-function handler
				// and flag, exactly as the device dialog does with its own.
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						awaitingActionKIQSelectElementFunctionHandler.removeCallbacksAndMessages(null);
						
						awaitingActionKIQSelectElementFunction = false;
						
						dialog.dismiss();
					}
				});
				// As in the device dialog, the real OK handler is attached in onShow so that an
				// incomplete choice keeps the dialog open.
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						awaitingActionKIQSelectElementFunctionHandler.removeCallbacksAndMessages(null);
						
						awaitingActionKIQSelectElementFunction = false;
					}
				});
				
				dialog = builder.create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(final DialogInterface dialogInterface)
					{
						Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
						
						button.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// A failed save shows a toast for the checked mode and leaves the
								// dialog open; a successful save clears the pending fetch and
								// timeout before closing.
								boolean										actionSelectElementFunctionDataSuccess = saveActionSelectElementFunctionData(id, (Dialog) dialogInterface);
								
								if (actionSelectElementFunctionDataSuccess == false)
								{
									if (actionSelectElementFunctionManualRadioButton.isChecked() == true)
									{
										Toast.makeText(SettingsActivity.this, R.string.actionSelectKIQIncompleteData, Toast.LENGTH_SHORT).show();
									}
									else if (actionSelectElementFunctionAutomaticRadioButton.isChecked() == true)
									{
										Toast.makeText(SettingsActivity.this, R.string.actionSelectKIQNoSelection, Toast.LENGTH_SHORT).show();
									}
								}
								else
								{
									awaitingActionKIQSelectElementFunctionHandler.removeCallbacksAndMessages(null);
									
									awaitingActionKIQSelectElementFunction = false;
									
									dialogInterface.dismiss();
								}
							}
						});
					}
				});

				// The fetch is posted rather than run here, so it runs only after this method has
				// set actionKIQSelectDialogID and the dialog field. The ten-second timeout is
				// queued on the same handler behind it.
				awaitingActionKIQSelectElementFunction = true;
				
				awaitingActionKIQSelectElementFunctionHandler.post(awaitingActionKIQSelectElementFunctionRunnable);

				actionKIQSelectDialogID = id;
				actionKIQSelectElementFunctionDialog = dialog;
				
				awaitingActionKIQSelectElementFunctionHandler.postDelayed(awaitingActionKIQSelectElementFunctionTimeoutRunnable, AWAIT_ACTIONKIQ_SELECT_ELEMENTFUNCTION_TIMEOUT);

				break;
		}

		return dialog;
	}

	
	/**
	 * On devices where isEvmeniaTouchPanel is false, every action's type list takes its entries
	 * and values from the actionTypeEntries and actionTypeValues arrays. On a touch panel the
	 * lists keep what the XML gives them. Entries and values are paired by position, so the two
	 * arrays must keep the same length and order.
	 */
	private void configureActionsForDevice()
	{
		if (MainActivity.isEvmeniaTouchPanel() == false)
		{
			action1TypeListPreference.setEntries(getResources().getStringArray(R.array.actionTypeEntries));
			action2TypeListPreference.setEntries(getResources().getStringArray(R.array.actionTypeEntries));
			action3TypeListPreference.setEntries(getResources().getStringArray(R.array.actionTypeEntries));
			action4TypeListPreference.setEntries(getResources().getStringArray(R.array.actionTypeEntries));
			action5TypeListPreference.setEntries(getResources().getStringArray(R.array.actionTypeEntries));
			action6TypeListPreference.setEntries(getResources().getStringArray(R.array.actionTypeEntries));

			action1TypeListPreference.setEntryValues(getResources().getStringArray(R.array.actionTypeValues));
			action2TypeListPreference.setEntryValues(getResources().getStringArray(R.array.actionTypeValues));
			action3TypeListPreference.setEntryValues(getResources().getStringArray(R.array.actionTypeValues));
			action4TypeListPreference.setEntryValues(getResources().getStringArray(R.array.actionTypeValues));
			action5TypeListPreference.setEntryValues(getResources().getStringArray(R.array.actionTypeValues));
			action6TypeListPreference.setEntryValues(getResources().getStringArray(R.array.actionTypeValues));
		}
	}


	/**
	 * One listener per dialog kind serves all six actions and picks the dialog id from the clicked
	 * preference's key. For example, a click on the third action's select-device item opens dialog
	 * 4, and a click on its select-element-function item opens dialog 10.
	 */
	private void configureActionsKIQ()
	{
		Preference.OnPreferenceClickListener									actionKIQSelectDeviceListener;
		Preference.OnPreferenceClickListener									actionKIQSelectElementFunctionListener;


		actionKIQSelectDeviceListener = new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Unknown keys map to no dialog
				int					id = -1;


				// A key that matches none of the six leaves the id at -1, and createAndShowDialog
				// then shows nothing.
				if (preference.getKey().contentEquals(SettingsActivity.ACTION1_KIQ_SELECT_DEVICE_PREFERENCE))
				{
					id = ACTION1_DIALOG_SELECT_KIQ_DEVICE;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION2_KIQ_SELECT_DEVICE_PREFERENCE))
				{
					id = ACTION2_DIALOG_SELECT_KIQ_DEVICE;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION3_KIQ_SELECT_DEVICE_PREFERENCE))
				{
					id = ACTION3_DIALOG_SELECT_KIQ_DEVICE;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION4_KIQ_SELECT_DEVICE_PREFERENCE))
				{
					id = ACTION4_DIALOG_SELECT_KIQ_DEVICE;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION5_KIQ_SELECT_DEVICE_PREFERENCE))
				{
					id = ACTION5_DIALOG_SELECT_KIQ_DEVICE;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION6_KIQ_SELECT_DEVICE_PREFERENCE))
				{
					id = ACTION6_DIALOG_SELECT_KIQ_DEVICE;
				}

				createAndShowDialog(id);

				return true;
			}
		};

		// The same listener instance is shared by all six device items; the key is what tells them
		// apart.
		action1KIQSelectDevicePreference.setOnPreferenceClickListener(actionKIQSelectDeviceListener);
		action2KIQSelectDevicePreference.setOnPreferenceClickListener(actionKIQSelectDeviceListener);
		action3KIQSelectDevicePreference.setOnPreferenceClickListener(actionKIQSelectDeviceListener);
		action4KIQSelectDevicePreference.setOnPreferenceClickListener(actionKIQSelectDeviceListener);
		action5KIQSelectDevicePreference.setOnPreferenceClickListener(actionKIQSelectDeviceListener);
		action6KIQSelectDevicePreference.setOnPreferenceClickListener(actionKIQSelectDeviceListener);

		actionKIQSelectElementFunctionListener = new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Unknown keys map to no dialog
				int												id = -1;


				if (preference.getKey().contentEquals(SettingsActivity.ACTION1_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE))
				{
					id = ACTION1_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION2_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE))
				{
					id = ACTION2_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION3_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE))
				{
					id = ACTION3_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION4_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE))
				{
					id = ACTION4_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION5_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE))
				{
					id = ACTION5_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION;
				}
				else if (preference.getKey().contentEquals(SettingsActivity.ACTION6_KIQ_SELECT_ELEMENT_FUNCTION_PREFERENCE))
				{
					id = ACTION6_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION;
				}

				createAndShowDialog(id);

				return true;
			}
		};

		// The same element-function listener instance is shared by all six actions.
		action1KIQSelectElementFunctionPreference.setOnPreferenceClickListener(actionKIQSelectElementFunctionListener);
		action2KIQSelectElementFunctionPreference.setOnPreferenceClickListener(actionKIQSelectElementFunctionListener);
		action3KIQSelectElementFunctionPreference.setOnPreferenceClickListener(actionKIQSelectElementFunctionListener);
		action4KIQSelectElementFunctionPreference.setOnPreferenceClickListener(actionKIQSelectElementFunctionListener);
		action5KIQSelectElementFunctionPreference.setOnPreferenceClickListener(actionKIQSelectElementFunctionListener);
		action6KIQSelectElementFunctionPreference.setOnPreferenceClickListener(actionKIQSelectElementFunctionListener);
	}


	/**
	 * Each action's enable checkbox sets the enabled state of all four of its categories,
	 * including categories currently detached from the screen. A category added back later
	 * therefore already has the right state.
	 */
	private void updateEnableDisableActionSettings()
	{
		boolean																	enabled;


		enabled = action1EnableCheckBoxPreference.isChecked();

		action1GeneralPreferenceCategory.setEnabled(enabled);

		action1KNXPreferenceCategory.setEnabled(enabled);
		
		action1DigitalOutputPreferenceCategory.setEnabled(enabled);
		
		action1KIQPreferenceCategory.setEnabled(enabled);
		
		enabled = action2EnableCheckBoxPreference.isChecked();

		action2GeneralPreferenceCategory.setEnabled(enabled);

		action2KNXPreferenceCategory.setEnabled(enabled);
		
		action2DigitalOutputPreferenceCategory.setEnabled(enabled);
		
		action2KIQPreferenceCategory.setEnabled(enabled);

		enabled = action3EnableCheckBoxPreference.isChecked();

		action3GeneralPreferenceCategory.setEnabled(enabled);

		action3KNXPreferenceCategory.setEnabled(enabled);
		
		action3DigitalOutputPreferenceCategory.setEnabled(enabled);
		
		action3KIQPreferenceCategory.setEnabled(enabled);

		enabled = action4EnableCheckBoxPreference.isChecked();

		action4GeneralPreferenceCategory.setEnabled(enabled);

		action4KNXPreferenceCategory.setEnabled(enabled);
		
		action4DigitalOutputPreferenceCategory.setEnabled(enabled);
		
		action4KIQPreferenceCategory.setEnabled(enabled);

		enabled = action5EnableCheckBoxPreference.isChecked();

		action5GeneralPreferenceCategory.setEnabled(enabled);

		action5KNXPreferenceCategory.setEnabled(enabled);
		
		action5DigitalOutputPreferenceCategory.setEnabled(enabled);
		
		action5KIQPreferenceCategory.setEnabled(enabled);

		enabled = action6EnableCheckBoxPreference.isChecked();

		action6GeneralPreferenceCategory.setEnabled(enabled);

		action6KNXPreferenceCategory.setEnabled(enabled);
		
		action6DigitalOutputPreferenceCategory.setEnabled(enabled);
		
		action6KIQPreferenceCategory.setEnabled(enabled);
	}


	/**
	 * Used once in onCreate. Later changes refresh one action at a time from the listener.
	 */
	private void updateVisibilityActionTypeSettings()
	{
		updateVisibilityAction1TypeSettings();
		updateVisibilityAction2TypeSettings();
		updateVisibilityAction3TypeSettings();
		updateVisibilityAction4TypeSettings();
		updateVisibilityAction5TypeSettings();
		updateVisibilityAction6TypeSettings();
	}


	/**
	 * Attaches exactly one of the KNX, digital output and KIQ categories to match the stored type
	 * and detaches the other two. Removing a category that is not attached changes nothing, so
	 * these calls are correct in any starting state. A type matching none of the three values
	 * leaves the screen as it was.
	 */
	private void updateVisibilityAction1TypeSettings()
	{
		String type = action1TypeListPreference.getValue();

		if (type.equals(getResources().getString(R.string.actionTypeValueKNX)) == true)
		{
			action1PreferenceScreen.addPreference(action1KNXPreferenceCategory);
			action1PreferenceScreen.removePreference(action1DigitalOutputPreferenceCategory);	
			action1PreferenceScreen.removePreference(action1KIQPreferenceCategory);	
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueDigitalOutput)) == true)
		{
			action1PreferenceScreen.removePreference(action1KNXPreferenceCategory);
			action1PreferenceScreen.removePreference(action1KIQPreferenceCategory);	

			// The digital output category is never attached when isCTP08A53, isCTP08A53Android10
			// or isKIQ is true. On those devices this type shows no type category at all.
			if (MainActivity.isCTP08A53() == false && MainActivity.isCTP08A53Android10() == false && MainActivity.isKIQ() == false)
			{
				action1PreferenceScreen.addPreference(action1DigitalOutputPreferenceCategory);
			}
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueKIQ)) == true)
		{
			action1PreferenceScreen.removePreference(action1KNXPreferenceCategory);
			action1PreferenceScreen.removePreference(action1DigitalOutputPreferenceCategory);	
			action1PreferenceScreen.addPreference(action1KIQPreferenceCategory);
		}
	}


	/**
	 * Copy of the first action's logic, using the second action's screen and categories. A change
	 * to one copy must be repeated in all six.
	 */
	private void updateVisibilityAction2TypeSettings()
	{
		String type = action2TypeListPreference.getValue();

		if (type.equals(getResources().getString(R.string.actionTypeValueKNX)) == true)
		{
			action2PreferenceScreen.addPreference(action2KNXPreferenceCategory);
			action2PreferenceScreen.removePreference(action2DigitalOutputPreferenceCategory);	
			action2PreferenceScreen.removePreference(action2KIQPreferenceCategory);
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueDigitalOutput)) == true)
		{
			action2PreferenceScreen.removePreference(action2KNXPreferenceCategory);
			action2PreferenceScreen.removePreference(action2KIQPreferenceCategory);

			if (MainActivity.isCTP08A53() == false && MainActivity.isCTP08A53Android10() == false && MainActivity.isKIQ() == false)
			{
				action2PreferenceScreen.addPreference(action2DigitalOutputPreferenceCategory);
			}
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueKIQ)) == true)
		{
			action2PreferenceScreen.removePreference(action2KNXPreferenceCategory);
			action2PreferenceScreen.removePreference(action2DigitalOutputPreferenceCategory);	
			action2PreferenceScreen.addPreference(action2KIQPreferenceCategory);
		}
	}


	/**
	 * Same logic for the third action.
	 */
	private void updateVisibilityAction3TypeSettings()
	{
		String type = action3TypeListPreference.getValue();

		if (type.equals(getResources().getString(R.string.actionTypeValueKNX)) == true)
		{
			action3PreferenceScreen.addPreference(action3KNXPreferenceCategory);
			action3PreferenceScreen.removePreference(action3DigitalOutputPreferenceCategory);	
			action3PreferenceScreen.removePreference(action3KIQPreferenceCategory);
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueDigitalOutput)) == true)
		{
			action3PreferenceScreen.removePreference(action3KNXPreferenceCategory);
			action3PreferenceScreen.removePreference(action3KIQPreferenceCategory);

			if (MainActivity.isCTP08A53() == false && MainActivity.isCTP08A53Android10() == false && MainActivity.isKIQ() == false)
			{
				action3PreferenceScreen.addPreference(action3DigitalOutputPreferenceCategory);
			}
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueKIQ)) == true)
		{
			action3PreferenceScreen.removePreference(action3KNXPreferenceCategory);
			action3PreferenceScreen.removePreference(action3DigitalOutputPreferenceCategory);	
			action3PreferenceScreen.addPreference(action3KIQPreferenceCategory);
		}
	}


	/**
	 * Same logic for the fourth action.
	 */
	private void updateVisibilityAction4TypeSettings()
	{
		String type = action4TypeListPreference.getValue();

		if (type.equals(getResources().getString(R.string.actionTypeValueKNX)) == true)
		{
			action4PreferenceScreen.addPreference(action4KNXPreferenceCategory);
			action4PreferenceScreen.removePreference(action4DigitalOutputPreferenceCategory);	
			action4PreferenceScreen.removePreference(action4KIQPreferenceCategory);
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueDigitalOutput)) == true)
		{
			action4PreferenceScreen.removePreference(action4KNXPreferenceCategory);
			action4PreferenceScreen.removePreference(action4KIQPreferenceCategory);

			if (MainActivity.isCTP08A53() == false && MainActivity.isCTP08A53Android10() == false && MainActivity.isKIQ() == false)
			{
				action4PreferenceScreen.addPreference(action4DigitalOutputPreferenceCategory);
			}
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueKIQ)) == true)
		{
			action4PreferenceScreen.removePreference(action4KNXPreferenceCategory);
			action4PreferenceScreen.removePreference(action4DigitalOutputPreferenceCategory);	
			action4PreferenceScreen.addPreference(action4KIQPreferenceCategory);
		}
	}


	/**
	 * Same logic for the fifth action.
	 */
	private void updateVisibilityAction5TypeSettings()
	{
		String type = action5TypeListPreference.getValue();

		if (type.equals(getResources().getString(R.string.actionTypeValueKNX)) == true)
		{
			action5PreferenceScreen.addPreference(action5KNXPreferenceCategory);
			action5PreferenceScreen.removePreference(action5DigitalOutputPreferenceCategory);	
			action5PreferenceScreen.removePreference(action5KIQPreferenceCategory);
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueDigitalOutput)) == true)
		{
			action5PreferenceScreen.removePreference(action5KNXPreferenceCategory);
			action5PreferenceScreen.removePreference(action5KIQPreferenceCategory);

			if (MainActivity.isCTP08A53() == false && MainActivity.isCTP08A53Android10() == false && MainActivity.isKIQ() == false)
			{
				action5PreferenceScreen.addPreference(action5DigitalOutputPreferenceCategory);
			}
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueKIQ)) == true)
		{
			action5PreferenceScreen.removePreference(action5KNXPreferenceCategory);
			action5PreferenceScreen.removePreference(action5DigitalOutputPreferenceCategory);	
			action5PreferenceScreen.addPreference(action5KIQPreferenceCategory);
		}
	}


	/**
	 * Same logic for the sixth action.
	 */
	private void updateVisibilityAction6TypeSettings()
	{
		String type = action6TypeListPreference.getValue();

		if (type.equals(getResources().getString(R.string.actionTypeValueKNX)) == true)
		{
			action6PreferenceScreen.addPreference(action6KNXPreferenceCategory);
			action6PreferenceScreen.removePreference(action6DigitalOutputPreferenceCategory);	
			action6PreferenceScreen.removePreference(action6KIQPreferenceCategory);
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueDigitalOutput)) == true)
		{
			action6PreferenceScreen.removePreference(action6KNXPreferenceCategory);
			action6PreferenceScreen.removePreference(action6KIQPreferenceCategory);

			if (MainActivity.isCTP08A53() == false && MainActivity.isCTP08A53Android10() == false && MainActivity.isKIQ() == false)
			{
				action6PreferenceScreen.addPreference(action6DigitalOutputPreferenceCategory);
			}
		}
		else if (type.equals(getResources().getString(R.string.actionTypeValueKIQ)) == true)
		{
			action6PreferenceScreen.removePreference(action6KNXPreferenceCategory);
			action6PreferenceScreen.removePreference(action6DigitalOutputPreferenceCategory);	
			action6PreferenceScreen.addPreference(action6KIQPreferenceCategory);
		}
	}


	/**
	 * Selects the spinner item whose text equals the given function and otherwise falls back to
	 * the first item. For example, with items a, b and c and function b, position 1 is selected; a
	 * null or unmatched function stays at 0.
	 */
	private void actionSelectFunctionSpinnerSelection(Spinner spinner, String function)
	{
		spinner.setSelection(0);

		if (function != null)
		{
			for (int i = 0; i < spinner.getCount(); i++)
			{
				if (function.contentEquals(spinner.getItemAtPosition(i).toString()) == true)
				{
					spinner.setSelection(i);
					break;
				}
			}
		}
	}


	/**
	 * Receives the pairing list, or nulls from the timeout. Only the first call while a device
	 * dialog waits updates it: the progress bar gives way to the form, the automatic option is
	 * checked, and either the list or a no-devices message is shown.
	 */
	@Override
	public void pairingRequestCallback(String host, ArrayList<Pairing> pairings)
	{
		if (awaitingActionKIQSelectDevice == true)
		{
			ProgressBar										actionSelectKIQProgressBar = null;
			LinearLayout									actionSelectKIQConfigurationLinearLayout = null;
			RadioButton										actionSelectKIQAutomaticRadioButton = null;
			TextView										actionSelectKIQNoDevicesFoundTextView = null;
			ListView										actionSelectKIQPairingListView = null;
			
			
			actionSelectKIQProgressBar = (ProgressBar) actionKIQSelectDeviceDialog.findViewById(R.id.actionSelectKIQProgressBar);
			actionSelectKIQConfigurationLinearLayout = (LinearLayout) actionKIQSelectDeviceDialog.findViewById(R.id.actionSelectKIQConfigurationLinearLayout);
			actionSelectKIQAutomaticRadioButton = (RadioButton) actionKIQSelectDeviceDialog.findViewById(R.id.actionSelectKIQAutomaticRadioButton);
			actionSelectKIQNoDevicesFoundTextView = (TextView) actionKIQSelectDeviceDialog.findViewById(R.id.actionSelectKIQNoDevicesFoundTextView);
			actionSelectKIQPairingListView = (ListView) actionKIQSelectDeviceDialog.findViewById(R.id.actionSelectKIQPairingListView);
			
			actionSelectKIQProgressBar.setVisibility(View.GONE);
			actionSelectKIQConfigurationLinearLayout.setVisibility(View.VISIBLE);
			
			// Checking the automatic option also fires the radio group listener, which hides the
			// manual half and shows the list half.
			actionSelectKIQAutomaticRadioButton.setChecked(true);
			
			// Both null and an empty list show the message; the list stays hidden and gets no
			// adapter, so a later OK in automatic mode fails.
			if (pairings == null || pairings.size() == 0)
			{
				actionSelectKIQNoDevicesFoundTextView.setVisibility(View.VISIBLE);
				actionSelectKIQPairingListView.setVisibility(View.GONE);
			}
			else
			{
				// The adapter receives both the returned pairings and this action's stored
				// connection from getActionKIQData.
				actionSelectKIQPairingListView.setAdapter(new KIQDeviceListAdapter(this, pairings, getActionKIQData(actionKIQSelectDialogID)));
			}
		}

		// The flag and the handler are cleared even when the flag was already false. A reply after
		// the timeout, or the timeout after a reply, then finds nothing to do.
		awaitingActionKIQSelectDevice = false;
		
		awaitingActionKIQSelectDeviceHandler.removeCallbacksAndMessages(null);
	}


	/**
	 * Receives the element list over MQTT, or nulls from the timeout. The synchronized modifier
	 * makes a reply and the timeout run one after the other, so only the first still sees the flag
	 * set. Rows are built here, and runOnUiThread moves every view change to the UI thread
	 * whichever thread calls this.
	 */
	@Override
	public synchronized void subscribeCallback(Mqtt5Publish mqtt5Publish, String id, String payload)
	{
		if (awaitingActionKIQSelectElementFunction == true)
		{
			final ArrayList<String[]>								elementFunctionData = new ArrayList<String[]>();
			// With no payload, as from the timeout, whatever this parse returns is used as is:
			// null or an empty list leaves the rows empty.
			final ArrayList<Element>								elements = Element.parseJsonPayload(id, payload);


			// Only FunctionStatus functions become rows of element name, element id and function
			// id. For example, an element named Lamp with id 7 and one status function s gives
			// {Lamp, 7, s}; its other functions give no rows.
			if (elements != null && elements.size() != 0)
			{
				for (Element element: elements)
				{
					for (Function function: element.getFunctions().values())
					{
						if (function instanceof FunctionStatus)
						{
							FunctionStatus											functionStatus = (FunctionStatus) function;
							

							elementFunctionData.add(new String[]{element.getName(), element.getId(), functionStatus.getId()});
						}
					}
				}
			}

			// The rows list is final and complete before this is posted, so the UI thread reads it
			// after the flag has already been cleared below.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ProgressBar										actionSelectElementFunctionProgressBar = null;
					LinearLayout									actionSelectElementFunctionConfigurationLinearLayout = null;
					RadioButton										actionSelectElementFunctionAutomaticRadioButton = null;
					TextView										actionSelectElementFunctionNoElementFunctionFoundTextView = null;
					LinearLayout									actionSelectElementFunctionFilterLayout = null;
					EditText										actionSelectElementFunctionFilterEditText = null;
					ListView										actionSelectElementFunctionListView = null;
					
					
					actionSelectElementFunctionProgressBar = (ProgressBar) actionKIQSelectElementFunctionDialog.findViewById(R.id.actionSelectElementFunctionProgressBar);
					actionSelectElementFunctionConfigurationLinearLayout = (LinearLayout) actionKIQSelectElementFunctionDialog.findViewById(R.id.actionSelectElementFunctionConfigurationLinearLayout);
					actionSelectElementFunctionAutomaticRadioButton = (RadioButton) actionKIQSelectElementFunctionDialog.findViewById(R.id.actionSelectElementFunctionAutomaticRadioButton);
					actionSelectElementFunctionNoElementFunctionFoundTextView = (TextView) actionKIQSelectElementFunctionDialog.findViewById(R.id.actionSelectElementFunctionNoElementFunctionFoundTextView);
					actionSelectElementFunctionFilterLayout = (LinearLayout) actionKIQSelectElementFunctionDialog.findViewById(R.id.actionSelectElementFunctionFilterLayout);
					actionSelectElementFunctionFilterEditText = (EditText) actionKIQSelectElementFunctionDialog.findViewById(R.id.actionSelectElementFunctionFilterEditText);
					actionSelectElementFunctionListView = (ListView) actionKIQSelectElementFunctionDialog.findViewById(R.id.actionSelectElementFunctionListView);
					final TextView										filterNoElementFunctionFoundTextView = (TextView) actionKIQSelectElementFunctionDialog.findViewById(R.id.actionSelectElementFunctionFilterNoElementFunctionFoundTextView);
					
					// Whatever the outcome, the progress bar is replaced by the form and the
					// automatic option is checked, which through the radio listener shows the list
					// half.
					actionSelectElementFunctionProgressBar.setVisibility(View.GONE);
					actionSelectElementFunctionConfigurationLinearLayout.setVisibility(View.VISIBLE);

					actionSelectElementFunctionAutomaticRadioButton.setChecked(true);
					
					// When there are rows, the filter and list are shown, and the adapter is given
					// the stored element id and function for this action. Without rows, only the
					// no-functions message is shown.
					if (elementFunctionData.size() != 0)
					{
						final ElementFunctionListAdapter						elementFunctionListAdapter;


						actionSelectElementFunctionNoElementFunctionFoundTextView.setVisibility(View.GONE);
						actionSelectElementFunctionFilterLayout.setVisibility(View.VISIBLE);
						actionSelectElementFunctionListView.setVisibility(View.VISIBLE);

						// Slot 1 comes from a stored int through String.valueOf, so parseInt reads
						// back that same number.
						String[] actionData = getActionElementFunctionData(actionKIQSelectDialogID);
						elementFunctionListAdapter = new ElementFunctionListAdapter(SettingsActivity.this, elementFunctionData, Integer.parseInt(actionData[1]), actionData[2]);
						actionSelectElementFunctionListView.setAdapter(elementFunctionListAdapter);

						// Each keystroke refilters the adapter and shows the filter's own empty
						// message when nothing matches. The no-functions message above stays
						// hidden while filtering.
						actionSelectElementFunctionFilterEditText.addTextChangedListener(new TextWatcher()
						{
							@Override
							public void onTextChanged(CharSequence charSequence, int start, int before, int count)
							{
								elementFunctionListAdapter.filter(charSequence.toString());

								if (elementFunctionListAdapter.getCount() == 0)
								{
									filterNoElementFunctionFoundTextView.setVisibility(View.VISIBLE);
								}
								else
								{
									filterNoElementFunctionFoundTextView.setVisibility(View.GONE);
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after)
							{
							}

							@Override
							public void afterTextChanged(Editable s)
							{
							}
						});
					}
					else
					{
						actionSelectElementFunctionNoElementFunctionFoundTextView.setVisibility(View.VISIBLE);
						actionSelectElementFunctionFilterLayout.setVisibility(View.GONE);
						actionSelectElementFunctionListView.setVisibility(View.GONE);
					}
				}
			});
		}

		// The wait ends here on both paths. Clearing the handler drops a fetch that has not
		// started as well as the pending timeout.
		awaitingActionKIQSelectElementFunction = false;
		
		awaitingActionKIQSelectElementFunctionHandler.removeCallbacksAndMessages(null);

		// Disconnect errors are ignored, including the case where no client was ever built.
		try
		{
			mqttLib.disconnect();
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Reads the stored connection for the action that a dialog id belongs to; ids 4 and 10 both
	 * read the third action. An unmatched id yields empty strings and port 0. The last two Pairing
	 * arguments are always null here.
	 */
	private Pairing getActionKIQData(int id)
	{
		String												host = "";
		String												ip = "";
		String												username = "";
		String												password = "";
		String												installationID = "";
		int													port = 0;
		SharedPreferences									preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		

		if (id == ACTION1_DIALOG_SELECT_KIQ_DEVICE || id == ACTION1_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			host = preferences.getString(ACTION1_KIQ_HOST_PREFERENCE, "");
			ip = preferences.getString(ACTION1_KIQ_IP_PREFERENCE, "");
			// The port is read as an int because the save methods write it with putInt; reading it
			// as a string would throw.
			port = preferences.getInt(ACTION1_KIQ_PORT_PREFERENCE, 0);
			username = preferences.getString(ACTION1_KIQ_USERNAME_PREFERENCE, "");
			password = preferences.getString(ACTION1_KIQ_PASSWORD_PREFERENCE, "");
			installationID = preferences.getString(ACTION1_KIQ_INSTALLATION_ID_PREFERENCE, "");
		}
		else if (id == ACTION2_DIALOG_SELECT_KIQ_DEVICE || id == ACTION2_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			host = preferences.getString(ACTION2_KIQ_HOST_PREFERENCE, "");
			ip = preferences.getString(ACTION2_KIQ_IP_PREFERENCE, "");
			port = preferences.getInt(ACTION2_KIQ_PORT_PREFERENCE, 0);
			username = preferences.getString(ACTION2_KIQ_USERNAME_PREFERENCE, "");
			password = preferences.getString(ACTION2_KIQ_PASSWORD_PREFERENCE, "");
			installationID = preferences.getString(ACTION2_KIQ_INSTALLATION_ID_PREFERENCE, "");
		}
		else if (id == ACTION3_DIALOG_SELECT_KIQ_DEVICE || id == ACTION3_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			host = preferences.getString(ACTION3_KIQ_HOST_PREFERENCE, "");
			ip = preferences.getString(ACTION3_KIQ_IP_PREFERENCE, "");
			port = preferences.getInt(ACTION3_KIQ_PORT_PREFERENCE, 0);
			username = preferences.getString(ACTION3_KIQ_USERNAME_PREFERENCE, "");
			password = preferences.getString(ACTION3_KIQ_PASSWORD_PREFERENCE, "");
			installationID = preferences.getString(ACTION3_KIQ_INSTALLATION_ID_PREFERENCE, "");
		}
		else if (id == ACTION4_DIALOG_SELECT_KIQ_DEVICE || id == ACTION4_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			host = preferences.getString(ACTION4_KIQ_HOST_PREFERENCE, "");
			ip = preferences.getString(ACTION4_KIQ_IP_PREFERENCE, "");
			port = preferences.getInt(ACTION4_KIQ_PORT_PREFERENCE, 0);
			username = preferences.getString(ACTION4_KIQ_USERNAME_PREFERENCE, "");
			password = preferences.getString(ACTION4_KIQ_PASSWORD_PREFERENCE, "");
			installationID = preferences.getString(ACTION4_KIQ_INSTALLATION_ID_PREFERENCE, "");
		}
		else if (id == ACTION5_DIALOG_SELECT_KIQ_DEVICE || id == ACTION5_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			host = preferences.getString(ACTION5_KIQ_HOST_PREFERENCE, "");
			ip = preferences.getString(ACTION5_KIQ_IP_PREFERENCE, "");
			port = preferences.getInt(ACTION5_KIQ_PORT_PREFERENCE, 0);
			username = preferences.getString(ACTION5_KIQ_USERNAME_PREFERENCE, "");
			password = preferences.getString(ACTION5_KIQ_PASSWORD_PREFERENCE, "");
			installationID = preferences.getString(ACTION5_KIQ_INSTALLATION_ID_PREFERENCE, "");
		}
		else if (id == ACTION6_DIALOG_SELECT_KIQ_DEVICE || id == ACTION6_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			host = preferences.getString(ACTION6_KIQ_HOST_PREFERENCE, "");
			ip = preferences.getString(ACTION6_KIQ_IP_PREFERENCE, "");
			port = preferences.getInt(ACTION6_KIQ_PORT_PREFERENCE, 0);
			username = preferences.getString(ACTION6_KIQ_USERNAME_PREFERENCE, "");
			password = preferences.getString(ACTION6_KIQ_PASSWORD_PREFERENCE, "");
			installationID = preferences.getString(ACTION6_KIQ_INSTALLATION_ID_PREFERENCE, "");
		}

		// A new Pairing is built on every call, so changes to it do not touch the store.
		return new Pairing(host, ip, port, username, password, installationID, null, null);
	}


	/**
	 * Copies the stored connection into the manual fields. A port that was never saved shows as 0.
	 */
	private void loadActionSelectKIQData(int id, View view)
	{
		EditText									actionSelectKIQHostEditText;
		EditText									actionSelectKIQIPEditText;
		EditText									actionSelectKIQPortEditText;
		EditText									actionSelectKIQUsernameEditText;
		EditText									actionSelectKIQPasswordEditText;
		EditText									actionSelectKIQInstallationIDEditText;
		Pairing										pairing;
		
		
		actionSelectKIQHostEditText = (EditText) view.findViewById(R.id.actionSelectKIQHostEditText);
		actionSelectKIQIPEditText = (EditText) view.findViewById(R.id.actionSelectKIQIPEditText);
		actionSelectKIQPortEditText = (EditText) view.findViewById(R.id.actionSelectKIQPortEditText);
		actionSelectKIQUsernameEditText = (EditText) view.findViewById(R.id.actionSelectKIQUsernameEditText);
		actionSelectKIQPasswordEditText = (EditText) view.findViewById(R.id.actionSelectKIQPasswordEditText);
		actionSelectKIQInstallationIDEditText = (EditText) view.findViewById(R.id.actionSelectKIQInstallationIDEditText);
		
		pairing = getActionKIQData(id);

		actionSelectKIQHostEditText.setText(pairing.getHost());
		actionSelectKIQIPEditText.setText(pairing.getIP());
		actionSelectKIQPortEditText.setText(String.valueOf(pairing.getPort()));
		actionSelectKIQUsernameEditText.setText(pairing.getUsername());
		actionSelectKIQPasswordEditText.setText(pairing.getPassword());
		actionSelectKIQInstallationIDEditText.setText(pairing.getInstallationID());
	}

	
	/**
	 * Returns true and commits only when the checked mode yields a complete pairing. Manual mode
	 * needs a host or an IP, plus a username, a password, an installation id and a non-zero port.
	 * Automatic mode needs a list adapter with a selection. With neither radio button checked,
	 * nothing is saved.
	 */
	private boolean saveActionSelectKIQData(int id, Dialog dialog)
	{
		RadioButton									actionSelectKIQManualRadioButton;
		RadioButton									actionSelectKIQAutomaticRadioButton;
		Pairing										pairing = null;
		
		
		actionSelectKIQManualRadioButton = (RadioButton) dialog.findViewById(R.id.actionSelectKIQManualRadioButton);
		actionSelectKIQAutomaticRadioButton = (RadioButton) dialog.findViewById(R.id.actionSelectKIQAutomaticRadioButton);

		if (actionSelectKIQManualRadioButton.isChecked() == true)
		{
			EditText								actionSelectKIQHostEditText;
			EditText								actionSelectKIQIPEditText;
			EditText								actionSelectKIQPortEditText;
			EditText								actionSelectKIQUsernameEditText;
			EditText								actionSelectKIQPasswordEditText;
			EditText								actionSelectKIQInstallationIDEditText;
			String									host = "";
			String									ip = "";
			String									username = "";
			String									password = "";
			String									installationID = "";
			int										port = 0;

			
			actionSelectKIQHostEditText = (EditText) dialog.findViewById(R.id.actionSelectKIQHostEditText);
			actionSelectKIQIPEditText = (EditText) dialog.findViewById(R.id.actionSelectKIQIPEditText);
			actionSelectKIQPortEditText = (EditText) dialog.findViewById(R.id.actionSelectKIQPortEditText);
			actionSelectKIQUsernameEditText = (EditText) dialog.findViewById(R.id.actionSelectKIQUsernameEditText);
			actionSelectKIQPasswordEditText = (EditText) dialog.findViewById(R.id.actionSelectKIQPasswordEditText);
			actionSelectKIQInstallationIDEditText = (EditText) dialog.findViewById(R.id.actionSelectKIQInstallationIDEditText);

			host = actionSelectKIQHostEditText.getText().toString();
			ip = actionSelectKIQIPEditText.getText().toString();

			// Text that is not a number leaves the port at 0, which the check below rejects. For
			// example, "abc" fails while "42" passes.
			try
			{
				port = Integer.parseInt(actionSelectKIQPortEditText.getText().toString());
			}
			catch (Exception e)
			{
			}

			username = actionSelectKIQUsernameEditText.getText().toString();
			password = actionSelectKIQPasswordEditText.getText().toString();
			installationID = actionSelectKIQInstallationIDEditText.getText().toString();

			// A failure in the constructor is only logged and counts as no pairing.
			try
			{
				pairing = new Pairing(host, ip, port, username, password, installationID, null, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				pairing = null;
			}

			// For example, host and IP both empty fails even with every other field filled, while
			// an IP alone with the rest filled passes.
			if ((host.length() == 0 && ip.length() == 0) || username.length() == 0 || password.length() == 0 || installationID.length() == 0 || port == 0)
			{
				pairing = null;
			}
		}
		else if (actionSelectKIQAutomaticRadioButton.isChecked() == true)
		{
			ListView								actionSelectKIQPairingListView;


			actionSelectKIQPairingListView = (ListView) dialog.findViewById(R.id.actionSelectKIQPairingListView);
			// The adapter is set only when pairings came back, so no adapter means there is
			// nothing to pick.
			if (actionSelectKIQPairingListView.getAdapter() != null)
			{
				pairing = ((KIQDeviceListAdapter) actionSelectKIQPairingListView.getAdapter()).getSelectedPairing();
			}
		}
		
		if (pairing != null)
		{
			SharedPreferences					preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			Editor								editor = preferences.edit();
			

			// Only the six device ids write anything. The port is stored as an int to match getInt
			// in getActionKIQData.
			if (id == ACTION1_DIALOG_SELECT_KIQ_DEVICE)
			{
				editor.putString(ACTION1_KIQ_HOST_PREFERENCE, pairing.getHost());
				editor.putString(ACTION1_KIQ_IP_PREFERENCE, pairing.getIP());
				editor.putInt(ACTION1_KIQ_PORT_PREFERENCE, pairing.getPort());
				editor.putString(ACTION1_KIQ_USERNAME_PREFERENCE, pairing.getUsername());
				editor.putString(ACTION1_KIQ_PASSWORD_PREFERENCE, pairing.getPassword());
				editor.putString(ACTION1_KIQ_INSTALLATION_ID_PREFERENCE, pairing.getInstallationID());
			}
			else if (id == ACTION2_DIALOG_SELECT_KIQ_DEVICE)
			{
				editor.putString(ACTION2_KIQ_HOST_PREFERENCE, pairing.getHost());
				editor.putString(ACTION2_KIQ_IP_PREFERENCE, pairing.getIP());
				editor.putInt(ACTION2_KIQ_PORT_PREFERENCE, pairing.getPort());
				editor.putString(ACTION2_KIQ_USERNAME_PREFERENCE, pairing.getUsername());
				editor.putString(ACTION2_KIQ_PASSWORD_PREFERENCE, pairing.getPassword());
				editor.putString(ACTION2_KIQ_INSTALLATION_ID_PREFERENCE, pairing.getInstallationID());
			}
			else if (id == ACTION3_DIALOG_SELECT_KIQ_DEVICE)
			{
				editor.putString(ACTION3_KIQ_HOST_PREFERENCE, pairing.getHost());
				editor.putString(ACTION3_KIQ_IP_PREFERENCE, pairing.getIP());
				editor.putInt(ACTION3_KIQ_PORT_PREFERENCE, pairing.getPort());
				editor.putString(ACTION3_KIQ_USERNAME_PREFERENCE, pairing.getUsername());
				editor.putString(ACTION3_KIQ_PASSWORD_PREFERENCE, pairing.getPassword());
				editor.putString(ACTION3_KIQ_INSTALLATION_ID_PREFERENCE, pairing.getInstallationID());
			}
			else if (id == ACTION4_DIALOG_SELECT_KIQ_DEVICE)
			{
				editor.putString(ACTION4_KIQ_HOST_PREFERENCE, pairing.getHost());
				editor.putString(ACTION4_KIQ_IP_PREFERENCE, pairing.getIP());
				editor.putInt(ACTION4_KIQ_PORT_PREFERENCE, pairing.getPort());
				editor.putString(ACTION4_KIQ_USERNAME_PREFERENCE, pairing.getUsername());
				editor.putString(ACTION4_KIQ_PASSWORD_PREFERENCE, pairing.getPassword());
				editor.putString(ACTION4_KIQ_INSTALLATION_ID_PREFERENCE, pairing.getInstallationID());
			}
			else if (id == ACTION5_DIALOG_SELECT_KIQ_DEVICE)
			{
				editor.putString(ACTION5_KIQ_HOST_PREFERENCE, pairing.getHost());
				editor.putString(ACTION5_KIQ_IP_PREFERENCE, pairing.getIP());
				editor.putInt(ACTION5_KIQ_PORT_PREFERENCE, pairing.getPort());
				editor.putString(ACTION5_KIQ_USERNAME_PREFERENCE, pairing.getUsername());
				editor.putString(ACTION5_KIQ_PASSWORD_PREFERENCE, pairing.getPassword());
				editor.putString(ACTION5_KIQ_INSTALLATION_ID_PREFERENCE, pairing.getInstallationID());
			}
			else if (id == ACTION6_DIALOG_SELECT_KIQ_DEVICE)
			{
				editor.putString(ACTION6_KIQ_HOST_PREFERENCE, pairing.getHost());
				editor.putString(ACTION6_KIQ_IP_PREFERENCE, pairing.getIP());
				editor.putInt(ACTION6_KIQ_PORT_PREFERENCE, pairing.getPort());
				editor.putString(ACTION6_KIQ_USERNAME_PREFERENCE, pairing.getUsername());
				editor.putString(ACTION6_KIQ_PASSWORD_PREFERENCE, pairing.getPassword());
				editor.putString(ACTION6_KIQ_INSTALLATION_ID_PREFERENCE, pairing.getInstallationID());
			}

			// commit writes synchronously, so an element-function dialog opened next reads the new
			// connection.
			editor.commit();
			
			return true;
		}
		
		return false;
	}


	/**
	 * Returns the stored choice for an element-function dialog in the same shape as the rows built
	 * in subscribeCallback. Slot 0 is null because no name is stored, slot 1 is the element id as
	 * decimal text, and slot 2 is the function. Unset values give "0" and the empty default.
	 */
	private String[] getActionElementFunctionData(int id)
	{
		SharedPreferences					preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int									elementID = 0;
		String								elementFunction = "";


		if (id == ACTION1_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION1_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION1_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION2_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION2_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION2_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION3_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION3_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION3_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION4_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION4_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION4_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION5_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION5_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION5_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION6_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION6_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION6_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}

		// An unmatched id also returns this shape, with "0" in slot 1, so callers can always parse
		// slot 1.
		return new String[]{null, String.valueOf(elementID), elementFunction};
	}


	/**
	 * Fills the function spinner from the kiqElementFunctions array, then shows the stored element
	 * id and selects the stored function. The first item is selected when the stored function is
	 * not in the array.
	 */
	private void loadActionSelectElementFunctionData(int id, View view)
	{
		EditText									actionSelectElementFunctionElementIDEditText;
		Spinner										actionSelectElementFunctionFunctionSpinner;
		ArrayAdapter<CharSequence>					functionSpinnerAdapter;
		
		
		actionSelectElementFunctionElementIDEditText = (EditText) view.findViewById(R.id.actionSelectElementFunctionElementIDEditText);
		actionSelectElementFunctionFunctionSpinner = (Spinner) view.findViewById(R.id.actionSelectElementFunctionFunctionSpinner);
		
		functionSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.kiqElementFunctions, android.R.layout.simple_spinner_item);
		functionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionSelectElementFunctionFunctionSpinner.setAdapter(functionSpinnerAdapter);
		
		SharedPreferences								preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int												elementID = 0;
		String											elementFunction = "";


		if (id == ACTION1_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION1_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION1_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION2_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION2_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION2_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION3_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION3_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION3_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION4_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION4_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION4_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION5_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION5_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION5_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}
		else if (id == ACTION6_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
		{
			elementID = preferences.getInt(ACTION6_KIQ_ELEMENT_ID_PREFERENCE, 0);
			elementFunction = preferences.getString(ACTION6_KIQ_ELEMENT_FUNCTION_PREFERENCE, "");
		}

		// An element id that was never saved shows as 0.
		actionSelectElementFunctionElementIDEditText.setText(String.valueOf(elementID));
		actionSelectFunctionSpinnerSelection(actionSelectElementFunctionFunctionSpinner, elementFunction);
	}

	
	/**
	 * Returns true and commits only when the checked mode yields a choice. Manual mode builds
	 * {null, id, function} from the text field and the spinner and rejects an empty id or
	 * function. Automatic mode takes the adapter's selection and fails when there is no adapter or
	 * no selection.
	 */
	private boolean saveActionSelectElementFunctionData(int id, Dialog dialog)
	{
		RadioButton									actionSelectElementFunctionManualRadioButton;
		RadioButton									actionSelectElementFunctionAutomaticRadioButton;
		String[]									elementFunction = null;
		
		
		actionSelectElementFunctionManualRadioButton = (RadioButton) dialog.findViewById(R.id.actionSelectElementFunctionManualRadioButton);
		actionSelectElementFunctionAutomaticRadioButton = (RadioButton) dialog.findViewById(R.id.actionSelectElementFunctionAutomaticRadioButton);

		if (actionSelectElementFunctionManualRadioButton.isChecked() == true)
		{
			EditText								actionSelectElementFunctionElementIDEditText;
			Spinner									actionSelectElementFunctionFunctionSpinner;
			String									elementID = "";
			String									function = "";

			
			actionSelectElementFunctionElementIDEditText = (EditText) dialog.findViewById(R.id.actionSelectElementFunctionElementIDEditText);
			actionSelectElementFunctionFunctionSpinner = (Spinner) dialog.findViewById(R.id.actionSelectElementFunctionFunctionSpinner);

			elementID = actionSelectElementFunctionElementIDEditText.getText().toString();
			// The selected item's text is one of the entries loaded from the kiqElementFunctions
			// array.
			function = actionSelectElementFunctionFunctionSpinner.getSelectedItem().toString();

			elementFunction = new String[]{null, elementID, function};

			if (elementID.length() == 0 || function.length() == 0)
			{
				elementFunction = null;
			}
		}
		else if (actionSelectElementFunctionAutomaticRadioButton.isChecked() == true)
		{
			ListView								actionSelectElementFunctionListView;


			actionSelectElementFunctionListView = (ListView) dialog.findViewById(R.id.actionSelectElementFunctionListView);
			// The adapter exists only when subscribeCallback received at least one row.
			if (actionSelectElementFunctionListView.getAdapter() != null)
			{
				elementFunction = ((ElementFunctionListAdapter) actionSelectElementFunctionListView.getAdapter()).getSelectedElementFunction();
			}
		}
		
		if (elementFunction != null)
		{
			SharedPreferences					preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			Editor								editor = preferences.edit();
			

			// Slot 1 is stored as an int through parseInt, matching the getInt calls in
			// getActionElementFunctionData and loadActionSelectElementFunctionData. Slot 0, the
			// element name, is never stored.
			if (id == ACTION1_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
			{
				editor.putInt(ACTION1_KIQ_ELEMENT_ID_PREFERENCE, Integer.parseInt(elementFunction[1]));
				editor.putString(ACTION1_KIQ_ELEMENT_FUNCTION_PREFERENCE, elementFunction[2]);
			}
			else if (id == ACTION2_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
			{
				editor.putInt(ACTION2_KIQ_ELEMENT_ID_PREFERENCE, Integer.parseInt(elementFunction[1]));
				editor.putString(ACTION2_KIQ_ELEMENT_FUNCTION_PREFERENCE, elementFunction[2]);
			}
			else if (id == ACTION3_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
			{
				editor.putInt(ACTION3_KIQ_ELEMENT_ID_PREFERENCE, Integer.parseInt(elementFunction[1]));
				editor.putString(ACTION3_KIQ_ELEMENT_FUNCTION_PREFERENCE, elementFunction[2]);
			}
			else if (id == ACTION4_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
			{
				editor.putInt(ACTION4_KIQ_ELEMENT_ID_PREFERENCE, Integer.parseInt(elementFunction[1]));
				editor.putString(ACTION4_KIQ_ELEMENT_FUNCTION_PREFERENCE, elementFunction[2]);
			}
			else if (id == ACTION5_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
			{
				editor.putInt(ACTION5_KIQ_ELEMENT_ID_PREFERENCE, Integer.parseInt(elementFunction[1]));
				editor.putString(ACTION5_KIQ_ELEMENT_FUNCTION_PREFERENCE, elementFunction[2]);
			}
			else if (id == ACTION6_DIALOG_SELECT_KIQ_ELEMENT_FUNCTION)
			{
				editor.putInt(ACTION6_KIQ_ELEMENT_ID_PREFERENCE, Integer.parseInt(elementFunction[1]));
				editor.putString(ACTION6_KIQ_ELEMENT_FUNCTION_PREFERENCE, elementFunction[2]);
			}

			// commit writes synchronously, so reopening the dialog shows the new element id and
			// function.
			editor.commit();

			return true;
		}
		
		return false;
	}


}
