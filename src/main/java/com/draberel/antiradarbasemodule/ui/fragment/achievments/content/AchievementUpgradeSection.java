/*
 * Single-row section for the upgrade achievement. It shows the scheme's upgrade entry with a fixed
 * description, a two-state progress bar and the entry's image. The image stays grey until the
 * grade result marks the upgrade as completed. The constructor is package-private, so only code in
 * this package can create the section.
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

public class AchievementUpgradeSection extends AchievementDefaultSection {

    AchievementUpgradeSection(AchievementGradeScheme scheme, AchievementGradeCalculationResult gradeResult,
                              AchievementProgress progress, Context context) {
        super(scheme, gradeResult, progress, context);
    }

    @Override
    public void bindView(final RecyclerView.ViewHolder holder, int row) {
        // The row number is not used, since this section has only one row.
        final AchievmentDefaultCellHolder cell = (AchievmentDefaultCellHolder)holder;

        AchievementGradeEntry entry = scheme.getUpgradeEntry();

        cell.mAchievmentName.setText(LocalizableStrings.currentLocaleString(entry.getLocalizableTitle()));

        cell.mAchievmentDescription.setText(R.string.UpgradeDescription);

        int count = 1;
        // A maximum of 1 turns the bar into a done or not-done indicator: full when completed and
        // empty otherwise.
        cell.mAchievmentProgress.setMax(count);
        // Both branches set the text, progress and filter, so a recycled holder never keeps the
        // state of an earlier bind.
        if (gradeResult.isUpgradeCompleted()) {
            cell.mAchievmentProgress.setProgress(1);
            cell.mAchievmentProgressText.setText(R.string.UpgradeCompleted);
            cell.mAchievmentImageView.clearColorFilter();
        } else {
            cell.mAchievmentProgress.setProgress(0);
            cell.mAchievmentProgressText.setText(R.string.UpgradeNotCompleted);
            ColorMatrix grayscaleMatrix = new ColorMatrix();
            grayscaleMatrix.setSaturation(0);
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(grayscaleMatrix);
            cell.mAchievmentImageView.setColorFilter(colorFilter);
        }

        // image
        String url = entry.getImageURL().toString();
        // The image arrives later through a callback. A null bitmap leaves the view unchanged, and
        // the grey filter set above still applies to whatever the view shows.
        imageLoader.downloadImage(url, new ImageLoader.LoadHandler() {
            @Override
            public void didLoadImage(Bitmap result) {
                if (result != null) {
                    cell.mAchievmentImageView.setImageBitmap(result);
                }
            }
        });
    }

    @Override
    public int getCellsCount() {
        return 1;
    }

}
