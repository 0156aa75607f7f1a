package com.dorbetor.megafleet.activities.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor, which may be null until the first swapCursor. Row i binds
 * with the cursor moved to position i.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor_;

    /**
     * The cursor may be null and is shown as an empty list. This adapter takes ownership and
     * closes it on swap.
     */
    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        cursor_ = cursor;
    }

    public Cursor getCursor() {
        return cursor_;
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as zero rows.
        return cursor_ == null ? 0 : cursor_.getCount();
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // If the cursor cannot move to this position, the holder is left as it was.
        if (cursor_ != null && cursor_.moveToPosition(position)) {
            onBindViewHolder(viewHolder, cursor_);
        }
    }

    /**
     * Shows newCursor and closes the previous one, since callers keep no reference to it.
     */
    public void swapCursor(Cursor newCursor) {
        // Swapping in the same cursor would close the cursor being shown, so it returns early.
        if (newCursor == cursor_) {
            return;
        }
        Cursor oldCursor = cursor_;
        // The field is switched before the old cursor closes, so no bind after this reads a closed
        // cursor. Passing null closes the current cursor and empties the list.
        cursor_ = newCursor;
        notifyDataSetChanged();
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
