// Stand-in for daimajia's SwipeLayout: the last child is the surface and the first the bottom view.
// Swiping the surface sideways uncovers the bottom view, which is hidden while the surface is closed.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    private final int touchSlop_;
    private float downX_;
    private float startTranslation_;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop_ = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getBottomView().setVisibility(INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX_ = event.getX();
            startTranslation_ = getSurfaceView().getTranslationX();
        }
        boolean swiping = event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX_) > touchSlop_;
        if (swiping) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
    }

    /** Follows the finger to the left by up to the bottom view's width, then opens or closes. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getBottomView().getWidth();
        float translation = Math.max(-width, Math.min(0, startTranslation_ + event.getX() - downX_));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX_ = event.getX();
                startTranslation_ = getSurfaceView().getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                getSurfaceView().setTranslationX(translation);
                getBottomView().setVisibility(translation < 0 ? VISIBLE : INVISIBLE);
                break;
            default:
                boolean open = translation < -width / 2f;
                getSurfaceView().setTranslationX(open ? -width : 0);
                getBottomView().setVisibility(open ? VISIBLE : INVISIBLE);
                break;
        }
        return true;
    }
}
