/*
 * Binds a single cell for the scheme's one upgrade entry. Progress is binary. When the grade
 * result reports the upgrade done, the bar is full and the completed text is shown; otherwise the
 * bar is empty, the not-completed text is shown and the image is greyed. Holder creation comes
 * from the default section.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeEntry;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.achievements.LocalizableStrings;
import com.draberel.antiradarbasemodule.logic.common.ImageLoader;

public class AchievmentUpgradeSection extends AchievmentDefaultSection
{
    public AchievmentUpgradeSection(AchievementGradeScheme scheme, AchievementGradeCalculationResult gradeResult,
                                    AchievementProgress progress, Context context)
    {
        super(scheme, gradeResult, progress, context);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, int position)
    {
        final AchievmentDefaultCellHolder holder = (AchievmentDefaultCellHolder)viewHolder;

        // Position is not consulted since the section has only one cell.
        AchievementGradeEntry gradeEntry = scheme.getUpgradeEntry();

        holder.mAchievmentName.setText(LocalizableStrings.currentLocaleString(gradeEntry.getLocalizableTitle()));

        holder.mAchievmentDescription.setText(R.string.UpgradeDescription);

        // A maximum of 1 lets the bar show only empty or full.
        int maxValue = 1;

        holder.mAchievmentProgress.setMax(maxValue);

        if (gradeResult.isUpgradeCompleted())
        {
            holder.mAchievmentProgress.setProgress(1);
            holder.mAchievmentProgressText.setText(R.string.UpgradeCompleted);
            // Clearing here undoes a greyscale filter that a reused holder may still carry.
            holder.mAchievmentImageView.clearColorFilter();
        }
        else
        {
            holder.mAchievmentProgress.setProgress(0);
            holder.mAchievmentProgressText.setText(R.string.UpgradeNotCompleted);

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.mAchievmentImageView.setColorFilter(filter);
        }

        String urlString = gradeEntry.getImageURL().toString();

        // The entry image arrives through the loader callback after binding has returned.
        imageLoader.downloadImage(urlString, new ImageLoader.LoadHandler()
        {
            @Override
            public void didLoadImage(Bitmap image)
            {
                holder.mAchievmentImageView.setImageBitmap(image);
            }
        });
    }

    @Override
    public int getCellsCount()
    {
        // Always one cell, matching the single upgrade entry.
        return 1;
    }
}
