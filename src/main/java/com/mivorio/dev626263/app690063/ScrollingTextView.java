/*
 * Makes a TextView behave as if it always has focus, so TextView behaviour that depends on focus,
 * such as a marquee scroll, keeps running. Focus and window-focus losses are never passed to the
 * superclass, while gains are.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context c) {
        super(c);
    }

    public ScrollingTextView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public ScrollingTextView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    /**
     * Reporting true regardless of the real focus state is what keeps focus-dependent TextView
     * behaviour active when another view holds focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Only gains are forwarded, so the superclass never processes a loss of focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
