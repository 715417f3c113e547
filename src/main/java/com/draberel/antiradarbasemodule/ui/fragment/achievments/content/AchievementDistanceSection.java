/*
 * Two-row section for distance achievements. Row 0 is a header with the title and image of the
 * highest distance entry already completed. Row 1 is a default cell for the next entry still to
 * reach, or for the last entry in full colour once all are done. Both rows read the completed
 * count from the grade result and pick entries from the scheme's ordered distance list by that
 * count, so the grade result and the scheme must describe the same list.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeEntry;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.achievements.LocalizableStrings;
import com.draberel.antiradarbasemodule.logic.common.ImageLoader;

public class AchievementDistanceSection extends AchievementDefaultSection {

    public AchievementDistanceSection(AchievementGradeScheme scheme, AchievementGradeCalculationResult gradeResult,
                                      AchievementProgress progress, Context context) {
        super(scheme, gradeResult, progress, context);
    }

    @Override
    public RecyclerView.ViewHolder cellFor(ViewGroup parent, int row) {
        // Row 0 gets its own header layout; any other row falls back to the default cell, which
        // matches the casts in bindView.
        if (row == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_achievment_distance_header, parent, false);
            return new DistanceHeaderCellHolder(view);
        } else {
            return super.cellFor(parent, row);
        }
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, int row) {
        if (row == 0) {
            bindHeaderCell((DistanceHeaderCellHolder) holder);
        } else {
            bindDefaultCell((AchievmentDefaultCellHolder)holder);
        }
    }

    private void bindHeaderCell(final DistanceHeaderCellHolder cell) {
        // The rank is the number of completed distance entries, and the header shows the last
        // completed one. With 3 completed it shows index 2. With rank 0 there is no completed
        // entry, so the header is left as laid out.
        int rank = gradeResult.getCompletedDistanceEntryCount();
        if (rank == 0) {
            return;
        }

        // Index rank - 1 is the last completed entry, so rank must not exceed the number of
        // distance entries.
        AchievementGradeEntry entry = scheme.getDistanceEntries().get(rank - 1);
        cell.rankName.setText(LocalizableStrings.currentLocaleString(entry.getLocalizableTitle()));

        // image
        String url = entry.getImageURL().toString();
        imageLoader.downloadImage(url, new ImageLoader.LoadHandler() {
            @Override
            public void didLoadImage(Bitmap result) {
                if (result != null) {
                    cell.imageView.setImageBitmap(result);
                }
            }
        });
    }

    private void bindDefaultCell(final AchievmentDefaultCellHolder cell) {
        int rank = gradeResult.getCompletedDistanceEntryCount();
        AchievementGradeEntry entry;
        // When every entry is completed there is no next one, so the last entry is shown in
        // colour. Otherwise entry rank, the first one not yet completed, is shown greyed out.
        // Example: with 5 entries, rank 2 shows index 2 in grey and rank 5 shows index 4 in
        // colour.
        if (rank == scheme.getDistanceEntries().size()) {
            entry = scheme.getDistanceEntries().get(scheme.getDistanceEntries().size()-1);
            cell.mAchievmentImageView.clearColorFilter();
        } else {
            entry = scheme.getDistanceEntries().get(rank);
            ColorMatrix grayscaleMatrix = new ColorMatrix();
            grayscaleMatrix.setSaturation(0);
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(grayscaleMatrix);
            cell.mAchievmentImageView.setColorFilter(colorFilter);
        }

        cell.mAchievmentName.setText(LocalizableStrings.currentLocaleString(entry.getLocalizableTitle()));

        String description = String.format(context.getString(R.string.DistanceDescription), entry.getValue());
        cell.mAchievmentDescription.setText(description);

        // The bar compares the total distance, cut to an int, against the entry value times 1000,
        // while the text divides the distance by 1000 and truncates. Example: distance 12345.6 and
        // value 20 give a bar at 12345 of 20000 and the text "12 / 20".
        int distanceInMeters = (int) progress.getTotalDistance();
        int count = entry.getValue()*1000;
        cell.mAchievmentProgress.setMax(count);
        cell.mAchievmentProgress.setProgress(distanceInMeters);
        String text = ((int)(progress.getTotalDistance() / 1000.0)) + " / " + entry.getValue();
        cell.mAchievmentProgressText.setText(text);

        String url = entry.getImageURL().toString();
        // Binds the image the same way as the header does: it arrives later, and a null result
        // keeps the old bitmap.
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
        // Fixed at one header row and one default row, whatever the size of the distance list.
        return 2;
    }

    public class DistanceHeaderCellHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView rankName;
        public final ImageView imageView;

        public DistanceHeaderCellHolder(View view) {
            super(view);
            mView = view;
            rankName = (TextView) view.findViewById(R.id.rankName);
            imageView = (ImageView) view.findViewById(R.id.rankImage);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + rankName.getText() + "'";
        }
    }
}
