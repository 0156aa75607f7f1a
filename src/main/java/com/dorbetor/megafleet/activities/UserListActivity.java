/*
 * Shows one of three user lists, picked by the mode in the launching intent. It fills list
 * adapters from cursors over local user tables and asks UsersSearchService to refresh that data in
 * the background. Typing in the filter re-queries the tables at once, then starts a service search
 * after one second with no further edits. When the service broadcasts SEARCH_COMPLETED_ACTION, the
 * receiver re-queries the tables for the current mode and hides the progress footer. The receiver
 * is registered only between onResume and onPause, and the service is stopped once the activity
 * finishes.
 */
package com.dorbetor.megafleet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.adapters.UsersCursorAdapter;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.content.services.MegaFleetService;
import com.dorbetor.megafleet.content.services.UsersSearchService;

import java.util.Timer;
import java.util.TimerTask;

public class UserListActivity extends MegaFleetActivity {
    /**
     * Decides the title, whether the filter is shown, which adapters are built, which service
     * request is sent and which table query refreshes the list.
     */
    public static enum LaunchMode {
        Friends,
        BlockedUsers,
        NewChat
    }

    /**
     * Intent extra that holds the serialized LaunchMode read in onCreate.
     */
    private static final String LAUNCH_MODE_KEY = "launch_mode_key";
    /**
     * Bundle key for the raw filter text written in onSaveInstanceState.
     */
    private static final String SEARCH_CONSTRAINT_KEY = "search_constraint_key";

    /**
     * List footer used as the loading indicator: a footer on the list means a request is pending.
     */
    private View progressBarPanel_;
    private TextView title_;
    private EditText searchFilter_;
    private ListView users_;
    private TextView noResultsMessage_;

    /**
     * Timer for the delayed search. It is replaced, not reused, after each cancel, because a
     * cancelled java.util.Timer throws if asked to schedule again. It stays null in BlockedUsers
     * mode.
     */
    private Timer startSearchingDelayTimer_;

    private LaunchMode launchMode_;

    /**
     * Only the adapters for the current mode are created; the rest stay null, and the reset
     * methods check for that.
     */
    private SimpleCursorAdapter friendsAdapter_;
    private SimpleCursorAdapter friendshipRequestsAdapter_;
    private SimpleCursorAdapter blockedUsersAdapter_;
    private SimpleCursorAdapter strangersAdapter_;

    /**
     * Used in Friends mode only, with its parts in this order: requests, friends, blocked users,
     * the "other users" header, then strangers.
     */
    private MergeAdapter mergeAdapter_;
    private TextView otherUsersHeader_;

    /**
     * Trimmed filter text shared by the watchers, the reset methods and onResume. It starts empty,
     * so the first queries match without a keyword.
     */
    private String searchString_ = "";

    private BroadcastReceiver searchActionsResiver_;

    /**
     * Callers must launch through this method, because onCreate and onResume switch on the extra
     * and a missing extra leaves launchMode_ null.
     */
    public static Intent createIntent(Context context, LaunchMode launchMode) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra(LAUNCH_MODE_KEY, launchMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_user_list);

        // Re-queries the local tables for the current mode after the service has updated them,
        // then ends the loading state. The progress footer is hidden even when the mode matches no
        // case.
        searchActionsResiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(UsersSearchService.SEARCH_COMPLETED_ACTION)) {
                    switch (launchMode_) {
                        case NewChat:
                            resetNewChatUserList();
                            break;
                        case Friends:
                            resetSearchUserList();
                            break;
                        case BlockedUsers:
                            resetBlockedUserList();
                            break;
                        default:
                    }
                    hideProgress();
                }
            }
        };

        // Obtain instances of the views
        title_ = (TextView) findViewById(R.id.title);
        searchFilter_ = (EditText) findViewById(R.id.search_filter);

        users_ = (ListView) findViewById(R.id.users);
        // The footer is attached before any adapter is set, so the list starts in the loading
        // state.
        progressBarPanel_ = getLayoutInflater().inflate(R.layout.progress_bar, null, false);
        users_.addFooterView(progressBarPanel_, null, false);
        users_.setVisibility(View.VISIBLE);

        noResultsMessage_ = (TextView) findViewById(R.id.no_results);

        // Obtain activity launch mode from intent and set title text and visibility for filter based on it
        launchMode_ = (LaunchMode) getIntent().getSerializableExtra(LAUNCH_MODE_KEY);
        switch (launchMode_) {
            case NewChat:
                title_.setText(R.string.user_list_new_chat);
                searchFilter_.setVisibility(View.VISIBLE);
                // New-chat mode lists only friends matching the keyword.
                friendsAdapter_ = new UsersCursorAdapter(this, launchMode_);
                users_.setAdapter(friendsAdapter_);
                resetNewChatUserList();
                startSearchingDelayTimer_ = new Timer();
                searchFilter_.addTextChangedListener(new TextWatcher() {
                    private String oldSearchConstraint_ = null;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Keeps the previous trimmed text so an edit that only changes whitespace,
                        // such as "bob" becoming "bob ", starts no new search, though the local
                        // list is still re-queried.
                        oldSearchConstraint_ = s.toString().trim();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The local list is redrawn on every keystroke, so matches from stored
                        // data appear before the service answers.
                        showProgress();
                        final String newSearchConstraint = s.toString().trim();
                        searchString_ = newSearchConstraint;
                        resetNewChatUserList();
                        if (!newSearchConstraint.equals(oldSearchConstraint_)) {
                            // Clearing the filter drops any pending delayed search and asks for
                            // all friends at once.
                            if (newSearchConstraint.isEmpty()) {
                                startSearchingDelayTimer_.cancel();
                                startFriendsSearch(newSearchConstraint);
                            } else {
                                // Each keystroke cancels the previous timer and schedules a new
                                // task 1000 ms out. If "ann" is typed quickly, only the task for
                                // "ann" survives to run.
                                TimerTask searchTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Runs on the Timer's background thread, not the UI
                                        // thread.
                                        startFriendsSearch(newSearchConstraint);
                                    }
                                };
                                startSearchingDelayTimer_.cancel();
                                startSearchingDelayTimer_ = new Timer();
                                startSearchingDelayTimer_.schedule(searchTask, 1000);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                break;
            case Friends:
                title_.setText(R.string.user_list_friends);
                searchFilter_.setVisibility(View.VISIBLE);
                mergeAdapter_ = new MergeAdapter();
                friendshipRequestsAdapter_ = new UsersCursorAdapter(this, launchMode_);
                mergeAdapter_.addAdapter(friendshipRequestsAdapter_);
                friendsAdapter_ = new UsersCursorAdapter(this, launchMode_);
                mergeAdapter_.addAdapter(friendsAdapter_);
                blockedUsersAdapter_ = new UsersCursorAdapter(this, launchMode_);
                mergeAdapter_.addAdapter(blockedUsersAdapter_);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with the list as parent only to get layout parameters; the
                // MergeAdapter, not the list, holds the view.
                otherUsersHeader_ = (TextView) inflater.inflate(R.layout.item_other_users_header, users_, false);
                mergeAdapter_.addView(otherUsersHeader_);
                strangersAdapter_ = new UsersCursorAdapter(this, launchMode_);
                mergeAdapter_.addAdapter(strangersAdapter_);
                users_.setAdapter(mergeAdapter_);
                resetSearchUserList();
                startSearchingDelayTimer_ = new Timer();
                searchFilter_.addTextChangedListener(new TextWatcher() {
                    private String oldSearchConstraint_ = null;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        oldSearchConstraint_ = s.toString().trim();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        showProgress();
                        final String newSearchConstraint = s.toString().trim();
                        searchString_ = newSearchConstraint;
                        resetSearchUserList();
                        if (!newSearchConstraint.equals(oldSearchConstraint_)) {
                            if (newSearchConstraint.isEmpty()) {
                                startSearchingDelayTimer_.cancel();
                                // An empty filter reloads the default friends, friendship requests
                                // and blocked users instead of searching.
                                loadFriendsFriendshipRequestsAndBlockedUsers();
                            } else {
                                TimerTask searchTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // A non-empty filter searches all users, so the strangers
                                        // section can fill in.
                                        startUserSearch(newSearchConstraint);
                                    }
                                };
                                startSearchingDelayTimer_.cancel();
                                startSearchingDelayTimer_ = new Timer();
                                startSearchingDelayTimer_.schedule(searchTask, 1000);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                break;
            case BlockedUsers:
                title_.setText(R.string.user_list_blocked);
                // Blocked-users mode has no filter and no timer, so searchString_ stays empty and
                // every blocked user is listed.
                searchFilter_.setVisibility(View.GONE);
                blockedUsersAdapter_ = new UsersCursorAdapter(this, launchMode_);
                users_.setAdapter(blockedUsersAdapter_);
                resetBlockedUserList();
                break;
            default:
                throw new IllegalStateException("Activity started using unsupported LaunchMode!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and matched by the unregister in onPause, so broadcasts are
        // received only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(searchActionsResiver_, new IntentFilter(UsersSearchService.SEARCH_COMPLETED_ACTION));
        // Each resume requests fresh data for the current mode and filter, so results missed while
        // paused are fetched again.
        switch (launchMode_) {
            case NewChat:
                startFriendsSearch(searchString_);
                break;
            case Friends:
                if (!searchString_.isEmpty()) {
                    startUserSearch(searchString_);
                } else {
                    loadFriendsFriendshipRequestsAndBlockedUsers();
                }
                break;
            case BlockedUsers:
                loadBlockedUsers();
                break;
            default:
                throw new IllegalStateException("Activity started using unsupported LaunchMode!");
        }
        showProgress();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchActionsResiver_);
        // Finishing is checked because a pause alone, such as another activity covering this one,
        // should keep the service running.
        if (isFinishing()) {
            // The search service is stopped only when the activity is really closing, not when it
            // is merely paused. A search still waiting to start is dropped first.
            if (startSearchingDelayTimer_ != null) {
                startSearchingDelayTimer_.cancel();
            }
            stopService(new Intent(this, UsersSearchService.class));
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the untrimmed text as the user typed it.
        outState.putString(SEARCH_CONSTRAINT_KEY, searchFilter_.getText().toString());
    }

    @Override
    protected void onNetworkErrorReceived(MegaFleetService.NetworkErrorType errorType) {
        // A service error ends the loading state before the base class reports it; otherwise the
        // footer would stay up.
        hideProgress();
        super.onNetworkErrorReceived(errorType);
    }

    @Override
    protected void onErrorMessageReceived(String message) {
        hideProgress();
        super.onErrorMessageReceived(message);
    }

    private void showProgress() {
        noResultsMessage_.setVisibility(View.GONE);
        // The count check keeps repeated calls from stacking duplicate progress footers.
        if (users_.getFooterViewsCount() == 0) {
            users_.addFooterView(progressBarPanel_, null, false);
        }
    }

    private void hideProgress() {
        users_.removeFooterView(progressBarPanel_);
        // The "no results" message appears only after loading ends and the list has no rows left.
        if((users_.getAdapter() != null) && (users_.getAdapter().getCount() == 0)) {
            noResultsMessage_.setVisibility(View.VISIBLE);
        }
    }

    /**
     * changeCursor closes the previous cursor, so repeated resets don't leak cursors.
     */
    private void resetNewChatUserList() {
        if (friendsAdapter_ != null) {
            Cursor newChatCursor = UsersTableHelper.getFriendListByKeyword(this, searchString_);
            friendsAdapter_.changeCursor(newChatCursor);
        }
    }

    private void resetSearchUserList() {
        // All four adapters exist only in Friends mode, so this does nothing in the other modes.
        if (friendsAdapter_ != null && friendshipRequestsAdapter_ != null && strangersAdapter_ != null && blockedUsersAdapter_ != null) {
            // Reload default users list
            Cursor defaultFriendsCursor = UsersTableHelper.getFriendListByKeyword(this, searchString_);
            friendsAdapter_.changeCursor(defaultFriendsCursor);
            Cursor defaultFriendshipRequestsCursor = UsersTableHelper.getFriendshipRequestsListByKeyword(this, searchString_);
            friendshipRequestsAdapter_.changeCursor(defaultFriendshipRequestsCursor);
            Cursor blockedUsersRequestsCursor = UsersTableHelper.getBlockedUserList(this, searchString_);
            blockedUsersAdapter_.changeCursor(blockedUsersRequestsCursor);
            // With no keyword, strangers are not listed and their header is hidden.
            if (searchString_.isEmpty()) {
                mergeAdapter_.setActive(otherUsersHeader_, false);
                strangersAdapter_.changeCursor(null);
            } else {
                Cursor strangersCursor = UsersTableHelper.getStrangersListByKeyword(this, searchString_);
                // The header is shown only when the strangers query returns at least one row, so
                // an empty section has no label.
                boolean strangersFound = strangersCursor.getCount() > 0;
                mergeAdapter_.setActive(otherUsersHeader_, strangersFound);
                strangersAdapter_.changeCursor(strangersCursor);
            }
        }
    }

    /**
     * Used in BlockedUsers mode, and in no other, where searchString_ is always empty.
     */
    private void resetBlockedUserList() {
        if (blockedUsersAdapter_ != null) {
            Cursor blockedUsersCursor = UsersTableHelper.getBlockedUserList(this, searchString_);
            blockedUsersAdapter_.changeCursor(blockedUsersCursor);
        }
    }

    /**
     * startService passes each new intent to the service whether or not it is already running.
     */
    private void startFriendsSearch(String keyword) {
        Intent intent = UsersSearchService.creatSearchFriendsIntent(this, keyword);
        startService(intent);
    }

    private void startUserSearch(String keyword) {
        Intent intent = UsersSearchService.creatUserSearchIntent(this, keyword);
        startService(intent);
    }

    private void loadFriendsFriendshipRequestsAndBlockedUsers() {
        Intent intent = UsersSearchService.creatLoadFriendsFriendshipRequestsAndBlockedUsersIntent(this);
        startService(intent);
    }

    private void loadBlockedUsers() {
        Intent intent = UsersSearchService.creatLoadBlockedUsersIntent(this);
        startService(intent);
    }

    /**
     * Finishing here makes onPause cancel any pending search and stop the service.
     */
    public void onBackClick(View view) {
        finish();
    }
}
