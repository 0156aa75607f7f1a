/*
 * Runs the business search screen under Robolectric against the server Host sets up. It covers
 * paging through results across a pause and resume, opening navigation from a row, and the
 * messages shown for blank and unmatched text. results counts only the data rows, leaving out
 * header and footer views.
 */
package com.dorbetor.megafleet.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FindBusinessJobTest {
    /**
     * Address of the first result; both navigation URIs are built from it with Uri.encode.
     */
    private static final String ADDRESS = "8800 N Columbia Blvd, Portland, OR, United States";

    /** The search lists places, loads more until the last page (sent away and back meanwhile), and a row opens navigation. */
    @Test
    public void findBusinessAndNavigate() throws Exception {
        Host.reset();
        ActivityController<FindBusinessActivity> controller = Robolectric.buildActivity(FindBusinessActivity.class,
                FindBusinessActivity.createIntent(Host.app(), "truck stop")).setup();
        FindBusinessActivity find = controller.get();
        ListView list = find.findViewById(R.id.find_business_places_list);
        // The first page holds five places. The row is kept so the same view is clicked later.
        Host.until(() -> results(list) == 5 && list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals(2, list.getFooterViewsCount()); // "powered by" and More
        find.onMorePlacesClick(null);
        // The More request is sent, and the screen is then paused, saved, stopped, restarted and
        // resumed. The list must still reach seven places, two more than the first page, and drop
        // the More footer.
        controller.pause().saveInstanceState(new Bundle()).stop();
        controller.restart().resume();
        Host.until(() -> results(list) == 7);
        assertEquals(1, list.getFooterViewsCount()); // the last page: no More

        // With no app for google.navigation the geo: chooser opens; with one, navigation starts.
        list.performItemClick(row, 0, 0);
        Intent chooser = shadowOf(find).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("geo:0,0?q=" + Uri.encode(ADDRESS)), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        Uri navigation = Uri.parse("google.navigation:q=" + Uri.encode(ADDRESS));
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new ActivityInfo();
        navigator.activityInfo.packageName = navigator.activityInfo.name = "navigator";
        shadowOf(find.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, navigation), navigator);
        list.performItemClick(row, 0, 0);
        assertEquals(navigation, shadowOf(find).getNextStartedActivity().getData());
    }

    /** Blank text shows the start message and sends nothing; text that matches nothing shows the no-results message. */
    @Test
    public void searchMessages() throws Exception {
        Host.reset();
        FindBusinessActivity find = Robolectric.buildActivity(FindBusinessActivity.class,
                FindBusinessActivity.createIntent(Host.app(), null)).setup().get();
        EditText search = find.findViewById(R.id.find_business_search);
        TextView message = find.findViewById(R.id.find_business_start_message);
        search.setText("zzqx");
        // Text matching nothing gets the no-results message once the server has answered.
        Host.until(() -> message.getText().toString().equals(find.getString(R.string.find_business_no_results)));
        search.setText("   ");
        assertEquals(find.getString(R.string.find_business_start_message), message.getText().toString());
        // After 1.5 s of wall-clock time the start message is still shown, the flipper still shows
        // it and the list has no places, so the blank text sent no search.
        long end = System.currentTimeMillis() + 1500;
        Host.until(() -> System.currentTimeMillis() > end);
        assertEquals(find.getString(R.string.find_business_start_message), message.getText().toString());
        assertEquals(message, ((ViewFlipper) message.getParent()).getCurrentView());
        assertEquals(0, results(find.findViewById(R.id.find_business_places_list)));
    }

    private static int results(ListView list) {
        // Example: 7 places plus a powered-by footer and a More footer give a getCount of 9, and 9
        // minus 0 headers minus 2 footers is 7.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
