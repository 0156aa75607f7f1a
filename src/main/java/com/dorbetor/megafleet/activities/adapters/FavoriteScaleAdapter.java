/*
 * Fills rows of a favourites list with event pins. Each row shows the pin's address, its road
 * info, a "last updated" line, and a scales icon with a matching border colour. Rows are recycled
 * through a holder kept as the view's tag, so each bind first resets the icon and border to grey.
 * The pin's first non-null option then picks the colour: grey if the pin was updated more than 30
 * minutes ago, green for OPEN, and red for any other option.
 */
package com.dorbetor.megafleet.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.TimeConverter;
import com.dorbetor.megafleet.android.view.RoundedImageView;
import com.dorbetor.megafleet.java.models.EventPin;

import java.util.List;

public class FavoriteScaleAdapter extends ArrayAdapter<EventPin> {

    private long MILLISECONDS_IN_MINUTE = 1000 * 60;

    private LayoutInflater inflater_;
    private Context context_;

    public FavoriteScaleAdapter(Context context, List<EventPin> favoriteScalesList) {
        super(context, R.layout.item_favorite_scale, favoriteScalesList);

        context_ = context;
        inflater_ = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent the row is not attached here; the list view attaches the returned
            // view itself.
            convertView = inflater_.inflate(R.layout.item_favorite_scale, null, Boolean.FALSE);
            holder.favorite_scale_image_picture = (ImageView) convertView.findViewById(R.id.favorite_scale_image_picture);
            holder.cityNameTextView_ = (TextView) convertView.findViewById(R.id.favorite_scale_city_name);
            holder.roadNameTextView_ = (TextView) convertView.findViewById(R.id.favorite_scale_road_name);
            holder.lastUpdateTextView_ = (TextView) convertView.findViewById(R.id.favorite_scale_last_updated);
            holder.imageBorderRoundedImageView_ = (RoundedImageView) convertView.findViewById(R.id.favorite_scale_image_background);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        EventPin pin = getItem(position);

        // The update time is formatted by TimeConverter and placed after the localised label with
        // one space between them.
        long lastUpdateMilliseconds = pin.getUpdateDateTime();
        String lastUpdate = context_.getString(R.string.favorite_scale_last_updated) + " " +
                TimeConverter.convertLastUpdateDate(context_, lastUpdateMilliseconds);
        holder.lastUpdateTextView_.setText(lastUpdate);
        // Grey unless an option below tells the state, so a recycled row never keeps another's.
        holder.favorite_scale_image_picture.setImageResource(R.drawable.pin_icon_scales);
        holder.imageBorderRoundedImageView_.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_grey));
        // Only the first non-null option counts: the first pass not skipped ends with break. With
        // an empty list, or only null entries, the grey reset above stays.
        for (EventPin.PinOptionType optionType : pin.getOptions()) {

            if (optionType == null) { continue; }

            // Age is checked before the option, so an OPEN pin updated 31 minutes ago shows grey,
            // while one updated exactly 30 minutes ago shows green.
            if (pin.getMinutesSinceUpdate() > 30) {
                holder.favorite_scale_image_picture.setImageResource(R.drawable.pin_icon_scales);
                holder.imageBorderRoundedImageView_.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_grey));
            } else if (optionType.equals(EventPin.PinOptionType.OPEN)) {
                holder.favorite_scale_image_picture.setImageResource(R.drawable.pin_icon_scales_green);
                holder.imageBorderRoundedImageView_.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_green));
            } else {    //EventPin.PinOptionType.CLOSE
                holder.favorite_scale_image_picture.setImageResource(R.drawable.pin_icon_scales_red);
                holder.imageBorderRoundedImageView_.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_red));
            }
            break;
        }
        holder.cityNameTextView_.setText(pin.getAddress());
        holder.roadNameTextView_.setText(pin.getRoadInfo());

        return convertView;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated and reused on every later
     * bind.
     */
    private class ViewHolder {
        protected TextView cityNameTextView_;
        protected TextView roadNameTextView_;
        protected TextView lastUpdateTextView_;
        protected ImageView favorite_scale_image_picture;
        protected RoundedImageView imageBorderRoundedImageView_;
    }

}
