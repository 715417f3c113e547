/*
 * Shows one row per mobile danger confirmation entry of the grade scheme. Each row has the entry's
 * title, a description built from its required count, a progress bar of the user's confirmation
 * count against that requirement, and the entry's image. The image is greyed out until the
 * requirement is met. The row reuses the default cell layout and the image loader from its parent
 * section.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeEntry;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.achievements.LocalizableStrings;
import com.draberel.antiradarbasemodule.logic.common.ImageLoader;

public class AchievementConfirmationSection extends AchievementDefaultSection {

    public AchievementConfirmationSection(AchievementGradeScheme scheme, AchievementGradeCalculationResult gradeResult,
                                          AchievementProgress progress, Context context) {
        super(scheme, gradeResult, progress, context);
    }

    @Override
    public int getCellsCount() {
        return scheme.getMobileDangerConfirmationEntries().size();
    }

    @Override
    public void bindView(final RecyclerView.ViewHolder holder, int row) {
        final AchievmentDefaultCellHolder cell = (AchievmentDefaultCellHolder)holder;

        // The row indexes the entries in iteration order, in the same collection that
        // getCellsCount counts.
        AchievementGradeEntry entry = (AchievementGradeEntry) scheme.getMobileDangerConfirmationEntries().toArray()[row];

        cell.mAchievmentName.setText(LocalizableStrings.currentLocaleString(entry.getLocalizableTitle()));

        String description = String.format(context.getString(R.string.MobileDangerConfirmationDescription), entry.getValue());
        cell.mAchievmentDescription.setText(description);

        int count = entry.getValue();
        int confirmationCount = progress.getMobileDangerConfirmationCount();
        // Example: an entry needing 10 with 4 confirmations gives a bar at 4 of 10 and the text "4
        // / 10".
        cell.mAchievmentProgress.setMax(count);
        cell.mAchievmentProgress.setProgress(confirmationCount);
        String text = progress.getMobileDangerConfirmationCount() + " / " + entry.getValue();
        cell.mAchievmentProgressText.setText(text);

        // image
        String url = entry.getImageURL().toString();
        // The bitmap arrives through a callback; a null result leaves the image view as it was.
        imageLoader.downloadImage(url, new ImageLoader.LoadHandler() {
            @Override
            public void didLoadImage(Bitmap result) {
                if (result != null) {
                    cell.mAchievmentImageView.setImageBitmap(result);
                }
            }
        });
        // Both branches set the filter explicitly because holders are recycled, so a cell bound
        // earlier for a completed entry must not keep its colour, nor the reverse. Saturation 0
        // turns the image grey.
        if (confirmationCount < count) {
            ColorMatrix grayscaleMatrix = new ColorMatrix();
            grayscaleMatrix.setSaturation(0);
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(grayscaleMatrix);
            cell.mAchievmentImageView.setColorFilter(colorFilter);
        } else {
            cell.mAchievmentImageView.clearColorFilter();
        }
    }
}
