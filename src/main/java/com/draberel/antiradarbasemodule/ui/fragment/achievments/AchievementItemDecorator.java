/*
 * Decorates the achievements list in two ways: it pushes the first row of each section after the
 * first down by a fixed gap, and it draws a divider drawable under every visible child. Rows and
 * sections come from the adapter's indexPathForPosition, so the offsets follow the same flattening
 * the adapter uses.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;

public class AchievementItemDecorator extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private final int sectionPadding;
    private final AchievementItemAdapter adapter;

    public AchievementItemDecorator(final int sectionPadding, AchievementItemAdapter adapter, Context context) {
        this.sectionPadding = sectionPadding;
        this.adapter = adapter;
        mDivider = context.getResources().getDrawable(R.drawable.achievments_cell_divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        AchievementItemAdapter.IndexPath indexPath = adapter.indexPathForPosition(position);
        // Only the first row of a section after section 0 gets a top gap. For that row the left,
        // right and bottom offsets are copied from the view's own padding. All other rows keep the
        // offsets left by the superclass.
        if (position != RecyclerView.NO_POSITION) {
            if (indexPath.section != 0 && indexPath.row == 0) {
                outRect.set(view.getPaddingLeft(), sectionPadding, view.getPaddingRight(), view.getPaddingBottom());
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Each divider spans the parent's width inside its padding and starts just below the
            // child's bottom margin, with the drawable's intrinsic height. Drawing over runs after
            // the children, so the dividers sit on top of them.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
