/*
 * Adds the package-visible activeView field to a plain ViewPager; nothing in this class reads or
 * writes it.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo viewer's pager. activeView is the page view that holds the touch; the viewer clears it
 * when another page is selected.
 */
public class PhotoViewPager extends ViewPager {
    View activeView;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
