/*
 * Contract for one group of rows: their count, creating each row's holder, and filling a holder.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface AchievementSection {

    int getCellsCount();

    void bindView(RecyclerView.ViewHolder holder, int row);

    RecyclerView.ViewHolder cellFor(ViewGroup parent, int row);
}
