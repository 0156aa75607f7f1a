/*
 * Loads the user's favorite scales from the server, lists them, and lets the user delete one after
 * confirming in a dialog. Both the fetch and the delete go through one MFHttpLocalRequestsManager
 * whose single listener tells the results apart by request class name. onDeleteScaleClick stores
 * the chosen pin in currentPin_, and the delete result handler later reads it back to drop the row
 * and to broadcast the unfavorited pin to MapActivity. The listener is detached and observers
 * released once the activity is finishing.
 */
package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.adapters.FavoriteScaleAdapter;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.DeleteFavoriteScaleMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetFavoriteScalesMFHttpRequest;

import java.net.ConnectException;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class FavoriteScalesActivity extends MegaFleetActivity {
    private static final String LOG = "MegaFleet - FavoriteScalesActivity";

    /**
     * Filled by the fetch result; null until that result has been parsed.
     */
    private List<EventPin> favoriteScalesList_;
    private ListView favoriteScalesListView_;
    private FavoriteScaleAdapter favoriteScaleAdapter_;
    private MFHttpLocalRequestsManager requestManager_;
    /**
     * Created anew on each delete click; only a successful delete result or the No and close
     * buttons dismiss it.
     */
    private MegafleetDialog deleteDialog_;
    /**
     * Set in onDeleteScaleClick and read by the delete success branch to update the list and the
     * map.
     */
    private EventPin currentPin_;

    public static Intent createIntent(Context context) {
        return new Intent(context, FavoriteScalesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_favorite_scales);
        favoriteScalesListView_ = (ListView) findViewById(R.id.favorite_scales_list);


        requestManager_ = new MFHttpLocalRequestsManager(FavoriteScalesActivity.this);
        // One listener serves both request types, so each branch first matches the request's class
        // name.
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                if (requestClassName.equals(GetFavoriteScalesMFHttpRequest.class.getName())) {
                    GetFavoriteScalesMFHttpRequest.FavoriteScalesParser favoriteScalesParser = new GetFavoriteScalesMFHttpRequest.FavoriteScalesParser();
                    try {
                        // The parser throws ConnectException or HttpResponseException on failure;
                        // those cases show an error dialog and leave the list view without an
                        // adapter.
                        favoriteScalesList_ = favoriteScalesParser.parse(result);
                        favoriteScaleAdapter_ = new FavoriteScaleAdapter(FavoriteScalesActivity.this, favoriteScalesList_);
                        favoriteScalesListView_.setAdapter(favoriteScaleAdapter_);
                    } catch (ConnectException e) {
                        ErrorDialogsManager.getInstance().showErrorDialog(FavoriteScalesActivity.this, getString(R.string.no_internet_connection));
                    } catch (HttpResponseException e) {
                        ErrorDialogsManager.getInstance().showErrorDialog(FavoriteScalesActivity.this, getString(R.string.server_not_available));
                    }
                } else if (requestClassName.equals(DeleteFavoriteScaleMFHttpRequest.class.getName())) {
                    // Only these three outcomes are handled; on either error the confirmation
                    // dialog stays open so the user can retry, and any other outcome does nothing.
                    switch (result.getOutcome()) {
                        case Success:
                            deleteDialog_.dismiss();
                            Toast.makeText(FavoriteScalesActivity.this, R.string.favorite_scale_was_deleted, Toast.LENGTH_LONG).show();
                            // The pin is marked as not favorite before it is broadcast, so
                            // receivers get its updated state.
                            currentPin_.setIsFavorite(false);
                            favoriteScaleAdapter_.remove(currentPin_);
                            favoriteScaleAdapter_.notifyDataSetChanged();

                            Intent intent = new Intent(MapActivity.ACTION_UPDATE_PIN);
                            // The pin travels under the key "pin_for_update_key" in the
                            // ACTION_UPDATE_PIN broadcast.
                            intent.putExtra("pin_for_update_key", currentPin_);
                            LocalBroadcastManager.getInstance(FavoriteScalesActivity.this).sendBroadcast(intent);


                            break;

                        case ConnectException:
                            ErrorDialogsManager.getInstance().showErrorDialog(FavoriteScalesActivity.this, getString(R.string.no_internet_connection));
                            break;

                        case HttpResponseException:
                            ErrorDialogsManager.getInstance().showErrorDialog(FavoriteScalesActivity.this, getString(R.string.server_not_available));
                            break;
                    }
                }
            }
        });

        // The fetch is started from onCreate, so it runs once per activity instance, including
        // after recreation.
        GetFavoriteScalesMFHttpRequest getFavoriteScalesMFHttpRequest = new GetFavoriteScalesMFHttpRequest(MFHttpUtils.getMegafleetToken(FavoriteScalesActivity.this));
        requestManager_.startRequest(getFavoriteScalesMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    @Override
    protected void onPause() {
        // Only a finishing activity detaches; a pause that does not end it keeps the listener so
        // pending results still arrive.
        if (isFinishing()) {
            requestManager_.setMFHttpRequestListener(null);
            requestManager_.releaseObservers();
        }
        super.onPause();
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onDeleteScaleClick(View view) {
        // The position indexes favoriteScalesList_, the list the adapter was built from.
        currentPin_ = favoriteScalesList_.get(favoriteScalesListView_.getPositionForView(view));
        // The scale id is captured by the dialog so its Yes button deletes exactly this scale.
        showDeleteFavoriteDialog(currentPin_.getId());
    }

    private void showDeleteFavoriteDialog(final String favoriteScaleId) {
        // A new dialog is built on every call, replacing the previous reference.
        deleteDialog_ = MegafleetDialog.createDialog(this, R.layout.dlg_delete);
        deleteDialog_.show();

        Button yesButton = (Button) deleteDialog_.findViewById(R.id.dialog_delete_yes_button);
        Button noButton = (Button) deleteDialog_.findViewById(R.id.dialog_delete_no_button);
        ImageButton closeButton = (ImageButton) deleteDialog_.findViewById(R.id.dialog_delete_close);

        // Yes sends the request but does not dismiss; the dialog stays until the success branch
        // dismisses it.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteFavoriteScaleMFHttpRequest deleteFavoriteScaleMFHttpRequest =
                        new DeleteFavoriteScaleMFHttpRequest(MFHttpUtils.getMegafleetToken(FavoriteScalesActivity.this), favoriteScaleId);
                requestManager_.startRequest(deleteFavoriteScaleMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
            }
        });

        // No and the close icon share one listener that only dismisses, sending no request.
        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog_.dismiss();
            }
        };
        noButton.setOnClickListener(closeOnClickListener);
        closeButton.setOnClickListener(closeOnClickListener);
    }
}
