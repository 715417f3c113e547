/*
 * Flattens the sections of an AchievementsContent into one RecyclerView list. A flat position is
 * mapped to a section and a row by walking the sections and subtracting each one's cell count.
 * That pair is packed into a view type, so onCreateViewHolder can ask that exact section for that
 * row's holder. onBindViewHolder then hands the holder back to the same section to fill. The
 * sections are read again on each call, so changes show once the adapter is notified.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.ui.fragment.achievments.content.AchievementSection;
import com.draberel.antiradarbasemodule.ui.fragment.achievments.content.AchievementsContent;

public class AchievementItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AchievementsContent mContent;

    AchievementItemAdapter(AchievementsContent content) {
        this.mContent = content;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        IndexPath indexPath = indexPathForViewType(viewType);
        final AchievementSection section = (AchievementSection) mContent.sections.toArray()[indexPath.section];
        int row = indexPath.row;
        return section.cellFor(parent, row);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final IndexPath indexPath = indexPathForPosition(position);
        final AchievementSection section = (AchievementSection) mContent.sections.toArray()[indexPath.section];
        section.bindView(holder, indexPath.row);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (AchievementSection section : mContent.sections) {
            count += section.getCellsCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        IndexPath indexPath = indexPathForPosition(position);
        // Packs the pair as section*1000 + row; for example, section 2, row 5 gives 2005. Rows
        // must stay below 1000 for indexPathForViewType to split the value back.
        int viewType = indexPath.section*1000 + indexPath.row;
        return viewType;
    }

    private IndexPath indexPathForViewType(int viewType) {
        final int section = viewType / 1000;
        IndexPath indexPath = new IndexPath(viewType - section*1000, section);
        return indexPath;
    }

    IndexPath indexPathForPosition(final int position) {
        int currentPosition = position;
        for (AchievementSection section : mContent.sections) {
            int cellCount = section.getCellsCount();
            if (currentPosition < cellCount) {
                // Example: with sections of 2 and 1 cells, position 2 passes the first section (2
                // - 2 = 0) and lands here as section 1, row 0. Positions past the total fall
                // through to null.
                return new IndexPath(currentPosition, mContent.sections.indexOf(section));
            }
            currentPosition -= cellCount;
        }
        return null;
    }

    public class IndexPath {
        public int section = 0;
        int row = 0;

        /**
         * The arguments come in the order row, then section, which is the reverse of the field
         * order.
         */
        IndexPath(int row, int section) {
            this.section = section;
            this.row = row;
        }
    }
}
