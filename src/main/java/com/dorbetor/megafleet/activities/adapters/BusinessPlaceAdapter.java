/*
 * Binds a list of Business objects to rows, each showing a name and an address. A row is inflated
 * and its two text views are looked up only when the list has no old row to reuse. The holder
 * holding them is stored as the row's tag, so a reused row only has its text refilled.
 */
package com.dorbetor.megafleet.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.Business;

import java.util.List;

public class BusinessPlaceAdapter extends ArrayAdapter<Business> {

    private LayoutInflater inflater_;

    public BusinessPlaceAdapter(Context context, List<Business> objects) {
        super(context, R.layout.item_business_place, objects);
        inflater_ = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent the row is not attached here; the list view attaches the returned
            // view itself.
            convertView = inflater_.inflate(R.layout.item_business_place, null, Boolean.FALSE);
            holder.name = (TextView) convertView.findViewById(R.id.titleView);
            holder.address = (TextView) convertView.findViewById(R.id.addressView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem reads from the list given to the constructor, so position must be within that
        // list's size.
        Business place = getItem(position);

        holder.name.setText(place.getName());
        holder.address.setText(place.getAddress());
        return convertView;
    }

    private class ViewHolder {
        TextView name;
        TextView address;
    }
}
