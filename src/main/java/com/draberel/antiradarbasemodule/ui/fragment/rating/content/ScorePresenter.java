/*
 * Inflates one summary row and fills it from an achievement score result and its matching
 * progress, both fixed at construction. bindScoreView formats four texts: the total score, the
 * total distance and the foreground distance each with its point share, and the vote count with
 * its point share.
 */
package com.draberel.antiradarbasemodule.ui.fragment.rating.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementScoreCalculationResult;

public class ScorePresenter {
    private AchievementScoreCalculationResult scoreResult;
    private AchievementProgress progress;
    private Context context;

    public ScorePresenter(AchievementScoreCalculationResult score,
                          AchievementProgress progress,
                          Context context) {
        this.scoreResult = score;
        this.progress = progress;
        this.context = context;
    }

    public RecyclerView.ViewHolder scoreView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rating_score_cell, parent, false);
        return new ScorePresenter.ScoreView(view);
    }

    // MARK: - Score View

    public void bindScoreView(RecyclerView.ViewHolder vh) {
        // vh must be the ScoreView made by scoreView, or the cast throws.
        ScorePresenter.ScoreView holder = (ScorePresenter.ScoreView)vh;
        String score = String.valueOf(scoreResult.getTotalScore());
        // The raw distance is divided by 1000.0 and shown with two decimals next to the kilometer
        // label. So 12345 becomes "12.35", then the label, then the distance score and points
        // label in brackets. The %d specifiers require the score getters to return integral
        // values, or formatting throws.
        String distance = String.format("%.2f %s (%d %s)", progress.getTotalDistance()/1000.0,
                context.getString(R.string.RatingScore_RatingKilometer),
                scoreResult.getTotalDistanceScore(),
                context.getString(R.string.RatingScorePoints));
        String foregroundDistance = String.format("%.2f %s (%d %s)", progress.getForegroundDistance()/1000.0,
                context.getString(R.string.RatingScore_RatingKilometer),
                scoreResult.getForegroundDistanceScore(),
                context.getString(R.string.RatingScorePoints));
        // The count comes first and the points follow in brackets. For example, 7 votes worth 14
        // points read as "7 (14 ", then the points label, then ")".
        String votes = String.format("%d (%d %s)", progress.getVoteCount(),
                scoreResult.getVoteScore(),
                context.getString(R.string.RatingScorePoints));

        holder.pointsText.setText(score);
        holder.totalPassedText.setText(distance);
        holder.activePassedText.setText(foregroundDistance);
        holder.votesText.setText(votes);
    }

    public class ScoreView extends RecyclerView.ViewHolder {
        private TextView pointsText;
        private TextView totalPassedText;
        private TextView activePassedText;
        private TextView votesText;

        public ScoreView(@NonNull View itemView) {
            super(itemView);
            // This is the same id the rating row uses, but here it is looked up inside the score
            // cell layout.
            pointsText = itemView.findViewById(R.id.rating_score);
            totalPassedText = itemView.findViewById(R.id.rating_distance_value);
            activePassedText = itemView.findViewById(R.id.rating_distance_active_value);
            votesText = itemView.findViewById(R.id.rating_votes_value);
        }
    }
}
