/*
 * Fills one achievement cell per entry in the scheme's mobile danger confirmation list. Each cell
 * shows the entry title and a description formatted with the entry's target. A progress bar and
 * "current / target" text come from the confirmation count in the progress. The entry image
 * arrives later from the inherited image loader. Holder creation and the shared scheme, progress,
 * context and loader all come from the default section.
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

public class AchievmentConfirmationSection extends AchievmentDefaultSection
{
    public AchievmentConfirmationSection(AchievementGradeScheme scheme, AchievementGradeCalculationResult gradeResult,
                                         AchievementProgress progress, Context context)
    {
        super(scheme, gradeResult, progress, context);
    }

    @Override
    public int getCellsCount()
    {
        return scheme.getMobileDangerConfirmationEntries().size();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, int position)
    {
        final AchievmentDefaultCellHolder holder = (AchievmentDefaultCellHolder)viewHolder;

        // The entries are read through an array copy, so position must be below getCellsCount()
        // and the order follows the collection's iteration order.
        AchievementGradeEntry gradeEntry = (AchievementGradeEntry)scheme.getMobileDangerConfirmationEntries().toArray()[position];

        holder.mAchievmentName.setText(LocalizableStrings.currentLocaleString(gradeEntry.getLocalizableTitle()));

        String description = String.format(context.getString(R.string.MobileDangerConfirmationDescription),
                gradeEntry.getValue());

        holder.mAchievmentDescription.setText(description);

        int maxValue = gradeEntry.getValue();
        int currentValue = progress.getMobileDangerConfirmationCount();

        holder.mAchievmentProgress.setMax(maxValue);
        holder.mAchievmentProgress.setProgress(currentValue);

        // With 3 confirmations and a target of 10 this reads "3 / 10"; the count is not capped, so
        // 12 shows "12 / 10" while the bar stays full.
        String progressTextValue = progress.getMobileDangerConfirmationCount() + " / " + gradeEntry.getValue();
        holder.mAchievmentProgressText.setText(progressTextValue);

        String urlString = gradeEntry.getImageURL().toString();

        // The bitmap is set whenever the loader calls back, after bindView has returned.
        imageLoader.downloadImage(urlString, new ImageLoader.LoadHandler()
        {
            @Override
            public void didLoadImage(Bitmap image)
            {
                holder.mAchievmentImageView.setImageBitmap(image);
            }
        });

        // Below the target the image is drawn in greyscale. The filter is also cleared in the
        // other branch because a reused holder would otherwise keep a previous cell's filter.
        if (currentValue < maxValue)
        {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.mAchievmentImageView.setColorFilter(filter);
        }
        else
        {
            holder.mAchievmentImageView.clearColorFilter();
        }
    }
}
