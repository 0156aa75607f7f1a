package com.dorbetor.megafleet.activities.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.TimeConverter;
import com.dorbetor.megafleet.activities.adapters.PinNotificationsAdapter.SortType;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.EventPin.PinOptionType;
import com.dorbetor.megafleet.java.models.EventPin.PinType;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PinNotificationsAdapterTest {

    static View row(EventPin pin, SortType sortType) {
        return new PinNotificationsAdapter(Host.app(), Collections.singletonList(pin), sortType).getView(0, null, null);
    }

    static EventPin pin(PinType type, long minutesAgo, PinOptionType option) {
        long updated = System.currentTimeMillis() - minutesAgo * 60000;
        return new EventPin("p", "c", "u", updated, true, "Main St", "I-80", 2.5f, new LatLng(40, -100),
                type, Arrays.asList(option), Float.NaN, false);
    }

    /** The sort picked in the dialog (by position) decides the row's third line: distance or update time; a scale's colour tells its state. */
    @Test
    public void rowFollowsSortTypeAndScaleState() {
        Context app = Host.app();
        assertEquals(SortType.BY_LAST_UPDATE, SortType.getTypeById(0));
        assertEquals(SortType.BY_DISTANCE, SortType.getTypeById(1));
        assertNull(SortType.getTypeById(2));

        EventPin police = pin(PinType.POLICE, 5, PinOptionType.VISIBLE);
        assertEquals("2.5 miles away", text(row(police, SortType.BY_DISTANCE)));
        assertEquals(TimeConverter.convertLastUpdateDate(app, police.getUpdateDateTime(),
                app.getString(R.string.short_absolute_time_format)), text(row(police, SortType.BY_LAST_UPDATE)));

        Object[][] scales = {{5L, PinOptionType.OPEN, R.drawable.pin_icon_scales_green},
                {5L, PinOptionType.CLOSE, R.drawable.pin_icon_scales_red}, {40L, PinOptionType.CLOSE, R.drawable.pin_icon_scales}};
        for (Object[] scale : scales) {
            ImageView icon = row(pin(PinType.SCALES, (Long) scale[0], (PinOptionType) scale[1]), SortType.BY_DISTANCE)
                    .findViewById(R.id.image_picture);
            assertEquals(Arrays.toString(scale), scale[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.last_updated)).getText().toString();
    }
}
