/*
 * Shows the stored cameras as pages of a grid whose layout is chosen from a spinner, and hosts the
 * drawer menu, action button, password dialogs and device checks around it. Each page change goes
 * through showCameraPage, which recomputes the page count, stops and drops the current camera
 * views, then builds one camera interface per grid slot from the database, inflates the matching
 * layout and starts playback. Swipe gestures and a broadcast carrying a camera key both change
 * pages along that same path. onResume rebuilds page 0 and, on an accepted device, requests
 * storage permissions and starts a thread that sends the app to the background after an idle
 * period. onPause stops the cameras and that thread.
 */
package eu.evmenia.ipcamviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import eu.evmenia.ipcamviewer.camera.CameraInterface;
import eu.evmenia.ipcamviewer.camera.CameraView;
import eu.evmenia.ipcamviewer.camera.CameraViewLibVLC;
import eu.evmenia.ipcamviewer.camera.CameraViewSingleImage;
import eu.evmenia.ipcamviewer.db.CameraUnitDB;
import eu.evmenia.ipcamviewer.db.DatabaseHandler;
import eu.evmenia.ipcamviewer.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Intent action and extra key for the broadcast handled by showCameraWithIDBroadcastReceiver;
	 * the extra carries a camera primary key.
	 */
	public final static String SHOW_CAMERA_WITH_ID_EXTRA = "eu.evmenia.ipcamviewer.SHOW_CAMERA_WITH_ID_EXTRA";
	public final static String SHOW_CAMERA_WITH_ID_BROADCAST = "eu.evmenia.ipcamviewer.SHOW_CAMERA_WITH_ID_BROADCAST";
	
	/**
	 * Identifiers that createDialog switches on; any other value yields no dialog.
	 */
	public static final int DIALOG_INFORMATION = 0;
	public static final int DIALOG_PASSWORD_CAMERA = 1;
	public static final int DIALOG_PASSWORD_SETTINGS = 2;
	public static final int DIALOG_DEVICE_NOT_SUPPORTED = 3;
	public static final int DIALOG_ACTION = 4;
	
	public static final int CAMERA_LAYOUT_INDEX_DEFAULT = 0;

	/**
	 * Preference key under which every spinner selection is stored; onCreate reads it back to
	 * restore the layout.
	 */
	public static final String CAMERA_LAYOUT_INDEX = "camera_layout_index";
	
	/**
	 * Names matched against predictions from the raw gesture library; only right and left are
	 * acted on in the gesture listener.
	 */
	public static final String GESTURE_RIGHT = "right";
	public static final String GESTURE_LEFT = "left";
	public static final String GESTURE_UP = "up";
	public static final String GESTURE_DOWN = "down";
	
	private static final int REQUEST_PERMISSIONS_CODE = 1;
	
	/**
	 * Set on every resume by prepareFFMPEGExcecutable to the executable's path in the app files
	 * directory, even when the copy fails.
	 */
	public static String ffmpegExecutablePath = null;
	
	/**
	 * Shared static handle created in onCreate and read by the page and broadcast code, so it is
	 * usable only after the first creation.
	 */
	public static DatabaseHandler databaseHandler = null;
	
	/**
	 * Zero-based page index; totalPages is recomputed by updatePageIndicator, is at least 1 and
	 * bounds gesture navigation.
	 */
	private int currentPage = 0;                      // current page being displayed
    private int totalPages = 0;                 // total number of pages

	/**
	 * Parallel arrays with one entry per grid slot of the selected layout; slot i of
	 * cameraInterfaces shows cameraUnits[i], or an empty single-image view when that unit is null.
	 */
	private CameraInterface cameraInterfaces[] = null;
	private CameraUnitDB cameraUnits[] = null;
	/**
	 * Built at construction with the activity as context; load() in onCreate must run before the
	 * gesture listener calls recognize().
	 */
	private GestureLibrary gestureLib = GestureLibraries.fromRawResource(this,
	        R.raw.gestures);
	private SharedPreferences sharedPreferences = null;
	
	private ImageButton drawerButton = null;
	private DrawerLayout drawerLayout = null;
	private ListView drawerListView = null;
	
	private ImageButton actionButton = null;
	private Spinner cameraLayoutSpinner = null;
	private GestureOverlayView cameraGestureOverlay = null;
	private TextView mainPageTextView = null;

	/**
	 * Millisecond timestamp refreshed by onUserInteraction and by onResume; the autohide thread
	 * measures idle time from it.
	 */
	private long lastUserInteraction = System.currentTimeMillis();
	private Thread autohideThread = null;
	
	/**
	 * Set just before a programmatic setSelection, so the selection callback that follows stores
	 * the index but does not reset the view to page 0.
	 */
	private boolean ignoreNextSpinnerSelection = false;
	
	private final BroadcastReceiver showCameraWithIDBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Acts only when a layout other than index 0 is selected: the receiver switches to
			// layout 0 and uses the camera's list position as the page index. An intent without
			// the extra is ignored by the second test.
			if (cameraLayoutSpinner.getSelectedItemPosition() != 0 && 
				intent.hasExtra(SHOW_CAMERA_WITH_ID_EXTRA)) {
				
				int primaryKey = intent.getIntExtra(SHOW_CAMERA_WITH_ID_EXTRA, -1);
				CameraUnitDB[] cameraList = databaseHandler.getAllCameraUnits();
				
				if (cameraList != null && cameraList.length != 0) {

					// Linear search by primary key over the list in database order; the loop stops
					// at the first match, so with duplicate keys the earliest wins. Example: keys
					// [7, 3, 9] and key 9 give position 2.
					int cameraPosition = -1;
					
					for (int i = 0; i < cameraList.length && cameraPosition == -1; i++) {
						
						if (cameraList[i].getPrimaryKey() == primaryKey) {
							cameraPosition = i;
						}
						
					}
					
					if (cameraPosition != -1) {
						// The flag stops the spinner callback for this setSelection from calling
						// showCameraPage(0), which would override the page chosen on the next
						// line.
						ignoreNextSpinnerSelection = true;
						cameraLayoutSpinner.setSelection(0);
						showCameraPage(cameraPosition);
					}
					
				}
				
			}
			
		}
		
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the layout is set before views are looked up, and databaseHandler
		// and sharedPreferences are assigned before configureDefaultSettingsForDevice and the
		// spinner setup read them.
		super.onCreate(savedInstanceState);
		
		/* Init GPIO service */
		GPIO.init(MainActivity.this);
		
		/* Register show camera with ID receiver */
		registerReceiver(showCameraWithIDBroadcastReceiver, new IntentFilter(SHOW_CAMERA_WITH_ID_BROADCAST));
		
		/* Load main UI */
		setContentView(R.layout.main);
		
		/* Init database handler */
		databaseHandler = new DatabaseHandler(MainActivity.this);
		
		/* Get shared preferences */
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		
		/* Configure default settings for the device */
		configureDefaultSettingsForDevice();
		
		/* Get UI components */
		drawerButton = (ImageButton) findViewById(R.id.drawerButton);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerListView = (ListView) findViewById(R.id.drawerListView);
		actionButton = (ImageButton) findViewById(R.id.actionButton);
		cameraLayoutSpinner = (Spinner) findViewById(R.id.cameraLayoutSpinner);
		cameraGestureOverlay = (GestureOverlayView) findViewById(R.id.cameraGestureOverlay);
		mainPageTextView = (TextView) findViewById(R.id.mainPageTextView);
		
		// Lets the UI thread do disk and network I/O without StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		drawerButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(drawerListView)) {
					drawerLayout.closeDrawer(drawerListView);
				} else {
					drawerLayout.openDrawer(drawerListView);
				}
			}
		});
		
		DrawerMenuAdapter drawerMenuAdapter = new DrawerMenuAdapter(MainActivity.this);
		
		drawerListView.setAdapter(drawerMenuAdapter);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Positions 0 to 2 are fixed entries and the last position opens the about dialog;
				// any other position only closes the drawer.
				if (position == 0) {
					/* Open camera list activity */
					openCameraListActivity();
				} else if (position == 1) {
					/* Open settings activity */
					openSettingsActivity();
				} else if (position == 2) {
					/* Open archive activity */
                    Intent intent = new Intent(MainActivity.this,ArchiveActivity.class);
                    startActivity(intent);
				} else if (position == drawerListView.getCount() - 1) {
					/* Open about dialog */
					createAndShowDialog(DIALOG_INFORMATION);
				} 
				
				drawerLayout.closeDrawer(drawerListView);
				
			}
			
		});
		
		// Keeps the drawer list focused and drawn above its sibling views while it slides and once
		// it is open.
		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				drawerListView.requestFocus();
				drawerListView.bringToFront();
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				drawerListView.requestFocus();
				drawerListView.bringToFront();
			}
			
		});
		
		/* Configure action button */
		actionButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				createAndShowDialog(DIALOG_ACTION);
			}
		});
		
		// Index from the last stored selection; defaults to 0 on first run.
		int savedLayoutIndex = sharedPreferences.getInt(CAMERA_LAYOUT_INDEX, CAMERA_LAYOUT_INDEX_DEFAULT);
		
		CameraLayoutAdapter cameraLayoutAdapter = new CameraLayoutAdapter(MainActivity.this);
		
		// setSelection here triggers the selection callback once the listener below is attached;
		// the flag makes that first callback only persist the index, since onResume shows page 0
		// anyway.
		ignoreNextSpinnerSelection = true; // Ignore next selection set
		cameraLayoutSpinner.setOnItemSelectedListener(null); // *** Disable callback ***
		cameraLayoutSpinner.setAdapter(cameraLayoutAdapter);
		cameraLayoutSpinner.setSelection(savedLayoutIndex);
		cameraLayoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Every selection, programmatic or not, is persisted with commit, which writes
				// synchronously before the page is rebuilt.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(CAMERA_LAYOUT_INDEX, position);
				editor.commit();
				
				if (ignoreNextSpinnerSelection) {
					ignoreNextSpinnerSelection = false;
				} else {
					// A user change of layout restarts at page 0, since the previous page index
					// may exceed the new page count.
					showCameraPage(0);
				}
				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// No operation
			}
		});
		
		gestureLib.load();
		
		cameraGestureOverlay.setGestureColor(android.R.color.white);
		cameraGestureOverlay.setGestureVisible(false);
		cameraGestureOverlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
			
			public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
				
				// Predictions are checked in order and each one scoring above 3.0 is acted on: a
				// right swipe moves back one page and a left swipe forward, and the bounds tests
				// keep currentPage inside 0 to totalPages - 1.
				ArrayList<Prediction> predictions = gestureLib.recognize(gesture);
				
				for (Prediction prediction : predictions) {
					
					if (prediction.score > 3.0) {
						
						if (prediction.name.contentEquals(GESTURE_RIGHT)) {
							if (currentPage != 0) {
								showCameraPage(currentPage - 1);
							}
						} else if (prediction.name.contentEquals(GESTURE_LEFT)) {
							if (currentPage != (totalPages - 1)) {
								showCameraPage(currentPage + 1);
							}
						}
						
					}
					
				}
				
			}
			
		});
		
	}
	
	/** Called when the activity becomes visible for the user */
	@Override
	protected void onResume() {
		// Runs on every return to the foreground: the executable is prepared before any camera
		// view starts, and page 0 is rebuilt because onPause removed all views.
		super.onResume();
		
		/* Prepare FFMPeg excecutable */
		prepareFFMPEGExcecutable();
		
		/* Show camera page */
		showCameraPage(0);
		
		/* Show or hide action button */
		if (Utils.existEnabledActions(MainActivity.this)) {
			actionButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.INVISIBLE);
		}
		
		// On a device that is neither a recognised panel nor unlocked by the stored flag, only the
		// blocking dialog is shown; permissions and the autohide thread are skipped until the
		// unlock restarts the activity.
		if (!MainActivity.isEvmeniaTouchPanel() && !sharedPreferences.getBoolean("deviceSupported", false)) {
			
			/* Create and show dialog about device not supported */
			createAndShowDialog(DIALOG_DEVICE_NOT_SUPPORTED);
			
		} else {
			
			/* Request storage permissions */
			List<String> permissions = new ArrayList<String>();
			
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			
			// Only the missing permissions are requested; the answer arrives in
			// onRequestPermissionsResult, which closes the activity unless all are granted.
			if (permissions.size() != 0) {
				String[] permissionsNative = new String[permissions.size()];
				permissions.toArray(permissionsNative);
				ActivityCompat.requestPermissions(this, permissionsNative, REQUEST_PERMISSIONS_CODE);
			}
				
			/* Start autohide thread */
			if (autohideThread != null) {
				stopAutohideThread();
			}

			updateLastUserInteraction();

			autohideThread = new Thread(new Runnable() {

				public void run() {

					// The preference holds a number of seconds as a string; an empty value or 0
					// disables autohide, and the thread then ends at once.
					String autohidePreferenceValueString = sharedPreferences.getString("autohideListPreference", getString(R.string.autohideValueDefault));
					int autohidePreferenceValue = 0;

					if (autohidePreferenceValueString != null && !autohidePreferenceValueString.contentEquals("")) {
						autohidePreferenceValue = Integer.parseInt(autohidePreferenceValueString);
					}


					if (autohidePreferenceValue != 0) {
						do {
							try {
								// Checks once per second. An interrupt during sleep clears the
								// interrupt flag when the exception is thrown, so the thread
								// interrupts itself again to make the loop condition end it.
								Thread.sleep(1000);
							} catch (Exception e) {
								autohideThread.interrupt();
							}

							// Integer division of the idle milliseconds by 1000 gives whole
							// seconds. With a value of 30, an idle time of 30400 ms gives 30, so
							// the app is sent to the back and finished.
							if (((System.currentTimeMillis() - lastUserInteraction)/1000) >= autohidePreferenceValue) {
								moveTaskToBack(true);
								MainActivity.this.finish();
								autohideThread.interrupt();
							}


						} while (!autohideThread.isInterrupted());
					}

				}

			});

			autohideThread.start();

		}
		
	}
	
	/** Called when the activity loses user interaction */
	@Override
	protected void onPause() {
		// Stops playback and clears the overlay before leaving, and ends the autohide thread so it
		// does not finish the activity while it is in the background.
		super.onPause();
		
		/* Stop the cameras and remove the views */
		stopCamerasAndRemoveViews();

        if (autohideThread != null) {
			stopAutohideThread();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate, so the receiver stays active while the activity
		// is paused as well.
		unregisterReceiver(showCameraWithIDBroadcastReceiver);

	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);


		// Granted only when there is at least one result, both arrays have equal length and every
		// entry is granted; an empty result, as for an interrupted request, counts as a refusal
		// and closes the activity.
		boolean permissionsGranted = false;

		if (grantResults.length > 0 &&
				permissions.length == grantResults.length) {

			permissionsGranted = true;

			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					permissionsGranted = false;
				}
			}

		}

		if (!permissionsGranted) {
			this.finish();
		}
	}
	
	/**
	 * Runs on every creation and rewrites action preferences. On other devices, each of the six
	 * actions set to digital output is disabled and then every action type is forced to one fixed
	 * type; on three of the panel types, each action's digital output choice is reset to its
	 * default. Earlier user choices for these keys are overwritten at each launch.
	 */
	private void configureDefaultSettingsForDevice() {
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		if (!isEvmeniaTouchPanel()) {
			
			if (sharedPreferences.getString("action1TypeListPreference", getString(R.string.actionTypeValueDefault)).contentEquals(getString(R.string.actionTypeValueDigitalOutput))) {
				editor.putBoolean("action1EnableCheckBoxPreference", false);
			}
			
			if (sharedPreferences.getString("action2TypeListPreference", getString(R.string.actionTypeValueDefault)).contentEquals(getString(R.string.actionTypeValueDigitalOutput))) {
				editor.putBoolean("action2EnableCheckBoxPreference", false);
			}
			
			if (sharedPreferences.getString("action3TypeListPreference", getString(R.string.actionTypeValueDefault)).contentEquals(getString(R.string.actionTypeValueDigitalOutput))) {
				editor.putBoolean("action3EnableCheckBoxPreference", false);
			}
			
			if (sharedPreferences.getString("action4TypeListPreference", getString(R.string.actionTypeValueDefault)).contentEquals(getString(R.string.actionTypeValueDigitalOutput))) {
				editor.putBoolean("action4EnableCheckBoxPreference", false);
			}
			
			if (sharedPreferences.getString("action5TypeListPreference", getString(R.string.actionTypeValueDefault)).contentEquals(getString(R.string.actionTypeValueDigitalOutput))) {
				editor.putBoolean("action5EnableCheckBoxPreference", false);
			}
			
			if (sharedPreferences.getString("action6TypeListPreference", getString(R.string.actionTypeValueDefault)).contentEquals(getString(R.string.actionTypeValueDigitalOutput))) {
				editor.putBoolean("action6EnableCheckBoxPreference", false);
			}
			
			// Written regardless of the earlier value, so an action that was of digital output
			// type ends up disabled and with the fixed type.
			editor.putString("action1TypeListPreference", getString(R.string.actionTypeValueKNX));
			editor.putString("action2TypeListPreference", getString(R.string.actionTypeValueKNX));
			editor.putString("action3TypeListPreference", getString(R.string.actionTypeValueKNX));
			editor.putString("action4TypeListPreference", getString(R.string.actionTypeValueKNX));
			editor.putString("action5TypeListPreference", getString(R.string.actionTypeValueKNX));
			editor.putString("action6TypeListPreference", getString(R.string.actionTypeValueKNX));
			
		} else {
			
			if (isCTP08A53() || isCTP08A53Android10() || isKIQ()) {
				editor.putString("action1DigitalOutputListPreference", getString(R.string.digitalOutputValueDefault));
				editor.putString("action2DigitalOutputListPreference", getString(R.string.digitalOutputValueDefault));
				editor.putString("action3DigitalOutputListPreference", getString(R.string.digitalOutputValueDefault));
				editor.putString("action4DigitalOutputListPreference", getString(R.string.digitalOutputValueDefault));
				editor.putString("action5DigitalOutputListPreference", getString(R.string.digitalOutputValueDefault));
				editor.putString("action6DigitalOutputListPreference", getString(R.string.digitalOutputValueDefault));
			}
			
		}
		
		editor.commit();
		
	}
	
	/**
	 * Show a camera page with a given index
	 * @param pageIndex
	 */
	private void showCameraPage(int pageIndex) {
		
	    // The index is set first because updatePageIndicator prints it and loadCamerasAndAddViews
	    // reads it to pick the cameras; the old views are stopped before new ones are added to the
	    // overlay.
	    currentPage = pageIndex;

	    updatePageIndicator();
	    
	    stopCamerasAndRemoveViews();
	    
	    loadCamerasAndAddViews();

	}
	
	/**
	 * Update the page indicator based on the selected layout in the spinner
	 */
	private void updatePageIndicator() {
		
		// The page count is the camera count divided by the cameras per layout, rounded up.
		// Example: 5 cameras with 4 per layout give ceil(1.25) = 2 pages, shown as 1 / 2 on the
		// first page; no cameras still give one empty page.
		int numcameras = databaseHandler.getCameraUnitCount();
		if (numcameras == 0) {
            totalPages = 1;
		} else {
			totalPages =  (int) Math.ceil(((double)numcameras * 1.0) / (Integer.parseInt(getResources().getStringArray(R.array.camerasProLayout)[cameraLayoutSpinner.getSelectedItemPosition()]) * 1.0));
		}
		
	    mainPageTextView.setText((currentPage + 1) + " / " + totalPages);
	    
	}
	
	/**
	 * Stop the camera views
	 */
	private void stopCamerasAndRemoveViews() {
		
		// Playback is stopped on every non-null slot before the overlay is emptied; the arrays
		// stay in place until the next load replaces them.
		if (cameraInterfaces != null && cameraInterfaces.length != 0) {
			for (int i = 0; i < cameraInterfaces.length; i++) {
				if (cameraInterfaces[i] != null) {
					cameraInterfaces[i].stopPlayback();
				}
			}
		}
		cameraGestureOverlay.removeAllViews();
		
	}
	
	/**
	 * Load cameras and add views
	 */
	private void loadCamerasAndAddViews() {
		
		/* Create a layout for the new page, given by selected orientation */
		CameraUnitDB cameraUnitArray[] = databaseHandler.getAllCameraUnits();
		// The slot count comes from the camerasProLayout entry at the spinner position, parsed as
		// an integer.
		int numberOfCamerasFromLayoutArray = Integer.parseInt(getResources().getStringArray(R.array.camerasProLayout)[cameraLayoutSpinner.getSelectedItemPosition()]);

		cameraUnits = new CameraUnitDB[numberOfCamerasFromLayoutArray];

		for (int i = 0; i < numberOfCamerasFromLayoutArray; i++) {
			// Pages take consecutive cameras in database order. Example: page 1 with 4 slots uses
			// indices 4 to 7; with 5 cameras, slot 0 gets camera 4 and slots 1 to 3 stay null.
			int index = (currentPage * numberOfCamerasFromLayoutArray) + i;

			if (cameraUnitArray == null || index >= cameraUnitArray.length) {
				cameraUnits[i] = null;
			} else {
				cameraUnits[i] = cameraUnitArray[index];
			}

		}

		cameraInterfaces = new CameraInterface[numberOfCamerasFromLayoutArray];

		for (int i = 0; i < numberOfCamerasFromLayoutArray; i++) {
			
			CameraInterface cameraInt = null;
			
			if (cameraUnits[i] != null) {
				
				/* Video protocol 0: single images, 1: stream played with LibVLC */
				if (cameraUnits[i].getVideoProtocol() == 0) {
					cameraInt = new CameraViewSingleImage(MainActivity.this);
				} else if (cameraUnits[i].getVideoProtocol() == 1) {
					cameraInt = new CameraViewLibVLC(MainActivity.this);
				} else {
					cameraInt = null;
				}
				
				cameraInt.setCameraUnit(cameraUnits[i]);
				
			} else {
				// Empty slots get a single-image view without a camera unit, so the grid keeps its
				// cells.
				cameraInt = new CameraViewSingleImage(MainActivity.this);
			}

			cameraInterfaces[i] = cameraInt;

		}

		// Views are placed in the layout before playback starts, so each interface already has its
		// frame when startPlayback runs.
		createAndAddCameraLayout();
		
		for (int i = 0; i < numberOfCamerasFromLayoutArray; i++) {
			
			if (cameraInterfaces[i] != null) {
				cameraInterfaces[i].startPlayback();
			}
			
		}
		
	}

	private void createAndAddCameraLayout() {
		
		// The spinner position selects a name from cameraLayoutLayouts that is resolved twice: as
		// a layout resource for the grid, and as a string array listing the view IDs of its cells
		// in slot order.
		String selectedOrientation = getResources().getStringArray(R.array.cameraLayoutLayouts)[cameraLayoutSpinner.getSelectedItemPosition()];
		int layoutIdentifier = getResources().getIdentifier(selectedOrientation, "layout", getPackageName());
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout rootLayout = (LinearLayout) layoutInflater.inflate(layoutIdentifier, null);
		
		int rowsIdentifier = getResources().getIdentifier(selectedOrientation, "array", getPackageName());
		String[] rows = getResources().getStringArray(rowsIdentifier);
		
		// Cell i is paired with cameraInterfaces[i], so the layout's array must not list more
		// cells than the slot count from camerasProLayout at the same position.
		for (int i = 0; i < rows.length; i++) {
			
			LinearLayout row = (LinearLayout) rootLayout.findViewById(getResources().getIdentifier(rows[i], "id", getPackageName()));
			RelativeLayout frameLayout = (RelativeLayout) layoutInflater.inflate(R.layout.cameraframe, null);
			
			row.addView(frameLayout);
			
			/* Associate the camera layout to the camera interface */
			cameraInterfaces[i].setCameraFrame(frameLayout);
			
			FrameLayout cameraFrameLayout = (FrameLayout) frameLayout.findViewById(R.id.cameraFrameLayout);
			
			// Views that extend CameraView are added directly; the LibVLC view supplies its own
			// container through getCameraRelativeLayout.
			if (cameraInterfaces[i] instanceof CameraView) {
				cameraFrameLayout.addView((CameraView) cameraInterfaces[i]);
			} else if (cameraInterfaces[i] instanceof CameraViewLibVLC) {
				cameraFrameLayout.addView(((CameraViewLibVLC) cameraInterfaces[i]).getCameraRelativeLayout());
			}
			
		}
		
		// The grid becomes the only child of the gesture overlay, which stopCamerasAndRemoveViews
		// empties again.
		cameraGestureOverlay.addView(rootLayout);
		
	}

	/**
	 * An empty stored password opens the list directly; otherwise the password dialog opens it
	 * after a matching entry. openSettingsActivity applies the same rule to settings.
	 */
	private void openCameraListActivity() {
		/* Check if password is set */
		String password = sharedPreferences.getString("passwordPreference", "");

		if (password.contentEquals("")) {
			Intent intent = new Intent(MainActivity.this, CameraListActivity.class);
			startActivity(intent);
		} else {
			createAndShowDialog(DIALOG_PASSWORD_CAMERA);
		}
	}

	private void openSettingsActivity() {
		/* Check if password is set */
		String password = sharedPreferences.getString("passwordPreference", "");

		if (password.contentEquals("")) {
			Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(intent);
		} else {
			createAndShowDialog(DIALOG_PASSWORD_SETTINGS);
		}
	}
	
	private void createAndShowDialog(int dialogID) {
		
		Dialog dialog = createDialog(dialogID);

		if (dialog != null) {
			dialog.show();
		}
		
	}

	/**
	 * Interrupts the thread and waits with join until its loop has ended; exceptions are ignored
	 * and the reference is cleared either way, so onResume can start a fresh thread.
	 */
	private void stopAutohideThread() {

		try {
			if (autohideThread != null) {
				autohideThread.interrupt();
				autohideThread.join();
			}
		} catch (Exception e) {
		}

		autohideThread = null;
	}

	private void updateLastUserInteraction() {
		lastUserInteraction = System.currentTimeMillis();
	}
	
	/**
	 * Called for each key, touch or trackball event sent to the activity, so any input resets the
	 * autohide idle time.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		updateLastUserInteraction();
	}
	
	/**
	 * Builds the dialog but does not show it; IDs outside the five cases return null, which
	 * createAndShowDialog skips.
	 */
	private Dialog createDialog(int dialogID) {
		
		Dialog dialog = null;
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		switch (dialogID) {
		
			case DIALOG_INFORMATION: {
				
				View dialogView = layoutInflater.inflate(R.layout.about_dialog, null);
				
				dialogBuilder.setTitle(R.string.informationDialogTitle);
				
				// Starts with a message that has no version details and replaces it with one that
				// includes the version name and code when the package lookup succeeds, so a failed
				// lookup still leaves the short text.
				String message = getResources().getString(R.string.informationDialogMessage1) + "\n\n" +
						getResources().getString(R.string.informationDialogMessage3);
				
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					message = getResources().getString(R.string.informationDialogMessage1) + "\n\n" +
							getResources().getString(R.string.informationDialogMessage2) + " " + pinfo.versionName + " rev. " + pinfo.versionCode + "\n" +
							getResources().getString(R.string.informationDialogMessage3);
				} catch (Exception e) {
				}
				
				((TextView) dialogView.findViewById(R.id.aboutMessageTextView)).setText(message);
				
				TextView textView = (TextView) dialogView.findViewById(R.id.aboutPrivacyTextView);
				textView.setText(R.string.informationDialogMessage4);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				
				dialogBuilder.setView(dialogView);

				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				dialog = dialogBuilder.create();
				
				break;
				
			}
		
			// Both password cases share one dialog; the listener reads the captured dialogID to
			// decide which activity to open after a match.
			case DIALOG_PASSWORD_CAMERA:
			case DIALOG_PASSWORD_SETTINGS:
				
				View dialogView = layoutInflater.inflate(R.layout.password_dialog, null);

				final EditText passwordEditText = (EditText) dialogView.findViewById(R.id.passwordEditText);
	
				dialogBuilder.setView(dialogView);
				
				dialogBuilder.setTitle(R.string.passwordSettingTitle);
				
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						String password = passwordEditText.getText().toString();
						
						// The entry is accepted when it equals the stored password or a fixed
						// code; the dialog is dismissed whether or not it matches.
						if (password.contentEquals(sharedPreferences.getString("passwordPreference", "")) || password.contentEquals("<MASTER_PASSWORD>")) {
							
							Intent intent = null;
							
							if (dialogID == DIALOG_PASSWORD_CAMERA) {
								intent = new Intent(MainActivity.this, CameraListActivity.class);
							} else if (dialogID == DIALOG_PASSWORD_SETTINGS) {
								intent = new Intent(MainActivity.this, SettingsActivity.class);
							} 
							
							startActivity(intent);
							
						} else {
							/* Password is wrong */
							Toast.makeText(MainActivity.this, getResources().getString(R.string.wrongPassword), Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});

				dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				dialog = dialogBuilder.create();
	
				break;
				
			case DIALOG_DEVICE_NOT_SUPPORTED: {
				
				View dialogView2 = layoutInflater.inflate(R.layout.device_not_supported_dialog, null);
				final EditText deviceNotSupportedPasswordEditText = (EditText) dialogView2.findViewById(R.id.deviceNotSupportedPasswordEditText);
				
				((TextView) dialogView2.findViewById(R.id.deviceNotSupportedTextView)).setMovementMethod(LinkMovementMethod.getInstance());
				
				dialogBuilder.setTitle(R.string.deviceNotSupportedTitle);
				dialogBuilder.setView(dialogView2);
				// Not cancelable, so the only way out is the OK button, which either unlocks and
				// restarts the activity or finishes it.
				dialogBuilder.setCancelable(false);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						// A matching code stores deviceSupported, finishes this instance and
						// starts a new one, whose onResume then takes the supported branch.
						if (deviceNotSupportedPasswordEditText.getText().toString().contentEquals("<DEVICE_UNLOCK_CODE>")) {
							
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("deviceSupported", true);
							editor.commit();
							
							MainActivity.this.finish();
							Intent intent = new Intent(MainActivity.this, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							
						} else {
							MainActivity.this.finish();
						}
						
						dialog.dismiss();
						
					}
				});
				
				dialog = dialogBuilder.create();
				
				break;
			}
			
			case DIALOG_ACTION:
				
				// Action dialogs are built by Utils; onResume shows the action button only when
				// Utils reports enabled actions.
				dialog = Utils.generateActionDialog(MainActivity.this);
			
				break;
			
		}
		
		return dialog;
		
	}
	
	/** Check if the target device is one of the supported touch panels */
	public static boolean isEvmeniaTouchPanel() {
		
		// True when any of the four board checks matches; each check runs again on every call, and
		// two of them read a property through a shell command.
		return isTZ() || isKIQ() || isCTP08A53() || isCTP08A53Android10();
	}
	
	public static boolean isTZ() {
		return isTZA9_A53() || isTZA72();
	}
	
	public static boolean isTZA9_A53() {
		/* Determine device type */
		String kernelVersion = Utils.getFormattedKernelVersion();
		// Requires both the build display ID prefix and a marker string in the formatted kernel
		// version; isKIQ and isCTP08A53 use the same test with other prefixes.
		return Build.DISPLAY.startsWith("A0") && kernelVersion.contains("EVMENIA");
	}
	
	public static boolean isTZA72() {
		String product = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Reads the board platform property through a shell getprop call and requires exact
		// matches of manufacturer, model and platform.
		String boardName = Utils.executeShellCommandStringResult("getprop ro.board.platform");

		if(product.contentEquals("EVMENIA") && model.contentEquals("TOUCHZONE_V4") && boardName.contentEquals("rk3399")){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static boolean isKIQ() {
		String kernelVersion = Utils.getFormattedKernelVersion();
		return Build.DISPLAY.startsWith("K0") && kernelVersion.contains("EVMENIA");
	}
	
	public static boolean isCTP08A53() {
		String kernelVersion = Utils.getFormattedKernelVersion();
		return Build.DISPLAY.startsWith("CTP-") && kernelVersion.contains("EVMENIA");
	}
	
	public static boolean isCTP08A53Android10() {
		
		String product = Build.MANUFACTURER;
		String model = Build.MODEL;
		String boardName = Utils.executeShellCommandStringResult("getprop ro.board.platform");
		
		// Same test as isTZA72 with another model and platform, plus an API level of exactly 29.
		if(product.contentEquals("EVMENIA") && model.contentEquals("CTP08_V3") && boardName.contentEquals("rk3368") && Build.VERSION.SDK_INT == 29){
			return true;
		}
		else{
			return false;
		}
		
	}
	
	private void prepareFFMPEGExcecutable() {
		
		/* Writes ffmpeg excecutable into memory (if necessary) and make it runnable */
		ffmpegExecutablePath = getFilesDir().getAbsolutePath() + File.separator + "ffmpeg";
		// The asset is copied only when no file exists yet, so on later resumes the present file
		// is reused as it is.
		File ffmpegExecutable = new File(ffmpegExecutablePath);
		
		if (!ffmpegExecutable.exists()) {
			
			InputStream is = null;
			OutputStream os = null;
			
			try {
				is = getAssets().open("armeabi-v7a/ffmpeg");
				os = new FileOutputStream(ffmpegExecutable);
				
				// Copies in 1 KB chunks until read returns no more bytes.
				byte[] transferBuffer = new byte[1024];
				int bytesRead = 0;
				
				while ((bytesRead = is.read(transferBuffer)) > 0) {
					os.write(transferBuffer, 0, bytesRead);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// A partial copy would never be replaced, as the copy runs only while no file exists.
				ffmpegExecutable.delete();
			} finally {
				// Either stream may still be null if opening failed; these catch blocks absorb
				// that along with any close errors.
				try {
					is.close();
				} catch (Exception e) {
				}
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			
		}
		
		// The execute permission is checked on every call and set whenever it is missing,
		// including right after a fresh copy.
		if (!ffmpegExecutable.canExecute()) {
			ffmpegExecutable.setExecutable(true);
		}
		
	}

}
