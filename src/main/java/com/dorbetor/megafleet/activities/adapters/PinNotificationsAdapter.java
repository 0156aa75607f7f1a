/*
 * Fills rows of a notification list with event pins, showing the address, the road info and the
 * pin type's icon. A third line depends on the sort type fixed at construction: distance when
 * sorting by distance, update time when sorting by last update. Rows are recycled through a holder
 * kept as the view's tag. Scales pins get a state icon and border colour from their first option
 * and their age. Other types keep their type icon with a white border.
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

public class PinNotificationsAdapter extends ArrayAdapter<EventPin> {

    private static final int MILLIS_IN_MINUTE = 60 * 1000;
    private final Context context_;
    private final LayoutInflater inflater_;
    /**
     * Fixed for this adapter's lifetime; it must not be null, because the switch in getView reads
     * it.
     */
    private final SortType sortType_;


    public PinNotificationsAdapter(Context context, List<EventPin> notificatios, SortType sortType) {
        super(context, R.layout.item_favorite_scale, notificatios);

        context_ = context;
        inflater_ = LayoutInflater.from(context);
        sortType_ = sortType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent the row is not attached here; the list view attaches the returned
            // view itself.
            convertView = inflater_.inflate(R.layout.item_pin_notification, null, false);
            holder.address = (TextView) convertView.findViewById(R.id.city_name);
            holder.roadName = (TextView) convertView.findViewById(R.id.road_name);
            holder.lastUpdate = (TextView) convertView.findViewById(R.id.last_updated);
            holder.imageBorder = (RoundedImageView) convertView.findViewById(R.id.image_border);
            holder.image = (ImageView) convertView.findViewById(R.id.image_picture);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // fill ViewHolder with data
        EventPin pin = getItem(position);

        holder.address.setText(pin.getAddress());
        holder.roadName.setText(pin.getRoadInfo());
        // Set for every pin; scales pins replace it below with their state icon.
        holder.image.setImageResource(pin.getType().getIconId());

        // set last update date or distance according to sort type
        String lastUpdateString = "";
        // lastUpdateString starts empty, so a sort type without a case leaves the line blank.
        switch (sortType_) {
            case BY_DISTANCE:
                float distance = pin.getDistance();
                // The distance truncated to an int picks the plural form, while the float itself
                // fills the format. For example, 2.7 selects the form for 2 and prints 2.7.
                lastUpdateString = context_.getResources()
                        .getQuantityString(R.plurals.notification_event_distance, (int) distance, distance);
                break;
            case BY_LAST_UPDATE:
                long lastUpdateAbsoluteTime = pin.getUpdateDateTime();
                // Passes the short absolute time format string to TimeConverter to format the
                // update time.
                lastUpdateString = TimeConverter
                        .convertLastUpdateDate(context_,
                                               lastUpdateAbsoluteTime,
                                               context_.getString(R.string.short_absolute_time_format));
                break;
        }
        holder.lastUpdate.setText(lastUpdateString);

        // set image & border colors according to event type
        if (pin.getType() == EventPin.PinType.SCALES) {
            // A scale pin with no options has no known state.
            EventPin.PinOptionType pinOption = pin.getOptions().isEmpty() ? null : pin.getOptions().get(0);
            // Older than 30 minutes, or no state, shows grey, matching the favourites list.
            if (pin.getMinutesSinceUpdate() > 30 || pinOption == null) {
                holder.image.setImageResource(R.drawable.pin_icon_scales);
                holder.imageBorder.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_grey));
            } else if (pinOption == EventPin.PinOptionType.CLOSE) {
                holder.image.setImageResource(R.drawable.pin_icon_scales_red);
                holder.imageBorder.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_red));
            } else {
                holder.image.setImageResource(R.drawable.pin_icon_scales_green);
                holder.imageBorder.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_green));
            }
        } else {
            // Non-scales pins keep the type icon set above and only reset the border, so a
            // recycled row drops any scales colour.
            holder.imageBorder.setBorderColor(context_.getResources().getColor(android.R.color.white));
        }

        return convertView;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    private class ViewHolder {
        protected TextView address;
        protected TextView roadName;
        protected TextView lastUpdate;
        protected ImageView image;
        protected RoundedImageView imageBorder;
    }

    /**
     * Each sort order carries a numeric id, and getTypeById maps an id back to its order.
     */
    public enum SortType {
        BY_LAST_UPDATE(0), BY_DISTANCE(1);

        private int id_;

        SortType(int id) {
            id_ = id;
        }

        public int getId() {
            return id_;
        }

        /**
         * Searches both values in order. An unknown id such as 5 returns null, which getView's
         * switch cannot take.
         */
        public static SortType getTypeById(int id) {
            for (SortType sortType : values()) {
                if (sortType.getId() == id) {
                    return sortType;
                }
            }

            return null;
        }
    }
}
