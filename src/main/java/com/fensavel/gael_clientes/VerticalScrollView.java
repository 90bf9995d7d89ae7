/*
 * ScrollView that never intercepts touches from its children. Down and cancel events only update
 * its own scroll tracking, and it scrolls from touches reaching its own onTouchEvent, which always
 * reports them as consumed.
 */
package com.fensavel.gael_clientes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Feeds down/cancel events to the scroll view but never intercepts, so children keep their touches.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                break;
        }

        return false;

    }

    /**
     * Returns true whatever the superclass returns, so the view keeps receiving the rest of any
     * gesture it starts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }
}
