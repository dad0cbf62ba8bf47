/*
 * Shows a list of Pairing records, one row each with the IP, an optional host and the name, plus
 * an image marking the single selected row. The selected index starts as none. It is filled in
 * while rows are drawn, using the pairing whose installation ID matches currentPairing. A tap on a
 * row moves the selection and redraws the list. getSelectedPairing reads the same index back, or
 * gives null while nothing is selected.
 */
package eu.evmenia.ipcamviewer.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.evmenia.ipcamviewer.R;
import eu.evmenia.visionlibrary.mqttlibrary.Pairing;

import java.util.ArrayList;

public class KIQDeviceListAdapter extends BaseAdapter
{
    private Context context = null;
    private ArrayList<Pairing> pairings = null;
    private LayoutInflater layoutInflater = null;
    private Pairing currentPairing = null;
    /**
     * -1 means no row is selected; getView and the click listener are the only writers.
     */
    private int selectedIndex = -1;

    public KIQDeviceListAdapter(Context context, ArrayList<Pairing> pairings, Pairing currentPairing) {
        this.context = context;
        this.pairings = pairings;
        this.currentPairing = currentPairing;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return pairings.size();
    }

    @Override
    public Object getItem(int position) {
        return pairings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The list recycles row views, so the layout is inflated only when no old row is handed
        // back.
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.kiqdevice_list_item, parent, false);

        Pairing pairing = pairings.get(position);

        TextView kiqDeviceNameTextView = (TextView)convertView.findViewById(R.id.kiqDeviceNameTextView);
        // With host "cam" the row reads "IP (cam) name"; a null or empty host drops the
        // parentheses and shows "IP name".
        if (pairing.getHost() != null && pairing.getHost().length() != 0)
            kiqDeviceNameTextView.setText(pairing.getIP() + " (" + pairing.getHost() + ") " + pairing.getName());
        else
            kiqDeviceNameTextView.setText(pairing.getIP() + " " + pairing.getName());

        // The match is only looked for while nothing is selected, so a tapped row is never
        // overridden by currentPairing. Only rows that are actually drawn get checked.
        if (selectedIndex == -1 && currentPairing != null) {
            if (currentPairing.getInstallationID() != null && currentPairing.getInstallationID().equals(pairing.getInstallationID()))
                selectedIndex = position;
        }

        ImageView imageView = (ImageView)convertView.findViewById(R.id.kiqDeviceSelectionImageView);
        if (position == selectedIndex)
            imageView.setImageResource(R.drawable.selected);
        else
            imageView.setImageResource(R.drawable.unselected);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged redraws the visible rows, so the previous row switches to
                // the unselected image.
                selectedIndex = position;
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public Pairing getSelectedPairing() {
        if (selectedIndex != -1) {
            return pairings.get(selectedIndex);
        } else
            return null;
    }
}
