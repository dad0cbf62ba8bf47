/*
 * Backs a selectable list of element functions, each row a String array of name, element ID and
 * function name. The constructor sorts the caller's list in place and shows it unfiltered; getView
 * preselects the row matching the current element and function the first time it is met, a click
 * moves the single selection, and filter swaps in a subset and clears the selection.
 * getSelectedElementFunction returns the chosen row from whichever list is currently shown.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ElementFunctionListAdapter extends BaseAdapter {

    private Context context = null;

    private LayoutInflater layoutInflater = null;

    private int currentElementID = 0;
    private String currentElementFunction = null;

    /**
     * Position in the currently shown list, not in the full list; -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    private ArrayList<String[]> elementFunctions = null;
    private ArrayList<String[]> elementFunctionsFiltered = null;

    public ElementFunctionListAdapter(Context context, ArrayList<String[]> elementFunctions, int currentElementID, String currentElementFunction) {
        this.context = context;

        this.elementFunctions = elementFunctions;

        this.currentElementID = currentElementID;
        this.currentElementFunction = currentElementFunction;

        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Sort ascending by name, then by function, then by element ID.
        Collections.sort(this.elementFunctions, new Comparator<String[]>() {

            // Rows or names that are null compare as equal to everything. Element IDs are compared
            // as text, so "10" sorts before "9".
            @Override
            public int compare(String[] left, String[] right) {
                if(left != null && left[0] != null && right != null && right[0] != null) {
                    int nameToCompareResult = left[0].compareToIgnoreCase(right[0]);

                    if (nameToCompareResult == 0) {
                        int functionToCompareResult = left[2].compareToIgnoreCase(right[2]);

                        if (functionToCompareResult == 0) {
                            return left[1].compareToIgnoreCase(right[1]);
                        }
                        else {
                            return functionToCompareResult;
                        }
                    }
                    else {
                        return nameToCompareResult;
                    }
                }

                return 0;
            }

        });

        // Both fields point at the same sorted list until filter is called with non-empty text.
        this.elementFunctionsFiltered = this.elementFunctions;
    }

    @Override
    public int getCount() {
        return elementFunctionsFiltered.size();
    }

    @Override
    public Object getItem(int position) {
        return elementFunctionsFiltered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable across filtering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.elementfunction_list_item, parent, false);
        }

        String[] elementFunction = elementFunctionsFiltered.get(position);

        TextView elementFunctionTextView = (TextView) convertView.findViewById(R.id.elementFunctionTextView);
        elementFunctionTextView.setText(generateNameToDisplay(elementFunction));

        // Do this just on first display.
        if(selectedIndex == -1) {
            // The match needs both the function name and the element ID, parsed from the row's
            // text; once a row matches, the check stops for later rows, and only rows actually
            // drawn can match.
            if(currentElementFunction != null && currentElementFunction.contentEquals(elementFunction[2]) && currentElementID == Integer.parseInt(elementFunction[1])) {
                selectedIndex = position;
            }
        }

        ImageView elementFunctionSelectionImageView = (ImageView) convertView.findViewById(R.id.elementFunctionSelectionImageView);

        if(position == selectedIndex) {
            elementFunctionSelectionImageView.setImageResource(R.drawable.selected);
        }
        else {
            elementFunctionSelectionImageView.setImageResource(R.drawable.unselected);
        }

        // A click selects this row and redraws the list so the previous selection's image flips
        // back to unselected.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedIndex = position;

                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private String generateNameToDisplay(String[] elementFunction) {
        return elementFunction[0] + " - " + elementFunction[2] + " - " + elementFunction[1];
    }

    /**
     * Returns null while nothing is selected, including right after filter.
     */
    public String[] getSelectedElementFunction() {
        if(selectedIndex != -1) {
            return elementFunctionsFiltered.get(selectedIndex);
        }

        return null;
    }

    public void filter(String filterText) {
        this.elementFunctionsFiltered = new ArrayList<>();
        // The selection is cleared because positions change with the filter; the preselect check
        // in getView then runs again.
        selectedIndex = -1;

        if(filterText != null && filterText.length() != 0) {
            filterText = filterText.toUpperCase();

            for (int i = 0; i < this.elementFunctions.size(); i++) {
                // The match is a case-insensitive substring test on the displayed text, so "lamp"
                // matches "Kitchen - LAMP - 12".
                if (generateNameToDisplay(this.elementFunctions.get(i)).toUpperCase().contains(filterText)) {
                    this.elementFunctionsFiltered.add(this.elementFunctions.get(i));
                }
            }
        }
        else {
            this.elementFunctionsFiltered = this.elementFunctions;
        }

        notifyDataSetChanged();
    }

}
