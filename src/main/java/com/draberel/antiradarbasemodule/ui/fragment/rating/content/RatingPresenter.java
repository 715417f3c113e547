/*
 * Supplies RecyclerView rows for a ranked list. ratingCell and omissionCell inflate the two row
 * layouts, and bindViewHolder fills a rating row from the item at the given index of the list
 * passed to the constructor. The list is kept by reference and read on every itemsCount and bind
 * call. needsOmission is only stored here; nothing in this class reads it.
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

import java.util.List;

public class RatingPresenter {

    public boolean needsOmission;
    private List<RatingPresenterItem> items;
    private Context context;

    public RatingPresenter(List<RatingPresenterItem> items, boolean needsOmission, Context context) {
        this.items = items;
        this.context = context;
        this.needsOmission = needsOmission;
    }

    /**
     * Counts rating items only; an omission row, if one is shown, is not part of this number.
     */
    public int itemsCount() {
        return items.size();
    }

    public RecyclerView.ViewHolder ratingCell(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_rating_cell, parent, false);
        return new RatingCell(view);
    }

    public RecyclerView.ViewHolder omissionCell(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_rating_omission_cell, parent, false);
        return new OmissionCell(view);
    }

    /**
     * vh must be a RatingCell made by ratingCell, or the cast throws. position is used as given as
     * an index into items, with no offset for rows placed before it.
     */
    public void bindViewHolder(RecyclerView.ViewHolder vh, int position) {
        RatingCell holder = (RatingCell)vh;
        RatingPresenter.RatingPresenterItem item = items.get(position);
        // The place shown comes from the item's own position field, not from the list index, so
        // place 3 shows as "3.".
        holder.placeText.setText(String.valueOf(item.position) + ".");
        holder.rankText.setText(item.title);
        holder.nameText.setText(item.name);
        holder.scoreText.setText(scoreFromValue(item.score));
        // regionTitle must not be null. An empty title shows the RatingNoRegion string instead.
        holder.regionText.setText(item.regionTitle.length() > 0 ? item.regionTitle : context.getString(R.string.RatingNoRegion));
    }

    /**
     * Both thresholds are strict. 2500000 gives "2.50" plus the millions postfix, while 1000000
     * itself falls to the thousands branch as "1000.00". 1500 gives "1.50", and 1000 or less is
     * printed as a plain integer. The decimal separator follows the default locale.
     */
    private String scoreFromValue(int score) {
        if (score > 1000000) {
            return String.format("%.2f", (double)score/1000000) + context.getString(R.string.RatingScore_MillionsPostfix);
        } else if (score > 1000) {
            return String.format("%.2f", (double)score/1000) + context.getString(R.string.RatingScore_ThousandsPostfix);
        } else {
            return String.valueOf(score);
        }
    }

    // MARK: - RatingPresenterItem

    public static class RatingPresenterItem {
        private int position;
        private String name;
        private String title;
        private int score;
        private String regionTitle;

        /**
         * A plain value holder. Its private fields are read directly by bindViewHolder in the
         * enclosing class.
         */
        public RatingPresenterItem(int position, String name, String title, int score, String regionTitle) {
            this.position = position;
            this.name = name;
            this.title = title;
            this.score = score;
            this.regionTitle = regionTitle;
        }
    }

    // MARK: - Rating Cell
    class RatingCell extends RecyclerView.ViewHolder {
        private TextView placeText;
        private TextView rankText;
        private TextView nameText;
        private TextView scoreText;
        private TextView regionText;

        public RatingCell(@NonNull View itemView) {
            super(itemView);
            placeText = itemView.findViewById(R.id.rating_place);
            rankText = itemView.findViewById(R.id.rating_rank);
            nameText = itemView.findViewById(R.id.rating_name);
            scoreText = itemView.findViewById(R.id.rating_score);
            regionText = itemView.findViewById(R.id.rating_region);
        }
    }

    // MARK: - Omission Cell
    class OmissionCell extends RecyclerView.ViewHolder {

        public OmissionCell(@NonNull View itemView) {
            super(itemView);
        }
    }
}
