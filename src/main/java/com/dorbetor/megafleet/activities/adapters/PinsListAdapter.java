/*
 * Binds each EventPin to a list row showing address, road info, a type icon, distance from the
 * user and last update time. Rows are recycled through a ViewHolder stored as the view's tag, so
 * each bind resets every field it uses instead of relying on the row's previous state. Scale pins
 * get extra styling: their icon and border colour reflect a recent open or closed status, and fall
 * back to grey when that status is stale or absent.
 */
package com.dorbetor.megafleet.activities.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbetor.megafleet.DistanceLocationsUtils;
import com.dorbetor.megafleet.LocationReportingManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.TimeConverter;
import com.dorbetor.megafleet.android.view.RoundedImageView;
import com.dorbetor.megafleet.java.models.EventPin;

import java.util.List;

public class PinsListAdapter extends ArrayAdapter<EventPin> {
	/**
	 * Caches the row's child views once at inflation, so later binds skip findViewById.
	 */
	private class ViewHolder {
		protected TextView address;
		protected ImageView image;
		protected TextView distance;
		protected TextView last_update;
		protected TextView roadName;
		protected RoundedImageView imageBorder;
	}
	private static final int MILLIS_IN_MINUTE = 60 * 1000;
	/** Scale open/close status older than this many minutes is not shown */
	private static final int MIN_DURATION_TO_DISPLAY = 30;
	
	private final LayoutInflater inflater_;
	private final Context context_;

	public PinsListAdapter(Context context, List<EventPin> pins) {
		super(context, R.layout.item_favorite_scale, pins);
		context_ = context;
		inflater_ = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater_.inflate(R.layout.item_pin, null, false);

			holder.address = (TextView) view.findViewById(R.id.city_name);
			holder.roadName = (TextView) view.findViewById(R.id.road_name);
			holder.distance = (TextView) view.findViewById(R.id.etv_distance);
			holder.imageBorder = (RoundedImageView) view.findViewById(R.id.image_border);
			holder.image = (ImageView) view.findViewById(R.id.image_picture);
			holder.last_update = (TextView) view.findViewById(R.id.last_updated);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final EventPin pin = getItem(position);

		holder.address.setText(pin.getAddress());
		holder.roadName.setText(pin.getRoadInfo());

		holder.image.setImageResource(pin.getType().getIconId());

		// Distance is recomputed on every bind from the current location, and the distance field
		// is hidden when no location is known.
		final Location userLocation = LocationReportingManager.getInstance(
				context_).getCurrentLocation();
		String distanceInfo = null;
		if (userLocation != null) {
			double distanceInFeets = DistanceLocationsUtils.distanceInFeets(
					pin.getLocation(), userLocation);

			// Beyond a mile the distance is shown as whole miles rounded to the nearest; otherwise
			// it is shown as truncated feet, e.g. 512.9 feet shows 512. The count is passed both
			// to pick the plural form and as the format argument.
			if (DistanceLocationsUtils.isMoreThanMile(distanceInFeets)) {
				int miles = (int) Math.round(DistanceLocationsUtils
						.feetsToMiles(distanceInFeets));

				distanceInfo = context_
						.getResources()
						.getQuantityString(R.plurals.relative_distance_miles,
								miles, miles);
			} else {
				int feets = (int) distanceInFeets;

				distanceInfo = context_
						.getResources()
						.getQuantityString(R.plurals.relative_distance_feet,
								feets, feets);
			}
			holder.distance.setText(distanceInfo);
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			// GONE is needed here because a recycled row may still show a previous pin's distance.
			holder.distance.setVisibility(View.GONE);
		}

		long lastUpdateAbsoluteTime = pin.getUpdateDateTime();
		String lastUpdateTime = TimeConverter.convertLastUpdateDate(context_, lastUpdateAbsoluteTime, context_.getString(R.string.short_absolute_time_format));
		holder.last_update.setText(lastUpdateTime);

		// Scale pins start grey, and the type icon set above is replaced by the scales icon.
		if(pin.getType() == EventPin.PinType.SCALES){
			holder.image.setImageResource(R.drawable.pin_icon_scales);
			holder.imageBorder.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_grey));
			
			// Status is only used when the pin was updated fewer than 30 minutes ago, e.g. 29
			// minutes shows a colour and 30 stays grey. Each OPEN or CLOSE option overwrites the
			// previous colour, so the last one in the list wins, e.g. [OPEN, CLOSE] ends red.
			if( pin.getMinutesSinceUpdate() < MIN_DURATION_TO_DISPLAY && pin.getOptions().size() > 0){
				for(EventPin.PinOptionType option : pin.getOptions()){
					if(option.equals(EventPin.PinOptionType.OPEN)){
						holder.image.setImageResource(R.drawable.pin_icon_scales_green);
						holder.imageBorder.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_green));
					}else if(option.equals(EventPin.PinOptionType.CLOSE)){
						holder.image.setImageResource(R.drawable.pin_icon_scales_red);
						holder.imageBorder.setBorderColor(context_.getResources().getColor(R.color.pin_image_border_red));
					}
				}
			}
		}
		else {
			// Non-scale rows reset the border to white, so a recycled scale row does not keep its
			// status colour.
			holder.imageBorder.setBorderColor(context_.getResources().getColor(android.R.color.white));
		}


		return view;
	}
}
