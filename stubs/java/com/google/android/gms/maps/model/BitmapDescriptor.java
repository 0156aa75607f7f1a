// Stand-in for Play services' BitmapDescriptor: a marker image, a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class BitmapDescriptor {

    private final Bitmap bitmap_;
    private final int resourceId_;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        bitmap_ = bitmap;
        resourceId_ = resourceId;
    }

    /** Shows the image in the view (used by the stand-in map). */
    public void applyTo(ImageView view) {
        if (bitmap_ != null) {
            view.setImageBitmap(bitmap_);
        } else {
            view.setImageResource(resourceId_);
        }
    }
}
