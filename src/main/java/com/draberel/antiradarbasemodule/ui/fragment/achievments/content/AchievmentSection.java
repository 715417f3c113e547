/*
 * Contract for one block of achievement cells: its cell count, holder creation per view type, and
 * binding by position.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface AchievmentSection
{
    public int getCellsCount();
    RecyclerView.ViewHolder cellFor(ViewGroup parent, int viewType);
    void bindView(RecyclerView.ViewHolder viewHolder, int position);
}
