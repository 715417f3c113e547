/*
 * Shows distance achievements as exactly two cells, both driven by the completed count from the
 * grade result and the scheme's ordered distance entries. Position 0 is a header with the title
 * and image of the highest distance entry completed so far. Position 1 is a standard cell for the
 * next entry to reach, or the last entry once all are completed. Progress compares the total
 * distance from the progress object against the entry value scaled by 1000.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeEntry;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.achievements.LocalizableStrings;
import com.draberel.antiradarbasemodule.logic.common.ImageLoader;

public class AchievmentDistanceSection extends AchievmentDefaultSection
{
    public AchievmentDistanceSection(AchievementGradeScheme scheme, AchievementGradeCalculationResult gradeResult,
                                     AchievementProgress progress, Context context)
    {
        super(scheme, gradeResult, progress, context);
    }

    @Override
    public int getCellsCount()
    {
        // Fixed at one header plus one goal cell, regardless of how many distance entries the
        // scheme has.
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder cellFor(ViewGroup parent, int viewType)
    {
        // Only view type 0 gets the header layout, so the view type supplied for position 0 must
        // be 0 to match the cast in bindView.
        if (viewType == 0)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_achievment_distance_header, parent, false);

            return new DistanceHeaderCellHolder(view);
        }
        else
        {
            return super.cellFor(parent, viewType);
        }
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, int position)
    {
        // Position 0 is cast to the header holder and every other position to the standard holder;
        // a mismatch with cellFor throws ClassCastException.
        if (position == 0)
        {
            final DistanceHeaderCellHolder holder = (DistanceHeaderCellHolder)viewHolder;
            bindHeaderCell(holder);
        }
        else
        {
            final AchievmentDefaultCellHolder holder = (AchievmentDefaultCellHolder)viewHolder;
            bindDefaultCell(holder);
        }
    }

    private void bindHeaderCell(final DistanceHeaderCellHolder holder)
    {
        int completedDistanceCount = gradeResult.getCompletedDistanceEntryCount();

        // The completed count is one-based, so count - 1 is the last completed entry. With 3
        // completed, index 2 is shown. With none completed, the header is left as laid out.
        if (completedDistanceCount == 0)
        {
            return;
        }
        AchievementGradeEntry gradeEntry = (AchievementGradeEntry)scheme.getDistanceEntries().get(completedDistanceCount - 1);
        holder.rankName.setText(LocalizableStrings.currentLocaleString(gradeEntry.getLocalizableTitle()));

        String urlString = gradeEntry.getImageURL().toString();

        // The rank image is applied when the loader calls back.
        imageLoader.downloadImage(urlString, new ImageLoader.LoadHandler()
        {
            @Override
            public void didLoadImage(Bitmap image)
            {
                holder.imageView.setImageBitmap(image);
            }
        });
    }

    private void bindDefaultCell(final AchievmentDefaultCellHolder holder)
    {
        AchievementGradeEntry gradeEntry;

        // The completed count doubles as the index of the next unreached entry: with 2 of 5 done,
        // index 2 (the third entry) is shown greyed out. When all are done there is no next entry,
        // so the last one is shown in colour.
        if (gradeResult.getCompletedDistanceEntryCount() == scheme.getDistanceEntries().size())
        {
            gradeEntry = (AchievementGradeEntry)scheme.getDistanceEntries().get(scheme.getDistanceEntries().size() - 1);
            holder.mAchievmentImageView.clearColorFilter();
        }
        else
        {
            gradeEntry = (AchievementGradeEntry)scheme.getDistanceEntries().get(gradeResult.getCompletedDistanceEntryCount());

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.mAchievmentImageView.setColorFilter(filter);
        }

        holder.mAchievmentName.setText(LocalizableStrings.currentLocaleString(gradeEntry.getLocalizableTitle()));

        String description = String.format(context.getString(R.string.DistanceDescription), gradeEntry.getValue());

        holder.mAchievmentDescription.setText(description);

        // Entry values are in thousands of the distance unit. For a value of 50 and a distance of
        // 12345.6 the bar runs 12345 of 50000 and the text reads "12 / 50", both truncated toward
        // zero.
        int currentValue = (int)progress.getTotalDistance();
        // The product fits an int only for entry values up to 2147483.
        int maxValue = gradeEntry.getValue() * 1000;

        holder.mAchievmentProgress.setMax(maxValue);
        holder.mAchievmentProgress.setProgress(currentValue);

        String progressTextValue = ((int)(progress.getTotalDistance() / 1000.0)) + " / " + gradeEntry.getValue();
        holder.mAchievmentProgressText.setText(progressTextValue);

        String urlString = gradeEntry.getImageURL().toString();

        // The colour filter chosen above stays on the ImageView, so it also applies to the bitmap
        // set here.
        imageLoader.downloadImage(urlString, new ImageLoader.LoadHandler()
        {
            @Override
            public void didLoadImage(Bitmap image)
            {
                holder.mAchievmentImageView.setImageBitmap(image);
            }
        });
    }

    /**
     * Holder for the header layout, caching its rank title and rank image views.
     */
    public class DistanceHeaderCellHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        public final TextView rankName;
        public final ImageView imageView;

        public DistanceHeaderCellHolder(View view)
        {
            super(view);

            mView = view;

            rankName = (TextView)view.findViewById(R.id.rankName);
            imageView = (ImageView)view.findViewById(R.id.rankImage);
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + rankName.getText() + "'";
        }
    }
}
