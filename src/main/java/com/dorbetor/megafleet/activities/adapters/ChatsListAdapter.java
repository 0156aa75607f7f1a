/*
 * Shows chat rows from a database cursor in a RecyclerView, building a ChatItem from the cursor's
 * current row on each bind. Each row shows the opponent's name, avatar, last message, an
 * unread-count badge and a locate button. When the opponent is visible, that button opens the map
 * at the stored position. Taps on the row body and on the delete button don't use the bound
 * ChatItem. They move the shared cursor to the holder's current adapter position and pass that
 * row's chat_id column to the click or remove listener from the constructor.
 */
package com.dorbetor.megafleet.activities.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.MapActivity;
import com.dorbetor.megafleet.java.models.ChatItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsListAdapter extends CursorRecyclerViewAdapter<ChatsListAdapter.ViewHolder> {

    private final Context context_;
    private OnChatItemClickListener listener_;
    private OnChatItemRemoveListener onChatItemRemoveListener_;

    /**
     * Either listener may be null; each tap handler checks before calling it.
     */
    public ChatsListAdapter(Context context, Cursor cursor,
                            OnChatItemClickListener listener,
                            OnChatItemRemoveListener removeListener) {
        super(context, cursor);
        context_ = context;
        listener_ = listener;
        onChatItemRemoveListener_ = removeListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate the custom layout
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat, parent, Boolean.FALSE);

        // Return a new holder instance
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {

        // Built once per bind and captured by the locate listener below, so that listener sees
        // this row's values as they were at bind time.
        final ChatItem chatItem = ChatItem.getChatInfoFromCursor(context_, cursor);

        viewHolder.nicknameTextView.setText(chatItem.getOpponentName());
        ImageLoader.getInstance().displayImage(chatItem.getAvatarUrl(), viewHolder.avatarImageView);

        // Holders are recycled, so each branch sets both the icon and clickability rather than
        // relying on earlier values.
        if (chatItem.isOpponentVisible()) {
            viewHolder.locationStatusButton.setImageResource(R.drawable.img_locate_on);
            viewHolder.locationStatusButton.setClickable(Boolean.TRUE);
        } else {
            viewHolder.locationStatusButton.setImageResource(R.drawable.img_locate_off);
            viewHolder.locationStatusButton.setClickable(Boolean.FALSE);
        }

        // A fresh listener is set on every bind so it captures this row's chatItem, not one left
        // on a recycled holder. The position string must be a JSON object with numeric Latitude
        // and Longitude fields.
        viewHolder.locationStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatItem.isOpponentVisible()) {

                    try {
                        JSONObject json = new JSONObject(chatItem.getPositionJsonString());
                        double lat = json.getDouble("Latitude");
                        double lng = json.getDouble("Longitude");

                        // A zero in either coordinate counts as no known position and opens
                        // nothing; latitude 0 with longitude 30.5 is ignored.
                        if (lat != .0 && lng != .0) {
                            context_.startActivity(MapActivity.createIntent(context_, new LatLng(lat, lng)));
                        }
                    } catch (JSONException e) {
                        Log.e("MegaFleet", "Wrong formatted JSON:" + e.getMessage());
                        return;
                    }

                    return;
                }
            }
        });

        viewHolder.lastMessageTextView.setText(chatItem.getLastMessage());
        // Zero or a negative count hides the badge; a count of 3 shows "3". Both branches set
        // visibility so a recycled holder never keeps a stale badge.
        if (chatItem.getNewMsgsCount() > 0) {
            viewHolder.newMessagesBadge.setVisibility(View.VISIBLE);
            viewHolder.newMessagesBadge.setText(Integer.toString(chatItem.getNewMsgsCount()));
        } else
            viewHolder.newMessagesBadge.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // Counts rows directly from the cursor, so getCursor must return a cursor whenever the
        // list asks for its size.
        return getCursor().getCount();
    }

    /**
     * Receives the chat_id column value of the tapped row.
     */
    public interface OnChatItemClickListener {
        void onClick(String orderUID);
    }

    /**
     * Receives the chat_id column value of the row whose delete button was pressed.
     */
    public interface OnChatItemRemoveListener {
        void onRemove(String orderUID);
    }

    /**
     * Looks up each row's views once. The click handlers set here read the cursor at tap time, so
     * they stay correct after the holder is rebound to another row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nicknameTextView;
        public TextView lastMessageTextView;
        public TextView newMessagesBadge;

        public ImageButton locationStatusButton;
        public ImageView avatarImageView;

        public LinearLayout linearLayout;
        public SwipeLayout swipeLayout;
        public Button deleteButton;

        public ViewHolder(View view) {
            super(view);
            view.setClickable(Boolean.TRUE);

            // itemView is the same view passed to super, set by the base ViewHolder constructor.
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            deleteButton = (Button) itemView.findViewById(R.id.delete);

            nicknameTextView = (TextView) view.findViewById(R.id.opponentName);
            avatarImageView = (ImageView) view.findViewById(R.id.avatar);
            locationStatusButton = (ImageButton) view.findViewById(R.id.locateMarker);
            lastMessageTextView = (TextView) view.findViewById(R.id.lastMessage);
            newMessagesBadge = (TextView) view.findViewById(R.id.newMessagesBadge);
            linearLayout = (LinearLayout) view.findViewById(R.id.itemInfo);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();

                    // Check if an item was deleted, but the user clicked it before the UI removed it
                    if (position != RecyclerView.NO_POSITION) {
                        Cursor cursor = getCursor();
                        // Repositions the adapter's shared cursor so this row's chat_id column can
                        // be read.
                        cursor.moveToPosition(position);
                        final String chatIdOnServer = cursor.getString(cursor.getColumnIndex("chat_id"));

                        if (listener_ != null) {
                            listener_.onClick(chatIdOnServer);
                        }
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onChatItemRemoveListener_ != null) {

                        // Here the moveToPosition result is the guard: for NO_POSITION (-1) or any
                        // other position outside the cursor it returns false, and the remove
                        // listener is not called.
                        final int position = getAdapterPosition();
                        Cursor cursor = getCursor();
                        if (cursor.moveToPosition(position)) {
                            final String chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
                            onChatItemRemoveListener_.onRemove(chatId);
                        }
                    }
                }
            });
        }
    }
}
