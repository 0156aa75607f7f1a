/*
 * Checks the favourite-scales list reached from the map: its rows and icons, deleting one after a
 * confirmation, and a delete the server refuses. Each test starts with favoriteScale, which resets
 * Host, signs a new user in and sets token_, so it must run before any server call that uses the
 * token. askToDelete then sets list_, which the assertions read afterwards. Server state is set up
 * and checked with Host.call against the API, while the screens are driven under Robolectric.
 */
package com.dorbetor.megafleet.activities;

import static com.dorbetor.megafleet.ChatPal.API;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.Marker;
import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.EventPin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteScalesJobTest {
    /**
     * Token of the user signed in by favoriteScale; null until that method has run.
     */
    private String token_;
    /**
     * The favourites list found by askToDelete, kept so the test can count rows after the delete.
     */
    private ListView list_;

    /**
     * Favourite scales are listed, open green and closed red; one tap on a delete icon asks, and yes removes
     * the scale on the server, says so and updates the running map.
     */
    @Test
    public void deleteFavoriteScale() throws Exception {
        JSONObject scale = favoriteScale();
        String id = scale.getString("Id");
        // A second pin built from these fields is created and favourited. Its row is the one
        // asserted red, so the list shows both an open and a closed scale.
        JSONObject closed = new JSONObject().put("TypeCode", "1").put("Latitude", 47.5).put("Longitude", -117.5)
                .put("Address", "Spokane, WA").put("Options", new JSONArray().put("10"));
        String closedId = new JSONObject(Host.call("POST", API + "Pin/Create", token_, closed.toString())).getString("PinId");
        Host.call("POST", API + "Favorite/Add/" + closedId, token_, "{}");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The map is only used once it shows the scale as a favourite, so the later check that it
        // stops being one sees a real change.
        Host.until(() -> scaleOnMap(map, id) != null && scaleOnMap(map, id).isFavorite());
        map.onFavoriteScalesClick(null);
        // The favourites screen is built from the intent the map started, not from a fresh one.
        Intent started = shadowOf(map).getNextStartedActivity();
        FavoriteScalesActivity favorites = Robolectric.buildActivity(FavoriteScalesActivity.class, started).setup().get();
        Dialog question = askToDelete(favorites, 2);
        // Row 0 is the server's first scale, whose delete icon askToDelete pressed, and row 1 is
        // the closed pin.
        View row = list_.getChildAt(0), closedRow = list_.getChildAt(1);
        assertEquals(scale.getString("Address"), ((TextView) row.findViewById(R.id.favorite_scale_city_name)).getText().toString());
        assertEquals(scale.getString("RoadInfo"), ((TextView) row.findViewById(R.id.favorite_scale_road_name)).getText().toString());
        assertEquals(R.drawable.pin_icon_scales_green, icon(row));
        assertEquals(R.drawable.pin_icon_scales_red, icon(closedRow));

        question.findViewById(R.id.dialog_delete_yes_button).performClick();
        // After yes, the toast shows, the question closes and one row is left. The server's
        // favourite list also lacks the id, and the running map's pin is no longer a favourite.
        Host.until(() -> favorites.getString(R.string.favorite_scale_was_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(question.isShowing());
        assertEquals(1, list_.getAdapter().getCount());
        assertFalse(Host.call("GET", API + "Favorite/List", token_, null).contains(id));
        Host.until(() -> !scaleOnMap(map, id).isFavorite());
    }

    /** A delete the server refuses (already removed elsewhere) shows the error and keeps the question and the row. */
    @Test
    public void refusedDeleteKeepsRow() throws Exception {
        String id = favoriteScale().getString("Id");
        FavoriteScalesActivity favorites = Robolectric.buildActivity(FavoriteScalesActivity.class).setup().get();
        Dialog question = askToDelete(favorites, 1);
        // The favourite is removed on the server directly while the question is open, so the yes
        // that follows is refused.
        Host.call("DELETE", API + "Favorite/Delete/" + id, token_, null);
        question.findViewById(R.id.dialog_delete_yes_button).performClick();
        // A refusal shows as a new dialog. Its message view must hold the server-not-available
        // text, while the question stays open over the single row.
        Host.until(() -> ShadowDialog.getLatestDialog() != question);
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(favorites.getString(R.string.server_not_available), error.getText().toString());
        assertTrue(question.isShowing());
        assertEquals(1, list_.getAdapter().getCount());
    }

    /** Signs a new user in and makes the server's first scale a favourite of theirs, as the scale's pop-up does. */
    private JSONObject favoriteScale() throws Exception {
        // Resets Host first, so this must come before anything else in a test.
        Host.reset();
        token_ = Host.signIn(Host.unique("fav"));
        JSONObject scale = new JSONArray(Host.call("GET", API + "Pin/Scales", token_, null)).getJSONObject(0);
        Host.call("POST", API + "Favorite/Add/" + scale.getString("Id"), token_, "{}");
        return scale;
    }

    /** Waits for this many favourites and taps the first one's delete icon, once. */
    private Dialog askToDelete(FavoriteScalesActivity favorites, int rows) {
        list_ = favorites.findViewById(R.id.favorite_scales_list);
        // Both the adapter and the drawn rows are awaited, since rows appear only after the list
        // has loaded; the row count must equal the expected number exactly.
        Host.until(() -> list_.getAdapter() != null && list_.getChildCount() == rows);
        list_.getChildAt(0).findViewById(R.id.favorite_scale_delete).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        return question;
    }

    private static int icon(View row) {
        // Reads the resource id the row's image was created from, so icons are compared by
        // drawable id.
        return shadowOf(((ImageView) row.findViewById(R.id.favorite_scale_image_picture)).getDrawable()).getCreatedFromResId();
    }

    /** The scale pin with this id among the map's markers, plain or inside a cluster. */
    private static EventPin scaleOnMap(MapActivity map, String id) {
        // Each child view of the map fragment carries its Marker as its tag. A cluster marker is
        // expanded to its members, so a scale inside a cluster is still found. Returns null when
        // no marker holds an EventPin with this id.
        ViewGroup mapView = (ViewGroup) map.getFragmentManager().findFragmentById(R.id.map).getView();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            Marker shown = (Marker) mapView.getChildAt(i).getTag();
            for (Marker marker : shown.isCluster() ? shown.getMarkers() : List.of(shown)) {
                if (marker.getData() instanceof EventPin && id.equals(((EventPin) marker.getData()).getId())) {
                    return marker.getData();
                }
            }
        }
        return null;
    }
}
