package com.dorbetor.megafleet;

import static org.junit.Assert.assertEquals;

import com.dorbetor.megafleet.content.services.NotificationSettingsUpdateService;
import com.dorbetor.megafleet.java.models.EventPin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinsSettingHelperTest {

    /** Each pin type's range loaded from the server is the one the alerts read for that type; before a load, 1 mile. */
    @Test
    public void rangesLoadedFromServerAreReadPerType() throws Exception {
        Host.reset();
        String token = Host.signIn(Host.unique("rng"));
        JSONArray ranges = new JSONArray();
        for (EventPin.PinType type : EventPin.PinType.values()) {
            ranges.put(new JSONObject().put("TypeCode", type.getTypeCode()).put("NotificationRadius", 10 + type.ordinal()));
        }
        Host.call("POST", SettingsJobsTest.API + "NotificationSettings", token, ranges.toString());
        PinsSettingHelper helper = new PinsSettingHelper(Host.app());
        assertEquals(1, helper.getRange(EventPin.PinType.HAZARD));

        Host.app().startService(NotificationSettingsUpdateService.createLoadNotificationSettingsIntent(Host.app()));
        Host.until(() -> helper.getRange(EventPin.PinType.HAZARD) != 1);
        for (EventPin.PinType type : EventPin.PinType.values()) {
            assertEquals(type.name(), 10 + type.ordinal(), helper.getRange(type));
        }
    }
}
