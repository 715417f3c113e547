/*
 * Base section that holds the shared inputs for the achievement sections and builds the standard
 * achievement cell. Subclasses reuse its fields, its image loader and defaultCell, and override
 * bindView and usually getCellsCount. Its own bindView leaves the holder as inflated.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.common.ImageLoader;

public class AchievmentDefaultSection implements AchievmentSection
{
    /**
     * Public so subclasses bind from them directly; AchievmentsContent passes the same scheme,
     * grade result and progress objects to each section it builds in one load.
     */
    public AchievementGradeScheme scheme;
    public AchievementGradeCalculationResult gradeResult;
    public AchievementProgress progress;
    public Context context;
    public ImageLoader imageLoader;

    public AchievmentDefaultSection(AchievementGradeScheme scheme, AchievementGradeCalculationResult gradeResult,
                                    AchievementProgress progress, Context context)
    {
        this.scheme = scheme;
        this.gradeResult = gradeResult;
        this.progress = progress;
        this.context = context;

        // Each section creates its own image loader from the given context.
        imageLoader = new ImageLoader(this.context);
    }

    @Override
    public int getCellsCount()
    {
        return scheme.getMobileDangerConfirmationEntries().size();
    }

    @Override
    public RecyclerView.ViewHolder cellFor(ViewGroup parent, int viewType)
    {
        // The view type is ignored; every cell uses the standard item layout.
        return defaultCell(parent);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, int position)
    {

    }

    public AchievmentDefaultCellHolder defaultCell(ViewGroup parent)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_achievmentitem, parent, false);

        return new AchievmentDefaultCellHolder(view);
    }

    /**
     * Caches the five child views of the item layout so binding does no lookups; the ids must
     * exist in fragment_achievmentitem or the fields are null.
     */
    public class AchievmentDefaultCellHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        public final TextView mAchievmentName;
        public final TextView mAchievmentDescription;
        public final TextView mAchievmentProgressText;
        public final ProgressBar mAchievmentProgress;
        public final ImageView mAchievmentImageView;

        public AchievmentDefaultCellHolder(View view)
        {
            super(view);

            mView = view;

            mAchievmentName = (TextView)view.findViewById(R.id.achievment_name);
            mAchievmentDescription = (TextView)view.findViewById(R.id.achievment_description);
            mAchievmentProgressText = (TextView)view.findViewById(R.id.achievment_progress_text);
            mAchievmentProgress = (ProgressBar)view.findViewById(R.id.achievment_progress);
            mAchievmentImageView = (ImageView)view.findViewById(R.id.achievmentImage);
        }

        @Override
        public String toString()
        {
            // Appends the name, description and progress texts to the holder's default
            // description.
            return super.toString() + " '" + mAchievmentName.getText() + "' '" + mAchievmentDescription.getText() + "' '" + mAchievmentProgressText.getText() + "'";
        }
    }
}
