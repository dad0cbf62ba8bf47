/*
 * Supplies the navigation drawer rows, each an icon and a label taken at the same index from two
 * string-array resources. Icons are stored as drawable names and are turned into resource ids when
 * each row is built.
 */
package eu.evmenia.ipcamviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerMenuAdapter extends BaseAdapter {

	private Context context = null;
	private String[] iconEntries = null;
	private String[] textEntries = null;
	
	public DrawerMenuAdapter(Context context) {
		super();
		this.context = context;
		
		iconEntries = this.context.getResources().getStringArray(R.array.drawerMenuIcons);
		textEntries = this.context.getResources().getStringArray(R.array.drawerMenuStrings);
	}
	@Override
	public int getCount() {
		// The label array sets the row count. The icon array must hold at least as many entries,
		// because getView reads both arrays at the same position.
		return textEntries.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View menuItemView = inflater.inflate(R.layout.drawer_menu_item, parent, false);
		
		ImageView icon = menuItemView.findViewById(R.id.menuIcon);
		TextView text = menuItemView.findViewById(R.id.menuText);
		
		// Looks up, in this app's package, the drawable whose name is stored at this position.
		icon.setImageResource(context.getResources().getIdentifier(iconEntries[position], "drawable", context.getPackageName()));
		text.setText(textEntries[position]);
		
		return menuItemView;
	}
}
