/*
 * Supplies a list or spinner with one icon for each entry of a string array of drawable names,
 * resolving each name to a resource id when the row is shown.
 */
package eu.evmenia.ipcamviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter for the layout spinner, where each entry of R.array.cameraLayoutIcons is a drawable
 * resource name.
 */
public class CameraLayoutAdapter extends BaseAdapter {

	private Context context = null;
	private String[] iconEntries = null;
	
	public CameraLayoutAdapter(Context c) {
		context = c;
		iconEntries = context.getResources().getStringArray(R.array.cameraLayoutIcons);
	}
	
	@Override
	public int getCount() {
		return iconEntries.length;
	}

	@Override
	public Object getItem(int position) {
		// not used
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, since getItem returns nothing.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused.
        itemView = li.inflate(R.layout.cameralayout_item, parent, false);
        
        ImageView iconImageView = (ImageView)itemView.findViewById(R.id.cameraLayoutImageView);
        // getIdentifier turns the name into a drawable id in this package, and an unknown name
        // gives 0.
        iconImageView.setImageResource(context.getResources().getIdentifier(iconEntries[position], "drawable", context.getPackageName()));
		
        return itemView;
	}
	
}
