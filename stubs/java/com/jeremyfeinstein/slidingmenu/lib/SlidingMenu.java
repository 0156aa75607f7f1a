// Stand-in for jfeinstein's SlidingMenu: wraps the activity's window content and lays the menu
// layout over it on one side, leaving the behind offset of the content in sight. It is opened and
// closed by code (no dragging); a touch on the content still in sight closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int RIGHT = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;

    private int mode_;
    private int behindOffset_;
    private View menu_;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        mode_ = mode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset_ = getResources().getDimensionPixelSize(resId);
    }

    /** Dragging the content is not supported, so every touch mode acts as TOUCHMODE_NONE. */
    public void setTouchModeAbove(int mode) {
    }

    /** Puts this menu between the window's decor view and its content (only SLIDING_WINDOW). */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this, 0);
    }

    /** Inflates the menu with the activity as context, so its views and onClick handlers reach it. */
    public void setMenu(int layoutRes) {
        menu_ = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                mode_ == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        if (mode_ == RIGHT) {
            params.leftMargin = behindOffset_;
        } else {
            params.rightMargin = behindOffset_;
        }
        menu_.setClickable(true);
        menu_.setVisibility(GONE);
        addView(menu_, params);
    }

    public boolean isMenuShowing() {
        return menu_ != null && menu_.getVisibility() == VISIBLE;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        menu_.setVisibility(VISIBLE);
    }

    public void showContent() {
        if (menu_ != null) {
            menu_.setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isMenuShowing() && (event.getX() < menu_.getLeft() || event.getX() > menu_.getRight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isMenuShowing() && event.getActionMasked() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return isMenuShowing() || super.onTouchEvent(event);
    }
}
