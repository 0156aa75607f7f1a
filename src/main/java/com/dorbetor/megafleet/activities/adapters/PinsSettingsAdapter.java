package com.dorbetor.megafleet.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.dorbetor.megafleet.R;

/**
 * Lists the range names, row i standing for rangeValues[i], and checks the row whose value is
 * the current one.
 */
public class PinsSettingsAdapter extends ArrayAdapter<String> {
    private String[] rangeValues_;
    private String currentValue_;

    /**
     * rangeValues must be at least as long as rangeNames, or getView throws for the extra rows.
     */
    public PinsSettingsAdapter(Context context, String[] rangeNames, String[] rangeValues, String currentValue) {
        super(context, R.layout.item_range, rangeNames);
        rangeValues_ = rangeValues;
        currentValue_ = currentValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Set both ways because rows are recycled. A null currentValue leaves every row unchecked.
        row.setChecked(rangeValues_[position].equals(currentValue_));
        return row;
    }
}
