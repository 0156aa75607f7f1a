// Stand-in for CWAC's MergeAdapter: one ListAdapter over a sequence of adapters and single-row
// views, in the order they were added; views can be hidden, and the adapters' changes are passed on.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    /** An adapter, or a view shown as one row. */
    private static class Piece {
        final ListAdapter adapter;
        final View view;
        final boolean enabled;
        boolean active = true;
        // Set by find: the first row and the first view type of this piece in the merged adapter.
        int start;
        int firstType;

        Piece(ListAdapter adapter, View view, boolean enabled) {
            this.adapter = adapter;
            this.view = view;
            this.enabled = enabled;
        }

        int getCount() {
            return !active ? 0 : adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> pieces_ = new ArrayList<Piece>();

    private final DataSetObserver observer_ = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces_.add(new Piece(adapter, null, true));
        adapter.registerDataSetObserver(observer_);
        notifyDataSetChanged();
    }

    /** The row is disabled: it can't be clicked or checked. */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        pieces_.add(new Piece(null, view, enabled));
        notifyDataSetChanged();
    }

    /** Shows or hides the row of the given view; a null or unknown view changes nothing. */
    public void setActive(View view, boolean active) {
        for (Piece piece : pieces_) {
            if (piece.view != null && piece.view == view) {
                piece.active = active;
            }
        }
        notifyDataSetChanged();
    }

    private Piece find(int position) {
        int start = 0;
        int types = 0;
        for (Piece piece : pieces_) {
            if (position < start + piece.getCount()) {
                piece.start = start;
                piece.firstType = types;
                return piece;
            }
            start += piece.getCount();
            types += piece.adapter != null ? piece.adapter.getViewTypeCount() : 0;
        }
        throw new IndexOutOfBoundsException("No row " + position + " in " + start + " rows");
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : pieces_) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Piece piece = find(position);
        return piece.adapter != null ? piece.adapter.getItem(position - piece.start) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        Piece piece = find(position);
        return piece.adapter != null ? piece.adapter.getItemId(position - piece.start) : -1;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Piece piece : pieces_) {
            count += piece.adapter != null ? piece.adapter.getViewTypeCount() : 0;
        }
        return Math.max(count, 1);
    }

    /** Each adapter's types follow those of the adapters before it; a view row is never recycled. */
    @Override
    public int getItemViewType(int position) {
        Piece piece = find(position);
        if (piece.adapter == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = piece.adapter.getItemViewType(position - piece.start);
        return type < 0 ? type : piece.firstType + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Piece piece = find(position);
        return piece.adapter != null ? piece.adapter.isEnabled(position - piece.start) : piece.enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Piece piece = find(position);
        return piece.adapter != null ? piece.adapter.getView(position - piece.start, convertView, parent)
                : piece.view;
    }
}
