/*
 * Spaces and draws a divider drawable between items of a RecyclerView laid out in one direction,
 * deciding per item whether a divider is shown. A view holder implementing DividerProvider chooses
 * for itself; other holders fall back to defaultDivider, which this class never assigns, so it
 * stays false. getItemOffsets reserves the divider's thickness plus padding before each divided
 * item, and onDraw then paints the divider right against that item's margin edge. Both use the
 * same isDividerVisible check, so the reserved space and the drawn dividers stay in step.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The item at index 0 is treated as a header, since hasHeader is set true in the constructor and
 * nothing clears it.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int dividerPadding;
    private int dividerSpacing;
    private boolean defaultDivider;
    private int orientation;
    private boolean hasHeader;

    /**
     * Implemented by view holders that choose whether a divider appears before their item.
     */
    public interface DividerProvider {
        boolean isDividerEnabled();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's android.R.attr.listDivider drawable. The divider is used unchecked in
        // getItemOffsets and onDraw.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;

        // Padding and the outer spacing share one dimension value, so a change to
        // R.dimen.material_padding moves both.
        dividerPadding = (int) context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerSpacing = dividerPadding;
    }

    private boolean isDividerVisible(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerProvider) {
            return ((DividerProvider) holder).isDividerEnabled();
        }
        return defaultDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The adapter must be non-null here, since getItemCount is called on it directly.
        int position = parent.getChildLayoutPosition(view);
        int childCount = parent.getAdapter().getItemCount();

        int top = 0, bottom = 0;
        // The first content item (index 1 with a header) gets leading spacing and the last item
        // gets trailing spacing. A single content item that is also last gets only the leading
        // spacing, because this is an else-if.
        if (position == (hasHeader ? 1 : 0)) {
            top = dividerSpacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottom = dividerSpacing;
        }

        // we have content before us and we have a divider
        if (position > 0 && isDividerVisible(view, parent)) {
            // make space for divider above view
            int offset = top + dividerPadding;
            // Example: vertical, divider height 2, padding 16, spacing 16. Middle item: top offset
            // 2+0+16=18. First content item: 2+16+16=34. Last item: top 18 and bottom 16.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + offset, 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + offset, 0, bottom, 0);
            }
        } else {
            // no divider above us
            if (orientation == LinearLayoutManager.VERTICAL) {
                // In horizontal mode the "top" and "bottom" values become the left and right
                // offsets.
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    /**
     * Index 1 is the first drawn, so the first attached child never gets a divider. Each divider
     * sits just before the child's margin edge plus its translation, so it follows item animations.
     * The +0.5f rounds to the nearest pixel.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int ty = (int) (child.getTranslationY() + 0.5f);
                    // Example: child top 100, topMargin 0, height 2, no translation gives a
                    // divider from 98 to 100. The reserved padding therefore lies before the
                    // divider, and the divider touches its own item.
                    final int top = child.getTop() - params.topMargin - height + ty;
                    divider.setBounds(left, top, right, top + height);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int width = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int tx = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin - width + tx;
                    divider.setBounds(left, top, left + width, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
