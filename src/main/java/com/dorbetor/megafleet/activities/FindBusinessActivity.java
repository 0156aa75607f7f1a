/*
 * Searches places by name as the user types, waiting one second after the last change, and fetches
 * further result pages with a next-page token. A ViewFlipper in the list header shows either a
 * message or progress; results replace that header, and a load-more footer is attached while a
 * token exists. The text watcher, the delayed timer task and the request listener share
 * queryString_, shouldClearPlacesList_ and nextGooglePageToken_: a new query sets the clear flag
 * so its response replaces the list, while onMorePlacesClick clears it so the response appends.
 * Tapping a result starts navigation to its address, falling back to a chooser for a generic map
 * query.
 */
package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.adapters.BusinessPlaceAdapter;
import com.dorbetor.megafleet.java.models.Business;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.FindBusinessGoogleMFHttpRequest;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpResponseException;

/**
 * Activity that allows user to find place by name
 */
public class FindBusinessActivity extends MegaFleetActivity {

    /**
     * With 1, any non-empty trimmed query searches, so the invalid-length message is reached only
     * if this is raised above 1.
     */
    private static final int MIN_SYMBOLS_BEFORE_SEARCH_START = 1;

    private static final String REQUEST_MANAGER_STATE_KEY = "request_manager_state";
    private static final String KEY_SEARCH_QUERY = "searchQuery";

    /**
     * Child indices of the flipper layout; they must match the order of children in
     * list_header_flipper.
     */
    private static final int FLIPPER_MODE_START_MESSAGE = 0;
    private static final int FLIPPER_MODE_PROGRESS_DIALOG = 1;

    private String queryString_;
    /**
     * Accumulates results across pages; cleared only when the first response for a new query
     * arrives.
     */
    private List<Business> businessPlaces_ = new ArrayList<>();
    private ViewFlipper loadListViewFlipper_;
    private ListView placesList_;
    /**
     * Token from the last response; null means the server reported no further page.
     */
    private String nextGooglePageToken_;
    /**
     * True for a fresh query, whose response replaces businessPlaces_; false for load-more, whose
     * response is appended.
     */
    private boolean shouldClearPlacesList_;
    /**
     * A cancelled Timer cannot schedule again, so each new search gets a fresh Timer.
     */
    private Timer startSearchingDelayTimer_;

    /**
     * Request sender that sends search requests and receives their responses.
     */
    private MFHttpLocalRequestsManager requestManager_;

    public static Intent getIntent(Context context){
        return new Intent(context, FindBusinessActivity.class);
    }

    /**
     * @param searchQuery - search query that automatically put to edit text,
     *                    so the search process is started
     */
    public static Intent createIntent(Context context, String searchQuery){
        Intent intent = new Intent(context, FindBusinessActivity.class);
        intent.putExtra(KEY_SEARCH_QUERY, searchQuery);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_find_business);
        placesList_ = (ListView) findViewById(R.id.find_business_places_list);
        // The powered-by footer is added first and never removed, so it is always one of the
        // footers counted below.
        View footerView = getLayoutInflater().inflate(R.layout.item_business_powered_by_google, null, false);
        // Inflated once and attached or detached as paging allows, so the same view can be removed
        // by reference.
        final View loadMoreButton = getLayoutInflater().inflate(R.layout.loade_more_button, null);
        placesList_.addFooterView(footerView, null, false);

        loadListViewFlipper_ = (ViewFlipper)getLayoutInflater().inflate(R.layout.list_header_flipper, null, false);
        loadListViewFlipper_.setDisplayedChild(FLIPPER_MODE_START_MESSAGE);
        placesList_.addHeaderView(loadListViewFlipper_, null, false);
        placesList_.setAdapter(null);
        placesList_.setVisibility(View.VISIBLE);
        final TextView startMessage = (TextView) loadListViewFlipper_.findViewById(R.id.find_business_start_message);

        EditText searchEdit = (EditText) findViewById(R.id.find_business_search);
        startSearchingDelayTimer_ = new Timer();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops the shown results at once and brings the header back so the
                // flipper can show progress or a message.
                if(placesList_.getAdapter() != null) placesList_.setAdapter(null);

                placesList_.removeFooterView(loadMoreButton);
                // The header is re-added only if results had removed it, so it never appears
                // twice.
                if(placesList_.getHeaderViewsCount() == 0) placesList_.addHeaderView(loadListViewFlipper_, null, false);

                String oldQueryString = queryString_;
                queryString_ = s.toString().trim();
                // Only a changed trimmed query does work; for example typing a trailing space
                // after "cafe" still trims to "cafe", so nothing new is scheduled.
                if(!queryString_.equals(oldQueryString)){
                    if(queryString_.length() >= MIN_SYMBOLS_BEFORE_SEARCH_START){

                        if(loadListViewFlipper_.getDisplayedChild() != FLIPPER_MODE_PROGRESS_DIALOG){
                            loadListViewFlipper_.setDisplayedChild(FLIPPER_MODE_PROGRESS_DIALOG);
                        }
                        shouldClearPlacesList_ = true;

                        TimerTask searchTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's thread and reads queryString_ when it fires,
                                // not when scheduled, so the latest text is searched.
                                FindBusinessGoogleMFHttpRequest findBusinessGoogleMFHttpRequest = new FindBusinessGoogleMFHttpRequest(queryString_);
                                requestManager_.startRequest(findBusinessGoogleMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                            }
                        };
                        // Cancelling and rescheduling debounces typing: "caf" followed by "cafe"
                        // within a second sends a single request for "cafe", one second after the
                        // last keystroke.
                        startSearchingDelayTimer_.cancel();
                        startSearchingDelayTimer_ = new Timer();
                        startSearchingDelayTimer_.schedule(searchTask, 1000);

                    }else{
                        // Cancels any pending search for the previous, longer query; the next
                        // valid query replaces this cancelled Timer.
                        startSearchingDelayTimer_.cancel();
                        if(queryString_.length() == 0){
                            startMessage.setText(R.string.find_business_start_message);
                        }else{
                            startMessage.setText(R.string.find_business_start_message_invalid_length);
                        }

                        loadListViewFlipper_.setDisplayedChild(FLIPPER_MODE_START_MESSAGE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        requestManager_ = new MFHttpLocalRequestsManager(this);
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if(requestClassName.equals(FindBusinessGoogleMFHttpRequest.class.getName())){

                    FindBusinessGoogleMFHttpRequest.GoogleBusinessParser googleBusinessParser =
                            new FindBusinessGoogleMFHttpRequest.GoogleBusinessParser();
                    try {
                        FindBusinessGoogleMFHttpRequest.GoogleBusinessList googleBusinessList =
                                googleBusinessParser.parse(result);
                        // An empty result shows the no-results message in the header instead of a
                        // list.
                        if(googleBusinessList.size() == 0){
                            startMessage.setText(R.string.find_business_no_results);
                            loadListViewFlipper_.setDisplayedChild(FLIPPER_MODE_START_MESSAGE);
                        }else{
                            // For example, a new query clears the list and adds its first page,
                            // and each load-more response then adds its page onto it.
                            if(shouldClearPlacesList_) businessPlaces_.clear();
                            businessPlaces_.addAll(googleBusinessList);
                            // A new adapter over the shared list is set on every response.
                            BusinessPlaceAdapter businessPlaceAdapter = new BusinessPlaceAdapter(FindBusinessActivity.this, businessPlaces_);
                            placesList_.setAdapter(businessPlaceAdapter);

                            nextGooglePageToken_ = googleBusinessList.getNextPageToken();
                            if(nextGooglePageToken_ != null) {
                                // A count of one or less means only the powered-by footer is
                                // attached, so the load-more button is added at most once.
                                if(placesList_.getFooterViewsCount() <= 1) {
                                    placesList_.addFooterView(loadMoreButton);
                                }
                            } else {
                                placesList_.removeFooterView(loadMoreButton);
                            }

                            // With the header removed, item positions equal businessPlaces_
                            // indices, which the click handler relies on.
                            placesList_.removeHeaderView(loadListViewFlipper_);
                        }
                    } catch (ConnectException e) {
                        // On failure the header returns to the no-results message before the error
                        // dialog is shown.
                        startMessage.setText(R.string.find_business_no_results);
                        loadListViewFlipper_.setDisplayedChild(FLIPPER_MODE_START_MESSAGE);

                        ErrorDialogsManager.getInstance().showErrorDialog(FindBusinessActivity.this,
                                getString(R.string.no_internet_connection));
                    } catch (HttpResponseException e) {
                        startMessage.setText(R.string.find_business_no_results);
                        loadListViewFlipper_.setDisplayedChild(FLIPPER_MODE_START_MESSAGE);

                        ErrorDialogsManager.getInstance().showErrorDialog(FindBusinessActivity.this,
                                getString(R.string.server_not_available));
                    }
                }
            }
        });

        if(savedInstanceState != null){
            // Restores the manager from the string onSaveInstanceState stored under the same key,
            // after the listener above is set.
            requestManager_.restoreSavedState(savedInstanceState.getString(REQUEST_MANAGER_STATE_KEY));
        }

        String searchQuery = getIntent().getStringExtra(KEY_SEARCH_QUERY);
        if(searchQuery != null) {
            // setText fires the text watcher, so a query passed in the intent starts the delayed
            // search without typing; the cursor is then moved to the end.
            searchEdit.setText(searchQuery);
            searchEdit.setSelection(searchEdit.length());
        }

        placesList_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(view.isEnabled()){
                    // The google.navigation URI asks for turn-by-turn navigation to the
                    // URI-encoded address.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(businessPlaces_.get(position).getAddress()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(mapIntent, 0);
                    // Checking for a handler first avoids startActivity failing when no installed
                    // app handles the navigation URI.
                    boolean isIntentSafe = activities.size() > 0;
                    if (isIntentSafe) {
                        startActivity(mapIntent);
                    }else{

                        // The geo:0,0?q= form asks any map app to search the address, and the
                        // chooser lets the user pick one.
                        Uri gmmIntentGenericUri = Uri.parse(
                                "geo:0,0?q=" + Uri.encode(businessPlaces_.get(position).getAddress()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentGenericUri);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.find_business_navigation_chooser));
                        startActivity(chooser);
                    }
                }

            }
        });
    }

    @Override
    protected void onPause() {
        // Detaches only when finishing; a pause that does not end the activity keeps receiving
        // results.
        if(isFinishing()) {
            requestManager_.setMFHttpRequestListener(null);
            requestManager_.releaseObservers();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager's state is stored as a string and handed back to restoreSavedState in
        // onCreate.
        outState.putString(REQUEST_MANAGER_STATE_KEY, requestManager_.onSaveInstanceState().toString());
    }

    @Override
    protected void onDestroy() {
        // Observers are released only when this instance goes: one that is merely stopped still
        // gets its results, and a recreated one restores them from the saved state.
        requestManager_.releaseObservers();
        // Cancelling the timer stops a pending delayed search from firing after the activity is
        // destroyed.
        startSearchingDelayTimer_.cancel();
        super.onDestroy();
    }

    /**
     * Cancel button handler, just closing activity
     * @param view calling view instance
     */
    public void onCancelClick(View view) {
        finish();
    }

    public void onMorePlacesClick(View view){
        loadListViewFlipper_.setDisplayedChild(FLIPPER_MODE_PROGRESS_DIALOG);
        // Clearing the flag makes the listener append this page instead of replacing the list.
        shouldClearPlacesList_ = false;
        FindBusinessGoogleMFHttpRequest findBusinessGoogleMFHttpRequest =
                new FindBusinessGoogleMFHttpRequest(queryString_, nextGooglePageToken_);
        requestManager_.startRequest(findBusinessGoogleMFHttpRequest,
                MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }
}
