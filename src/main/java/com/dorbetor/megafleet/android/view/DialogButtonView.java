/*
 * A compound button made of an image and a label, filled from android:src and android:text when it
 * is built from XML. Its setters change that image and label after construction.
 */
package com.dorbetor.megafleet.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbetor.megafleet.R;

public class DialogButtonView extends LinearLayout {

    private ImageView pictureImageView_;
    private TextView nameTextView_;

    /**
     * This constructor inflates nothing, so the image and label fields stay null and the setters
     * cannot be used.
     */
    public DialogButtonView(Context context) {
        super(context);
    }

    public DialogButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addAttributes(context, attrs);
    }

    /**
     * Setting an image also makes it visible, in case it was hidden.
     */
    public void setImageResource(int resourceId) {
        pictureImageView_.setVisibility(View.VISIBLE);
        pictureImageView_.setImageResource(resourceId);
    }

    public void setImageVisibility(int visibility) {
        pictureImageView_.setVisibility(visibility);
    }

    public void setTitle(String title) {
        nameTextView_.setText(title);
    }

    public void setTextColor(int color) {
        nameTextView_.setTextColor(color);
    }

    private void addAttributes(Context context, AttributeSet attrs) {

        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.DialogButtonView);

        LayoutInflater.from(context).inflate(R.layout.item_button_incident_dialog, this, true);

        pictureImageView_ = (ImageView) findViewById(R.id.item_dialog_button_image);
        nameTextView_ = (TextView) findViewById(R.id.item_dialog_button_text_view);

        // The image is only made visible when a src was given. With no text attribute, text is
        // null and the label is set to that.
        Drawable drawablePicture = attrsArray.getDrawable(R.styleable.DialogButtonView_android_src);
        String text = attrsArray.getString(R.styleable.DialogButtonView_android_text);

        if (drawablePicture != null) {
            pictureImageView_.setVisibility(View.VISIBLE);
            pictureImageView_.setImageDrawable(drawablePicture);
        }
        nameTextView_.setText(text);

        // The typed array must be recycled once its values are read.
        attrsArray.recycle();

    }
}
