/*
 * Flattens the sections of an AchievmentsContent into one RecyclerView list and hands view
 * creation and binding to the section that owns each position. A flat position becomes a (section,
 * row) pair by walking the sections and subtracting their cell counts. That pair is packed into
 * the view type as section * 1000 + row, so onCreateViewHolder can recover which section and row
 * to build. Every cell therefore gets its own view type.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.draberel.antiradarbasemodule.ui.fragment.achievments.content.AchievmentSection;
import com.draberel.antiradarbasemodule.ui.fragment.achievments.content.AchievmentsContent;

public class AchievmentItemAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AchievmentsContent mContent;

    public AchievmentItemAdapter(AchievmentsContent content) {
        mContent = content;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        IndexPath path = indexPathForViewType(viewType);

        // toArray copies the section collection on each call so it can be indexed by section
        // number.
        AchievmentSection section = (AchievmentSection) mContent.sections.toArray()[path.section];
        return section.cellFor(parent, path.row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IndexPath path = indexPathForPosition(position);
        AchievmentSection section = (AchievmentSection) mContent.sections.toArray()[path.section];
        section.bindView(holder, path.row);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // The total is the sum of the cell counts of all sections; with no sections it is 0.
        for (AchievmentSection sec: this.mContent.sections) {
            count += sec.getCellsCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        IndexPath index = indexPathForPosition(position);
        // Section 2, row 5 gives type 2005; the encoding holds only while each section has fewer
        // than 1000 cells.
        return index.section * 1000 + index.row;
    }

    private IndexPath indexPathForViewType(int viewType) {
        int section = viewType / 1000;
        // Inverse of getItemViewType: 2005 / 1000 gives section 2, and 2005 - 2000 gives row 5.
        return new IndexPath(viewType - section * 1000, section);
    }

    /**
     * Package-private so the decorator can map positions too. With sections of 3 and 4 cells,
     * position 5 skips the first (5 - 3 = 2) and yields section 1, row 2.
     */
    IndexPath indexPathForPosition(int position) {
        for (AchievmentSection sec: this.mContent.sections) {
            int sectionItems = sec.getCellsCount();
            if (position < sectionItems) {
                return new IndexPath(position, this.mContent.sections.indexOf(sec));
            } else {
                position -= sectionItems;
            }
        }
        // Reached only when position is at or beyond the total cell count.
        return null;
    }

    /**
     * The constructor takes the row first and the section second.
     */
    public class IndexPath {
        public IndexPath(int itemRow, int sectionIndex) {
            this.section = sectionIndex;
            this.row = itemRow;
        }

        public int section;
        public int row;
    }
}
