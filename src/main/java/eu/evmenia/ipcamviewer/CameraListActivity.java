/*
 * Shows the saved cameras in a list. A back button closes the screen, and an add button opens
 * CameraConfigurationActivity without a camera key. The list adapter is rebuilt on every resume,
 * so cameras added, edited or removed on other screens appear when the user comes back.
 */
package eu.evmenia.ipcamviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

public class CameraListActivity extends Activity {
	
	private ListView cameralistListView = null;
	
	private ImageButton backButton = null;
	private ImageButton addCameraButton = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameralist);
                
        cameralistListView = (ListView) findViewById(R.id.cameralistListView);
        
        backButton = (ImageButton) findViewById(R.id.cameralistBackButton);
        addCameraButton = (ImageButton) findViewById(R.id.cameralistAddButton);

        backButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		finish();
        	}
        });
        
        addCameraButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		Intent intent = new Intent(CameraListActivity.this, CameraConfigurationActivity.class);
    			startActivity(intent);        		
        	}
        });
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// An adapter is set only when the shared database holds at least one camera. Each resume
		// builds a new adapter, so the rows are read again from the database.
		if (MainActivity.databaseHandler.getCameraUnitCount() != 0) {
			CameraListAdapter cameraListAdapter = new CameraListAdapter(this);
	        cameralistListView.setAdapter(cameraListAdapter);
		}
	}
}
