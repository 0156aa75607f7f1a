/*
 * Builds a PinNotificationsAdapter around a single scale pin per case and checks which drawable
 * its row's icon was created from, given the pin's age and option. Each case is an age in minutes,
 * an option or none, and the expected icon.
 */
package com.dorbetor.megafleet.activities.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.R;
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

    /** A scale's icon tells its state: green open, red closed, grey when older than 30 minutes or with none. */
    @Test
    public void scaleIconTellsItsState() {
        Object[][] scales = {{5L, PinOptionType.OPEN, R.drawable.pin_icon_scales_green},
                {5L, PinOptionType.CLOSE, R.drawable.pin_icon_scales_red}, {40L, PinOptionType.CLOSE, R.drawable.pin_icon_scales},
                {5L, null, R.drawable.pin_icon_scales}};
        for (Object[] scale : scales) {
            // The age becomes a timestamp before now. 5 minutes is 300000 ms back, inside the
            // 30-minute limit, and 40 minutes is 2400000 ms back, past it, so the closed 40-minute
            // scale shows the plain icon.
            long updated = System.currentTimeMillis() - (Long) scale[0] * 60000;
            // A null option becomes an empty option list, the case with no state at all.
            EventPin pin = new EventPin("p", "c", "u", updated, true, "Main St", "I-80", 2.5f, new LatLng(40, -100),
                    PinType.SCALES, scale[1] == null ? Collections.emptyList() : Arrays.asList((PinOptionType) scale[1]), Float.NaN, false);
            ImageView icon = new PinNotificationsAdapter(Host.app(), Collections.singletonList(pin), SortType.BY_DISTANCE)
                    .getView(0, null, null).findViewById(R.id.image_picture);
            // The whole case is printed on failure to tell the rows apart.
            assertEquals(Arrays.toString(scale), scale[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
