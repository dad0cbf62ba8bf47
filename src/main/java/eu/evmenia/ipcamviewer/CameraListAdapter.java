/*
 * Feeds the camera list with one row per camera, taking the rows from MainActivity.databaseHandler
 * as an array snapshot. Each row's buttons change the database directly. Move up or down swaps the
 * stored positions of two neighbours, delete asks for confirmation first, and settings opens the
 * configuration screen for that camera's primary key. After any change, updateAndNotify reloads
 * the whole array and redraws the list, so the row order follows the database.
 */
package eu.evmenia.ipcamviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.evmenia.ipcamviewer.db.CameraUnitDB;

public class CameraListAdapter extends BaseAdapter {
	
	private Context context = null;
	/**
	 * Snapshot of the database rows in list order. updateAndNotify replaces it as a whole rather
	 * than editing it in place.
	 */
	private CameraUnitDB[] cameraUnits = null;
	/**
	 * Row whose delete button was pressed last. It is set just before the confirm dialog opens and
	 * read when OK is tapped, because the dialog listener has no row of its own.
	 */
	private int position = -1;
	
	public final static int DIALOG_CONFIRM_DELETE = 0;
	
	public CameraListAdapter(Context context) {
		this.context = context;
		this.cameraUnits = MainActivity.databaseHandler.getAllCameraUnits();
	}
	
	@Override
	public int getCount() {
		return cameraUnits != null ? cameraUnits.length : 0;
	}

	@Override
	public CameraUnitDB getItem(int position) {
		// Returns null for a position at or past the end of the snapshot, or when nothing was
		// loaded.
		if (cameraUnits != null && position < cameraUnits.length) {
			return cameraUnits[position];
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		CameraUnitDB cameraUnit = getItem(position);
		// The database primary key doubles as the item id, and -1 marks a position with no camera.
		return cameraUnit != null ? cameraUnit.getPrimaryKey() : -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so the visibility
		// changes below always start from the layout defaults.
		View listItemView = inflater.inflate(R.layout.cameralist_item, parent, false);
		
		TextView nameTextView = (TextView) listItemView.findViewById(R.id.cameralistNameTextView);

		ImageButton deleteButton = (ImageButton) listItemView.findViewById(R.id.cameralistDeleteButton);
		ImageButton settingsButton = (ImageButton) listItemView.findViewById(R.id.cameralistSettingsButton);
		ImageButton positionUpButton = (ImageButton) listItemView.findViewById(R.id.cameralistPositionUpButton);
		ImageButton positionDownButton = (ImageButton) listItemView.findViewById(R.id.cameralistPositionDownButton);
		
		// Nastavenie nazvu kamery pre dany riadok v zozname
		nameTextView.setText(cameraUnits[position].getName());
		
		// Hiding the up arrow on the first row and the down arrow on the last keeps the swap
		// handlers from reading index -1 or past the end. A list with one camera hides both
		// arrows.
		if (position == 0) {
			positionUpButton.setVisibility(ImageButton.INVISIBLE);
		}

		if (position == cameraUnits.length - 1) {
			positionDownButton.setVisibility(ImageButton.INVISIBLE);
		}
		
		// Rows alternate in colour: rows 0, 2 and 4 use camera_item_1, and rows 1, 3 and 5 use
		// camera_item_2.
		if (position % 2 == 0) {
			listItemView.setBackgroundColor(ContextCompat.getColor(context, R.color.camera_item_1));
		}
		else {
			listItemView.setBackgroundColor(ContextCompat.getColor(context, R.color.camera_item_2));
		}
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraListAdapter.this.position = position;
				createAndShowDialog(DIALOG_CONFIRM_DELETE);
			}
		});
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CameraConfigurationActivity.class);
				intent.putExtra("camera_primarykey", cameraUnits[position].getPrimaryKey());
				context.startActivity(intent);
			}
		});
		
		positionDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps this row with the one below, for example row 1 with row 2, then reloads,
				// so row 1 now shows the camera that was in row 2.
				CameraUnitDB currentItem = cameraUnits[position];
				CameraUnitDB nextItem = cameraUnits[position + 1];
				
				MainActivity.databaseHandler.swapPosition(currentItem.getPrimaryKey(), nextItem.getPrimaryKey());
				updateAndNotify();
			}
		});
		
		positionUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraUnitDB currentItem = cameraUnits[position];
				CameraUnitDB previousItem = cameraUnits[position - 1];
				
				MainActivity.databaseHandler.swapPosition(currentItem.getPrimaryKey(), previousItem.getPrimaryKey());
				updateAndNotify();
			}
		});
		
		return listItemView;
	}

	private void createAndShowDialog(int id) {
		Dialog dlg = createDialog(id);
		if (dlg != null) {
			dlg.show();
		}
	}

	/**
	 * Only DIALOG_CONFIRM_DELETE builds a dialog. Any other id yields null, and
	 * createAndShowDialog then shows nothing.
	 */
	private Dialog createDialog(int id) {
		Dialog dialog = null;
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		
		switch (id) {
			case DIALOG_CONFIRM_DELETE: {
				dialogBuilder.setTitle(R.string.warning);
				dialogBuilder.setMessage(R.string.cameralistDeleteDialogMessage);
				dialogBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the row stored in the position field when delete was pressed,
						// removes that camera by primary key, then reloads the list.
						CameraUnitDB currentItem = cameraUnits[position];
						MainActivity.databaseHandler.deleteCameraUnitAndShiftTrailing(currentItem.getPrimaryKey());
						updateAndNotify();
						dialog.dismiss();
					}
				});
				
				dialog = dialogBuilder.create();
				
				break;
			}
			default:
				break;
		}

		return dialog;
	}
	
	private void updateAndNotify() {
		cameraUnits = MainActivity.databaseHandler.getAllCameraUnits();
		notifyDataSetChanged();
	}
}
