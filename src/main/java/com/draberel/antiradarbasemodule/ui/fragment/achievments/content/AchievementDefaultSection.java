/*
 * Base section holding what every achievement section needs: the grade scheme, the calculated
 * grade result, the user's progress, a context, and an image loader built from that context for
 * each section instance. It creates rows from the shared achievement item layout, and its holder
 * caches that layout's views so subclasses only fill them in. Subclasses override the row count
 * and the binding, and may override cellFor for rows that use another layout.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.common.ImageLoader;

public class AchievementDefaultSection implements AchievementSection {

    public AchievementGradeScheme scheme;
    public AchievementGradeCalculationResult gradeResult;
    public AchievementProgress progress;
    public Context context;
    public ImageLoader imageLoader;

    public AchievementDefaultSection(AchievementGradeScheme scheme, AchievementGradeCalculationResult gradeResult, AchievementProgress progress, Context context) {
        this.scheme = scheme;
        this.gradeResult = gradeResult;
        this.progress = progress;
        this.context = context;
        this.imageLoader = new ImageLoader(this.context);
    }

    @Override
    public int getCellsCount() {
        // The row count defaults to the number of mobile danger confirmation entries; subclasses
        // with other rows replace it.
        return scheme.getMobileDangerConfirmationEntries().size();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, int row) {

    }

    @Override
    public RecyclerView.ViewHolder cellFor(ViewGroup parent, int row) {
        // The row is ignored here, so every row of this section gets the same kind of holder.
        return defaultCell(parent);
    }

    /**
     * Inflates with the parent but without attaching, because RecyclerView adds the view itself.
     */
    public AchievmentDefaultCellHolder defaultCell(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_achievmentitem, parent, false);
        return new AchievmentDefaultCellHolder(view);

    }

    public class AchievmentDefaultCellHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mAchievmentName;
        public final TextView mAchievmentDescription;
        public final ProgressBar mAchievmentProgress;
        public final TextView mAchievmentProgressText;
        public final ImageView mAchievmentImageView;

        /**
         * Views are looked up once, when the holder is built, and then reused for every bind.
         */
        public AchievmentDefaultCellHolder(View view) {
            super(view);
            mView = view;
            mAchievmentName = (TextView) view.findViewById(R.id.achievment_name);
            mAchievmentDescription = (TextView) view.findViewById(R.id.achievment_description);
            mAchievmentProgressText = (TextView) view.findViewById(R.id.achievment_progress_text);
            mAchievmentProgress = (ProgressBar) view.findViewById(R.id.achievment_progress);
            mAchievmentImageView = (ImageView) view.findViewById(R.id.achievmentImage);
        }

        @Override
        public String toString() {
            // Appends the current name, description and progress texts, each in quotes, to the
            // default holder description.
            return super.toString() + " '" + mAchievmentName.getText() + "' '" + mAchievmentDescription.getText() + "' '" + mAchievmentProgressText.getText() + "'";
        }
    }
}
