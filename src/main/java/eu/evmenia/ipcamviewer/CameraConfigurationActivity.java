package eu.evmenia.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import eu.evmenia.ipcamviewer.db.CameraUnitDB;

/**
 * Edits an existing camera unit, or creates a new one when the intent names no known primary key.
 */
public class CameraConfigurationActivity extends Activity
{
	public static final String CAMERA_PRIMARYKEY_EXTRA = "camera_primarykey";
	
	private static final int DIALOG_BACK = 0;
	
	private ImageButton	backButton = null;
	
	private EditText cameraNameEditText = null;
	private EditText cameraIPEditText = null;
	private EditText cameraPortEditText = null;
	private EditText cameraPathEditText = null;
	private EditText cameraUsernameEditText = null;
	private EditText cameraPasswordEditText = null;
	private RadioGroup cameraTransportProtocolRadioGroup = null;
	private RadioButton cameraTransportProtocolHTTPRadioButton = null;
	private RadioButton cameraTransportProtocolRTSPRadioButton = null;
	private RadioGroup cameraVideoProtocolRadioGroup = null;
	private RadioButton cameraVideoProtocolSingleImageRadioButton = null;
	private RadioButton cameraVideoProtocolStreamingRadioButton = null;
	private EditText cameraFrameDelayEditText = null;
	private CheckBox cameraSSLCheckBox = null;
	private Spinner cameraOverlaySpinner = null;
	private Button cancelButton = null;
	private Button saveButton = null;
	
	private CameraUnitDB cameraUnitDB = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameraconfiguration);
        
        backButton = (ImageButton)findViewById(R.id.cameraconfigurationBackButton);
        
        cameraNameEditText = (EditText)findViewById(R.id.cameraNameEditText);
        cameraIPEditText = (EditText)findViewById(R.id.cameraIPEditText);
        cameraPortEditText = (EditText)findViewById(R.id.cameraPortEditText);
        cameraPathEditText = (EditText)findViewById(R.id.cameraPathEditText);
        cameraUsernameEditText = (EditText)findViewById(R.id.cameraUsernameEditText);
        cameraPasswordEditText = (EditText)findViewById(R.id.cameraPasswordEditText);
        cameraTransportProtocolRadioGroup = (RadioGroup)findViewById(R.id.cameraTransportProtocolRadioGroup);
        cameraTransportProtocolHTTPRadioButton = (RadioButton)findViewById(R.id.cameraTransportProtocolHTTPRadioButton);
        cameraTransportProtocolRTSPRadioButton = (RadioButton)findViewById(R.id.cameraTransportProtocolRTSPRadioButton);
        cameraVideoProtocolRadioGroup = (RadioGroup)findViewById(R.id.cameraVideoProtocolRadioGroup);
        cameraVideoProtocolSingleImageRadioButton = (RadioButton)findViewById(R.id.cameraVideoProtocolSingleImageRadioButton);
        cameraVideoProtocolStreamingRadioButton = (RadioButton)findViewById(R.id.cameraVideoProtocolStreamingRadioButton);
        cameraFrameDelayEditText = (EditText)findViewById(R.id.cameraFrameDelayEditText);
		cameraSSLCheckBox = (CheckBox)findViewById(R.id.cameraSSLCheckBox);
		cameraOverlaySpinner = (Spinner)findViewById(R.id.cameraOverlaySpinner);
        cancelButton = (Button)findViewById(R.id.cameraCancelButton);
        saveButton = (Button)findViewById(R.id.cameraSaveButton);
        
		// look up the camera unit passed by the intent, if any
		int primaryKey = getIntent().getIntExtra(CAMERA_PRIMARYKEY_EXTRA, -1);
		// A missing extra yields -1. A null result means a new unit is built below.
		cameraUnitDB = MainActivity.databaseHandler.getCameraUnitByPrimaryKey(primaryKey);
		
		if(cameraUnitDB != null)
		{
			// fill the controls with current data of the camerunit
			cameraNameEditText.setText(cameraUnitDB.getName());
			cameraIPEditText.setText(cameraUnitDB.getIP());
			cameraPortEditText.setText(String.valueOf(cameraUnitDB.getPort()));
			cameraPathEditText.setText(cameraUnitDB.getPath());
			cameraUsernameEditText.setText(cameraUnitDB.getUsername());
			cameraPasswordEditText.setText(cameraUnitDB.getPassword());
			cameraFrameDelayEditText.setText(String.valueOf(cameraUnitDB.getFrameDelay()));
		
			// check radio buttons
			int transportProtocol = cameraUnitDB.getTransportProtocol();
			// Transport codes: 0 is HTTP, 1 is RTSP, the same values saveCameraUnitToDB writes.
			// Any other value leaves both buttons unchecked.
			if(transportProtocol == 0)
			{
				cameraTransportProtocolHTTPRadioButton.setChecked(true);
			}
			else if(transportProtocol == 1)
			{
				cameraTransportProtocolRTSPRadioButton.setChecked(true);
			}
		
			int videoProtocol = cameraUnitDB.getVideoProtocol();
			// Video codes: 0 is single image, 1 is streaming. The frame delay is editable only for
			// single image.
			if(videoProtocol == 0)
			{
				cameraVideoProtocolSingleImageRadioButton.setChecked(true);
				cameraFrameDelayEditText.setEnabled(true);
			}
			else if(videoProtocol == 1)
			{
				cameraVideoProtocolStreamingRadioButton.setChecked(true);
				cameraFrameDelayEditText.setEnabled(false);
			}
			
			// check checkbox
			cameraSSLCheckBox.setChecked(cameraUnitDB.isSSL());
			
			// set spinner to the current value
			cameraOverlaySpinner.setSelection(cameraUnitDB.getOverlay());
		}
		else
		{
			// no camera unit found => create a new one
			cameraUnitDB = new CameraUnitDB();
		}
        
		// Registered after the initial check state is set, so the frame delay's enabled state
		// above is set by hand instead.
		cameraVideoProtocolRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(checkedId == R.id.cameraVideoProtocolSingleImageRadioButton)
				{
					// single image => give frame delay the possibility to get changed
					cameraFrameDelayEditText.setEnabled(true);
				}
				else
				{
					// streaming => no frame delay is necessary...
					cameraFrameDelayEditText.setEnabled(false);
				}
			}
		});
		
        backButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View view)
			{
				// have to show the back dialog because changes may have get lost...
				createAndShowDialog(DIALOG_BACK);
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View view)
			{
				// cancel will basically act like back
				createAndShowDialog(DIALOG_BACK);
			}
		});
        
        saveButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View view)
			{
				// initialize the info text with null
				// => in case of no error message this will tell us that everything was ok and we
				// can update the camera unit and return to the layout view
				String infoText = null;
				
				// check if ip is entered
				if(cameraIPEditText.getText().toString() == null || cameraIPEditText.getText().toString().length() == 0)
				{
					infoText = getResources().getString(R.string.cameraConfigurationNoIPError);
				}
				// check if port is entered, as digits that fit an int
				else if(!cameraPortEditText.getText().toString().matches("\\d{1,9}"))
				{
					infoText = getResources().getString(R.string.cameraConfigurationNoPortError);
				}
				// if using single image => check if we have got a frame delay that fits an int
				else if(cameraVideoProtocolSingleImageRadioButton.isChecked() &&
						!cameraFrameDelayEditText.getText().toString().matches("\\d{1,9}"))
				{
					infoText = getResources().getString(R.string.cameraConfigurationNoFrameDelayError);	
				}
				
				// A null infoText means every check passed. Only the first failing check is
				// reported.
				if(infoText != null)
				{
					// error
					Toast.makeText(CameraConfigurationActivity.this, infoText, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// ok
					saveCameraUnitToDB();
					// The activity closes only after a successful save. On error it stays open
					// with the entered data.
					finish();
				}
			}
		});
        
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		
		switch(keyCode)
		{
			// Both keys open the discard dialog instead of leaving. Returning true consumes the
			// key.
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
			{
				// show back dialog
			    createAndShowDialog(DIALOG_BACK);
			    break;
			}
			default:
			{
				result = super.onKeyDown(keyCode, event);
				break;
			}
		}
		
		return result;
	}

	/**
	 * Updates are done as delete-then-insert under the same primary key. An existing unit keeps
	 * its position, so its place in the order survives.
	 */
	private void saveCameraUnitToDB()
	{
		// apply changes
		cameraUnitDB.setName(cameraNameEditText.getText().toString());
		cameraUnitDB.setIP(cameraIPEditText.getText().toString());
		cameraUnitDB.setPort(Integer.parseInt(cameraPortEditText.getText().toString()));
		cameraUnitDB.setPath(cameraPathEditText.getText().toString());
		cameraUnitDB.setUsername(cameraUsernameEditText.getText().toString());
		cameraUnitDB.setPassword(cameraPasswordEditText.getText().toString());

		if(cameraVideoProtocolSingleImageRadioButton.isChecked())
		{
			cameraUnitDB.setFrameDelay(Integer.parseInt(cameraFrameDelayEditText.getText().toString()));
		}
		else
		{
			// Streaming stores a frame delay of 0, whatever the field holds.
			cameraUnitDB.setFrameDelay(0);
		}
		
		// If neither button is checked, the stored protocol stays as it was.
		if(cameraTransportProtocolHTTPRadioButton.isChecked())
		{
			cameraUnitDB.setTransportProtocol(0);
		}
		else if(cameraTransportProtocolRTSPRadioButton.isChecked())
		{
			cameraUnitDB.setTransportProtocol(1);
		}

		if(cameraVideoProtocolSingleImageRadioButton.isChecked())
		{
			cameraUnitDB.setVideoProtocol(0);
		}
		else if(cameraVideoProtocolStreamingRadioButton.isChecked())
		{
			cameraUnitDB.setVideoProtocol(1);
		}
		
		cameraUnitDB.setSSL(cameraSSLCheckBox.isChecked());
		// The overlay is stored as the spinner index, so the order of spinner entries defines its
		// meaning.
		cameraUnitDB.setOverlay(cameraOverlaySpinner.getSelectedItemPosition());
		
		// apply changes to database
		
		// delete the old entry of this camera
		MainActivity.databaseHandler.deleteCameraUnit(cameraUnitDB.getPrimaryKey());
		
		// check if we don't got a position assigned
		if(cameraUnitDB.getPosition() == -1)
		{
			// we don't got a position for this camera so it is a new one
			// bring it to the next free position
			int newPosition = MainActivity.databaseHandler.getHighestPosition() + 1;
			// Position -1 marks a unit never placed; it goes one past the highest, e.g. highest 4
			// gives 5.
			cameraUnitDB.setPosition(newPosition);
		}
		
		// now write new entry into database
		MainActivity.databaseHandler.addCameraUnit(cameraUnitDB);
	}
	
	// dialog functions used by ALL dialogs
	private void createAndShowDialog(int dialogId)
	{	
        Dialog dialog = createDialog(dialogId);
        if(dialog != null)
        {
        	dialog.show();
        }
	}
	
	/**
	 * Only DIALOG_BACK builds a dialog. Other ids return null, which createAndShowDialog skips.
	 */
	private Dialog createDialog(int dialogId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
        
        switch(dialogId)
        {
        	// back dialog
        	case DIALOG_BACK:
        	{
        		builder.setTitle(R.string.warning);
        		builder.setMessage(R.string.cameraConfigurationBackDialogMessage);
        		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {		
     				@Override
     				public void onClick(DialogInterface dialog, int which) {
     					dialog.dismiss();
     				}
     			});
        		// OK discards the edits and closes the activity. The neutral button only closes
        		// the dialog.
        		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
     				@Override
     				public void onClick(DialogInterface dialog, int which) {
     					finish();
     					dialog.dismiss();
     				}
     			});
        		dialog = builder.create();
        		break;
        	}
        }
        
        return dialog;
	}
}
