/*
 * Adds spacing and a theme divider between items of a linear RecyclerView, letting each view
 * holder decide whether its divider shows. getItemOffsets reserves room for the divider and the
 * padding, and onDraw paints the divider at the leading edge of that room. Both methods skip
 * position 0 and ask shouldDrawDivider, so the reserved space and the drawn dividers stay in step.
 * With hasHeader set, position 1 is treated as the first real item and gets extra leading spacing,
 * while the last item gets trailing spacing.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by a ViewHolder to choose its own divider; holders that do not implement it fall
     * back to selectableByDefault.
     */
    public interface DividerVisibility {
        /**
         * Checks whether the divider for the current view should be drawn.
         *
         * @return true if divider should be drawn for this view
         */
        boolean isDividerVisible();
    }

    private int orientation;
    private Drawable divider;
    private int spacing;
    private boolean selectableByDefault;
    private boolean hasHeader;
    private int padding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider drawable comes from the theme's listDivider attribute, so its size is the
        // drawable's intrinsic width or height.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants are accepted, because every later branch
        // treats any non-VERTICAL value as horizontal.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.orientation = orientation;
        }

        this.hasHeader = true;

        Resources res = context.getResources();
        padding = res.getDimensionPixelOffset(R.dimen.material_padding);
        // Edge spacing and divider padding share one dimension, so both read from
        // material_padding.
        spacing = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spacingBefore = 0;
        int spacingAfter = 0;
        final int position = parent.getChildLayoutPosition(view);
        // The header at position 0 is skipped, so with hasHeader true the item at position 1 gets
        // the leading spacing.
        final boolean isFirstItem = position == (hasHeader ? 1 : 0);
        final boolean isLastItem = position == parent.getAdapter().getItemCount() - 1;
        if (isFirstItem) {
            spacingBefore = spacing;
        } else if (isLastItem) {
            spacingAfter = spacing;
        }

        if (position > 0 && shouldDrawDivider(view, parent)) {
            // With padding 16 and a divider 2 high, a middle item gets a top offset of 2 + 16 =
            // 18, and the item at position 1 gets 2 + 16 + 16 = 34.
            spacingBefore += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + spacingBefore, 0, spacingAfter);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + spacingBefore, 0, spacingAfter, 0);
            }
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, spacingBefore, 0, spacingAfter);
        } else {
            outRect.set(spacingBefore, 0, spacingAfter, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // As in getItemOffsets, position 0 never gets a divider.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Starting at the decorated top minus the margin puts the divider at the top
                    // of the offset reserved in getItemOffsets, ahead of the padding; adding 0.5
                    // before the int cast rounds the translation so the divider follows animating
                    // items.
                    final int top = parent.getLayoutManager().getDecoratedTop(child) - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement on the horizontal axis, at the left of the reserved offset.
                    final int left = parent.getLayoutManager().getDecoratedLeft(child) - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Called by both getItemOffsets and onDraw, so the space a holder reserves always matches
     * whether its divider is painted.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerVisibility) {
            return ((DividerVisibility) holder).isDividerVisible();
        }
        return selectableByDefault;
    }
}
