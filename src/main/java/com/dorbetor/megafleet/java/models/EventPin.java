/*
 * Models one road-event map pin: its type, its option flags, its location, address and timestamps.
 * It can be passed between Android components as a Parcelable. The parcel constructor reads fields
 * in the exact order writeToParcel writes them. A second constructor builds a fresh local pin with
 * empty ids and the current time, and a third takes every value from the caller. The PinType and
 * PinOptionType enums map string codes to values and resource ids, and getDirection sorts a
 * compass azimuth into a direction option. The half-hour freshness flag is fixed when the pin is
 * built and is not recomputed when read.
 */
package com.dorbetor.megafleet.java.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.TimeConverter;

import java.util.ArrayList;
import java.util.List;

public class EventPin implements Parcelable, Pin {
	private String id_;
	private PinType type_;
	private LatLng location_;
	private String roadInfo_;
	private String address_;
	private PinCategory category_;
	private String creatorId_;
	private String updaterId_;
	private float distance_;
	private boolean isFavorite_;
	/**
	 * Boxed, but written to a parcel as 1 or 0, so it comes back as a plain true or false.
	 */
	private Boolean isActive_;
	private long updateDateTime_;
	private List<PinOptionType> options_;
	private float azimuth_;
	/**
	 * Records whether the last update was less than 30 minutes before the pin was built; equals
	 * compares it too.
	 */
	private boolean isUpdatedLessThanHalfHour_;

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so changing one side without
	 * the other shifts every later value.
	 */
	public EventPin(Parcel source) {
		// readList fills an existing list, so the list must be created before the read.
		options_ = new ArrayList<PinOptionType>();
		id_ = source.readString();
		isActive_ = source.readInt() == 1;
		address_ = source.readString();
		roadInfo_ = source.readString();
		distance_ = source.readFloat();
		location_ = source.readParcelable(LatLng.class.getClassLoader());
		category_ = (PinCategory) source.readSerializable();
		creatorId_ = source.readString();
		updaterId_ = source.readString();
		updateDateTime_ = source.readLong();
		type_ = (PinType) source.readSerializable();
		source.readList(options_, PinOptionType.class.getClassLoader());
		azimuth_ = source.readFloat();
		isFavorite_ = source.readInt() == 1;
		isUpdatedLessThanHalfHour_ = source.readInt() == 1;
	}

	/**
	 * Builds a pin that has no ids yet. The update time is now, so minutes since update is 0 and
	 * the freshness flag starts true. The pin also starts inactive.
	 */
	public EventPin(LatLng location, PinType type, String address,
	                String roadInfo, List<PinOptionType> options, float azimuth) {
		options_ = new ArrayList<PinOptionType>();
		id_ = "";
		creatorId_ = "";
		updaterId_ = "";
		this.address_ = address;
		this.roadInfo_ = roadInfo;
		this.distance_ = 0;
		this.updateDateTime_ = System.currentTimeMillis();
		this.isActive_ = false;
		this.location_ = location;
		this.type_ = type;
		// The caller's list replaces the one just created, so the pin and the caller share the
		// same list object.
		this.options_ = options;
		category_ = PinCategory.EVENT;
		this.azimuth_ = azimuth;
		isUpdatedLessThanHalfHour_ = getMinutesSinceUpdate() < 30;
	}

	/**
	 * Takes every field from the caller, and the category is always EVENT.
	 */
	public EventPin(String id, String creatorId, String updaterId, long lastUpdate, Boolean isActive, String address,
	                String roadInfo, float distance, LatLng coords,
	                PinType type, List<PinOptionType> list, float azimuth, boolean isFavorite) {
		options_ = new ArrayList<PinOptionType>();
		this.id_ = id;
		this.isActive_ = isActive;
		this.address_ = address;
		this.roadInfo_ = roadInfo;
		this.distance_ = distance;
		this.location_ = coords;
		this.creatorId_ = creatorId;
		this.updaterId_ = updaterId;
		this.updateDateTime_ = lastUpdate;
		this.type_ = type;
		options_ = list;
		category_ = PinCategory.EVENT;
		this.azimuth_ = azimuth;
		this.isFavorite_ = isFavorite;
		// Computed at construction from lastUpdate; a pin built from a parcel takes the parcelled
		// value.
		isUpdatedLessThanHalfHour_ = getMinutesSinceUpdate() < 30;
	}

	public void setId(String id) {
		this.id_ = id;
	}

	@Override
	public String getId() {
		return id_;
	}

	public String getCreatorId() {
		return creatorId_;
	}

	public String getUpdaterId() {
		return updaterId_;
	}

	public long getMinutesSinceUpdate() {
		// Integer division truncates, so an update 29 minutes 59 seconds ago gives 29 and still
		// counts as under half an hour. An update time in the future gives a negative value.
		return (System.currentTimeMillis() - updateDateTime_) / TimeConverter.MILLIS_IN_MINUTE;
	}

	public long getUpdateDateTime() {
		return updateDateTime_;
	}

	public void setUpdateDateTime(long milliSeconds) {
		this.updateDateTime_ = milliSeconds;
	}

	public String getAddress() {
		return address_;
	}

	public String getRoadInfo() {
		return roadInfo_;
	}

	public float getDistance() {
		return distance_;
	}

	@Override
	public LatLng getLocation() {
		return location_;
	}

	public PinType getType() {
		return type_;
	}

	public List<PinOptionType> getOptions() {
		return options_;
	}

	public void setOptions(List<PinOptionType> options) {
		this.options_ = options;
	}

	public boolean isFavorite() {
		return isFavorite_;
	}

	public void setIsFavorite(boolean isFavorite) {
		isFavorite_ = isFavorite;
	}

	public float getAzimuth() {
		return azimuth_;
	}

	/**
	 * Sorts the azimuth into 90-degree sectors centred on the compass points: 315 to 360 and 0 up
	 * to 45 give north, 45 up to 135 east, 135 up to 225 south, 225 up to 315 west. For example
	 * 44.9 gives NORTH and 45 gives EAST. NaN, negative values and values above 360 all give
	 * UNKNOWN.
	 */
	public static PinOptionType getDirection(float azimuth) {
		if (Float.isNaN(azimuth)) {
			return PinOptionType.UNKNOWN;
		}
		if ((azimuth >= 315.0f && azimuth <= 360.0f) || (azimuth >= 0.0f && azimuth < 45.0f)) {
			return PinOptionType.NORTH;
		} else if (azimuth >= 135.0f && azimuth < 225.0f) {
			return PinOptionType.SOUTH;
		} else if (azimuth >= 45.0f && azimuth < 135.0f) {
			return PinOptionType.EAST;
		} else if (azimuth >= 225.0f && azimuth < 315.0f) {
			return PinOptionType.WEST;
		}
		return PinOptionType.UNKNOWN;
	}

	@Override
	public PinCategory getPinCategory() {
		return category_;
	}

	/**
	 * Returns the bg_ drawables, which are separate from the icon id stored in PinType. The
	 * default gives 0 for a type with no case, and a null type_ throws NullPointerException at the
	 * switch.
	 */
	public int getIconId() {
		int id = 0;
		switch (type_) {
			case SCALES:
				id = R.drawable.bg_pin_icon_scales;
				break;
			case POLICE:
				id = R.drawable.bg_pin_icon_bear;
				break;
			case WEATHER:
				id = R.drawable.bg_pin_icon_weather;
				break;
			case ACCIDENT:
				id = R.drawable.bg_pin_icon_accident;
				break;
			case HAZARD:
				id = R.drawable.bg_pin_icon_hazard;
				break;
			case TRAFFIC_JAM:
				id = R.drawable.bg_pin_icon_traffic;
				break;
			case ROAD_CLOSED:
				id = R.drawable.bg_pin_icon_road;
				break;
			case CHAINS_REQUIRED:
				id = R.drawable.bg_pin_icon_chains;
				break;
			case DOT_HIDEOUT:
				id = R.drawable.bg_pin_icon_dot;
				break;
			default:
				id = 0;
		}
		return id;
	}

	public boolean isUpdatedLessThanHalfHour() {
		return isUpdatedLessThanHalfHour_;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id_);
		dest.writeInt(isActive_ ? 1 : 0);
		dest.writeString(address_);
		dest.writeString(roadInfo_);
		dest.writeFloat(distance_);
		dest.writeParcelable(location_, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeSerializable(category_);
		dest.writeString(creatorId_);
		dest.writeString(updaterId_);
		dest.writeLong(updateDateTime_);
		dest.writeSerializable(type_);
		dest.writeList(options_);
		dest.writeFloat(azimuth_);
		dest.writeInt(isFavorite_ ? 1 : 0);
		dest.writeInt(isUpdatedLessThanHalfHour_ ? 1 : 0);
	}

	/**
	 * Android uses this static CREATOR to rebuild pins from a parcel, and it delegates to the
	 * parcel constructor.
	 */
	public static final Parcelable.Creator<EventPin> CREATOR = new Parcelable.Creator<EventPin>() {
		@Override
		public EventPin createFromParcel(Parcel source) {
			return new EventPin(source);
		}

		@Override
		public EventPin[] newArray(int size) {
			return new EventPin[size];
		}
	};

	/**
	 * Compares id, location, category, type, the favorite flag, update time, the freshness flag
	 * and the options. Address, road info, distance, azimuth, the creator and updater ids and the
	 * active flag are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof EventPin) {
			boolean isIdEqual = ((EventPin) o).getId().equals(id_);
			boolean isLocationEqual = ((EventPin) o).getLocation().equals(location_);
			boolean isCategoryEqual = ((EventPin) o).getPinCategory().equals(category_);
			boolean isTypeEqual = ((EventPin) o).getType().equals(type_);
			boolean isIsFavoriteEqual = ((EventPin) o).isFavorite() == isFavorite_;
			boolean isUpdateDateTimeEqual = ((EventPin) o).getUpdateDateTime() == updateDateTime_;
			boolean isUpdateLessThanHalfHour = ((EventPin) o).isUpdatedLessThanHalfHour() == isUpdatedLessThanHalfHour_;

			boolean isPinOptionsEqual = true;
			// Options must match element by element in order, so [RAIN, NORTH] does not equal
			// [NORTH, RAIN].
			if (((EventPin) o).getOptions().size() == options_.size()) {
				for (int i = 0; i < ((EventPin) o).getOptions().size(); i++) {
					if (!((EventPin) o).getOptions().get(i).equals(options_.get(i))) {
						isPinOptionsEqual = false;
						break;
					}
				}
			} else {
				isPinOptionsEqual = false;
			}
			return isIdEqual && isLocationEqual &&
					isTypeEqual && isPinOptionsEqual &&
					isCategoryEqual && isIsFavoriteEqual &&
					isUpdateDateTimeEqual && isUpdateLessThanHalfHour;
		}
		return false;
	}

	/**
	 * Each type carries a string code, a string resource used as a key, a title resource and an
	 * icon drawable.
	 */
	public enum PinType {
		SCALES("1", R.string.key_scales, R.string.pin_type_truck_scales, R.drawable.pin_icon_scales),
		POLICE("2", R.string.key_bear, R.string.pin_type_bear, R.drawable.pin_icon_bear),
		WEATHER("3", R.string.key_weather, R.string.pin_type_weather, R.drawable.pin_icon_weather),
		ACCIDENT("4", R.string.key_accidents, R.string.pin_type_accident, R.drawable.pin_icon_accident),
		TRAFFIC_JAM("5", R.string.key_traffic_jam, R.string.pin_type_traffic_jam, R.drawable.pin_icon_traffic),
		HAZARD("6", R.string.key_hazard, R.string.pin_type_hazard, R.drawable.pin_icon_hazard),
		ROAD_CLOSED("7", R.string.key_road_closed, R.string.pin_type_road_closed, R.drawable.pin_icon_road),
		CHAINS_REQUIRED("8", R.string.key_chains_required, R.string.pin_type_chains_required, R.drawable.pin_icon_chains),
		DOT_HIDEOUT("9", R.string.key_dot_hideout, R.string.pin_type_dot_hideout, R.drawable.pin_icon_dot);

		private String typeCode_;
		private int keyId_;
		private int titleId_;
		private int iconId_;

		/**
		 * Scans all nine types in turn. An unknown code returns null, and a null code throws
		 * NullPointerException at equals.
		 */
		static public PinType getPinTypeByTypeCode(String typeCode) {
			for (PinType pinType : values()) {
				if (typeCode.equals(pinType.getTypeCode())) {
					return pinType;
				}
			}
			return null;
		}

		private PinType(String typeCode, int keyId, int titleId, int iconId) {
			this.typeCode_ = typeCode;
			this.keyId_ = keyId;
			this.titleId_ = titleId;
			this.iconId_ = iconId;
		}

		public String getTypeCode() {
			return typeCode_;
		}

		/**
		 * A Context is needed because only the resource id of the key is stored.
		 */
		public String getKey(Context context) {
			return context.getString(keyId_);
		}

		public int getTitleId() {
			return titleId_;
		}

		public int getIconId() {
			return iconId_;
		}
	}

	/**
	 * Codes run from "3" to "23". The five values flagged as directions, NORTH, WEST, SOUTH, EAST
	 * and UNKNOWN, are the ones getDirection can return.
	 */
	public enum PinOptionType {
		SNOW("3", R.string.pin_option_weather_snow, false),
		RAIN("4", R.string.pin_option_weather_rain, false),
		HAIL("5", R.string.pin_option_weather_hail, false),
		LIGHT("6", R.string.pin_option_traffic_light, false),
		MODERATE("7", R.string.pin_option_traffic_moderate, false),
		HEAVY("8", R.string.pin_option_traffic_heavy, false),
		OPEN("9", R.string.pin_option_scales_open, false),
		CLOSE("10", R.string.pin_option_scales_closed, false),
		VISIBLE("11", R.string.pin_option_bear_visible, false),
		HIDDEN("12", R.string.pin_option_bear_hidden, false),
		ON_ROAD("13", R.string.pin_option_hazard_on_road, false),
		ON_SHOULDER("14", R.string.pin_option_hazard_on_shoulder, false),
		ICE_ON_ROAD("15", R.string.pin_option_chains_ice, false),
		CLEAN_ROAD("16", R.string.pin_option_chains_clean, false),
		MINOR("17", R.string.pin_option_accident_minor, false),
		MAJOR("18", R.string.pin_option_accident_major, false),
		NORTH("19", R.string.pin_option_direction_north, true),
		WEST("20", R.string.pin_option_direction_west, true),
		SOUTH("21", R.string.pin_option_direction_south, true),
		EAST("22", R.string.pin_option_direction_east, true),
		UNKNOWN("23", R.string.pin_option_unknown, true);

		/**
		 * Same lookup as for pin types: an unknown code gives null, and a null code throws at
		 * equals.
		 */
		public static PinOptionType getPinOptionTypeByOptionCode(
				String optionCode) {
			for (PinOptionType pinOptionType : values()) {
				if (optionCode.equals(pinOptionType.getOptionCode())) {
					return pinOptionType;
				}
			}
			return null;
		}

		private String optionCode_;
		private int titleId_;
		private boolean isDirection_;

		private PinOptionType(String code, int titleId, boolean isDirection) {
			this.optionCode_ = code;
			this.titleId_ = titleId;
			this.isDirection_ = isDirection;
		}

		public String getOptionCode() {
			return optionCode_;
		}

		public int getTitleId() {
			return titleId_;
		}
		public boolean isDirection() {
			return isDirection_;
		}
	}
}
