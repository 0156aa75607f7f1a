/*
 * Shows the locally stored chats in a list and refreshes them from the server each time the screen
 * comes to the foreground. onResume shows the cached rows from ChatsTableHelper at once, opens a
 * loading dialog and starts ChatsInfoUpdateService. A local broadcast receiver, registered only
 * between onResume and onPause, loads a fresh cursor and closes the dialog when
 * RESET_COMPLETED_ACTION arrives. Tapping a chat opens ChatActivity, and removing one asks the
 * service to leave that chat. The base activity's error callbacks also close the dialog so a
 * failure does not leave it on screen.
 */
package com.dorbetor.megafleet.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.adapters.ChatsListAdapter;
import com.dorbetor.megafleet.content.database.ChatsTableHelper;
import com.dorbetor.megafleet.content.services.ChatsInfoUpdateService;
import com.dorbetor.megafleet.content.services.MegaFleetService;
import com.dorbetor.megafleet.java.models.MegafleetDialog;

import jp.wasabeef.recyclerview.animators.FadeInLeftAnimator;

public class ChatListActivity extends MegaFleetActivity {

    private static final String TAG = "MegaFleet - " + ChatListActivity.class.getName();

    /**
     * Extra key under which createIntent(Activity, String) stores the chat's server-side id.
     */
    private static final String EXTRA_ID_ON_SERVER = "EXTRA_ID_ON_SERVER";

    private RecyclerView chatsRecyclerView_;
    private ChatsListAdapter adapter_;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it reacts to
     * service broadcasts only while this screen is in the foreground.
     */
    private BroadcastReceiver chatActionReciver_;

    /**
     * Shown while a refresh or leave request runs; closed by the completion broadcast or by an
     * error callback.
     */
    private MegafleetDialog loadingDialog_;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, ChatListActivity.class);
    }

    public static Intent createIntent(Activity activity, String chatIdOnServer) {
        Intent intent = new Intent(activity, ChatListActivity.class);
        intent.putExtra(EXTRA_ID_ON_SERVER, chatIdOnServer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_chat_list);

        loadingDialog_ = MegafleetDialog.createDialog(this, R.layout.dlg_loading);
        // Not cancelable, so back cannot dismiss it while the service works; only hideProgressBar
        // closes it.
        loadingDialog_.setCancelable(false);

        chatsRecyclerView_ = (RecyclerView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        // The adapter starts with a null cursor; onResume supplies the first real one.
        adapter_ = new ChatsListAdapter(this, null, new ChatsListAdapter.OnChatItemClickListener() {
            @Override
            public void onClick(String chatIdOnServer) {
                startActivity(ChatActivity.createOpenChatIntent(ChatListActivity.this, chatIdOnServer));
            }
        }, new ChatsListAdapter.OnChatItemRemoveListener() {
            @Override
            public void onRemove(String chatIdOnServer) {
                // The dialog stays up until the receiver gets RESET_COMPLETED_ACTION or an error
                // callback runs.
                showProgressBar();
                startService(ChatsInfoUpdateService.createLeaveChatIntent(ChatListActivity.this, chatIdOnServer));
            }
        });
        chatsRecyclerView_.setLayoutManager(layoutManager);
        chatsRecyclerView_.setItemAnimator(new FadeInLeftAnimator());
        chatsRecyclerView_.setAdapter(adapter_);

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };

        chatsRecyclerView_.setOnScrollListener(onScrollListener);
        chatActionReciver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (action.equals(ChatsInfoUpdateService.RESET_COMPLETED_ACTION)) {
                    // Re-reads every chat from the local table so the list shows what the service
                    // wrote, then closes the dialog.
                    adapter_.swapCursor(ChatsTableHelper.getAllChatsInfo(ChatListActivity.this));
                    hideProgressBar();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        // Registering before the service starts means the completion broadcast cannot arrive
        // before anything listens for it.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatActionReciver_, new IntentFilter(ChatsInfoUpdateService.RESET_COMPLETED_ACTION));
        showProgressBar();
        // Shows the cached rows right away while the server refresh runs in the background.
        adapter_.swapCursor(ChatsTableHelper.getAllChatsInfo(this));
        startService(ChatsInfoUpdateService.createUpdateAllChatsInfoIntent(this));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // A broadcast sent while paused is missed, but the next onResume reloads the table and
        // restarts the refresh anyway.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatActionReciver_);
        super.onPause();
    }

    @Override
    protected void onErrorMessageReceived(String errorMessage) {
        // Closes the non-cancelable dialog before the base class handles the error, otherwise a
        // failed refresh would leave it blocking the screen.
        hideProgressBar();
        super.onErrorMessageReceived(errorMessage);
    }

    @Override
    protected void onNetworkErrorReceived(MegaFleetService.NetworkErrorType errorType) {
        hideProgressBar();
        super.onNetworkErrorReceived(errorType);
    }

    public void onNewChatClicked(View view){
        Intent intent = UserListActivity.createIntent(this, UserListActivity.LaunchMode.NewChat);
        startActivity(intent);
    }

    public void onBackClick(View view){
        finish();
    }

    public void showProgressBar(){
        loadingDialog_.show();
    }

    public void hideProgressBar(){
        loadingDialog_.cancel();
    }
}
