/*
 * Decorates the achievements list in two ways. It adds a top offset of sectionPadding before the
 * first row of each section after the first, asking the adapter to map positions to sections. It
 * also draws the divider drawable under every visible child, on top of the item views.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.draberel.antiradarbasemodule.R;

public class AchievmentItemDecorator extends RecyclerView.ItemDecoration {

    private final int sectionPadding;
    private final AchievmentItemAdapter adapter;
    private Drawable mDivider;

    public AchievmentItemDecorator(int sectionPadding, AchievmentItemAdapter adapter, Context context) {
        this.sectionPadding = sectionPadding;
        this.adapter = adapter;
        this.mDivider = context.getResources().getDrawable(R.drawable.achievments_cell_divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        AchievmentItemAdapter.IndexPath path = adapter.indexPathForPosition(position);
        // Only the first item of every section after the first one
        // gets the section padding on top
        if (position == RecyclerView.NO_POSITION ||
                path.section == 0 || path.row != 0) {
            return;
        }

        // Left, right and bottom reuse the view's own padding values, so with sectionPadding 24
        // the first row of section 1 gets a top offset of 24 px.
        outRect.set(view.getPaddingLeft(), sectionPadding, view.getPaddingRight(), view.getPaddingBottom());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The divider spans the RecyclerView's inner width, between its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Only children currently attached are visited, so a divider is drawn for each visible
        // row, including the last.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Each divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
