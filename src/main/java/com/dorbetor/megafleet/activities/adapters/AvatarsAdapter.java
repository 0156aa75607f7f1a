package com.dorbetor.megafleet.activities.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.Avatar;

/**
 * Rows of default avatars: each a checkable title with the avatar's picture beside it, so the
 * list's single choice marks the current avatar.
 */
public class AvatarsAdapter extends ArrayAdapter<Avatar> {
    private int iconSize_;

    public AvatarsAdapter(Context context) {
        super(context, R.layout.item_avatar);
        // The pictures are sized like launcher icons, in pixels for this screen's density.
        iconSize_ = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates item_avatar or reuses convertView, so that layout's root must be
        // a TextView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        Avatar avatar = getItem(position);

        row.setText(avatar.getTitle());
        Drawable picture = getContext().getResources().getDrawable(avatar.getResourceId());
        // setCompoundDrawables draws a drawable within its own bounds, and a freshly loaded one
        // may have none. The bounds must be set first.
        picture.setBounds(0, 0, iconSize_, iconSize_);
        row.setCompoundDrawables(picture, null, null, null);
        return row;
    }
}
