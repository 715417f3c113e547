/*
 * Builds and binds a single toggle row that switches the rating between a region view and a world
 * view. The button label and the visibility of the region title come from showsRegion at bind
 * time. A tap only calls the supplied RegionSwitchAction. This class never flips showsRegion
 * itself, so the row changes only after showsRegion is changed and the row is bound again.
 */
package com.draberel.antiradarbasemodule.ui.fragment.rating.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;

public class RegionSwitchPresenter {

    public boolean showsRegion = false;
    private String regionName;
    private RegionSwitchAction switchAction;

    public RegionSwitchPresenter(String regionName, RegionSwitchAction regionSwitchAction) {
        this.regionName = regionName;
        this.switchAction = regionSwitchAction;
    }

    /**
     * Returns false for an empty region name. regionName must not be null.
     */
    public boolean canSwitch() {
        return regionName.length() > 0;
    }

    public RecyclerView.ViewHolder switchCell(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_rating_region_cell, parent, false);
        return new RegionSwitchCell(view);
    }

    /**
     * vh must be a RegionSwitchCell from switchCell. The button names the view it switches to:
     * world while a region is shown, region otherwise.
     */
    public void bindViewHoler(RecyclerView.ViewHolder vh) {
        RegionSwitchPresenter.RegionSwitchCell holder = (RegionSwitchPresenter.RegionSwitchCell)vh;
        if (showsRegion) {
            holder.switchButton.setText(R.string.RatingTableSwitchTitle_WorldRating);
            holder.regionTitle.setVisibility(View.VISIBLE);
        } else {
            holder.switchButton.setText(R.string.RatingTableSwitchTitle_RegionRating);
            holder.regionTitle.setVisibility(View.GONE);
        }
        // Each bind sets a new listener that replaces the previous one, so a recycled cell calls
        // onSwitch once per tap.
        holder.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAction.onSwitch();
            }
        });
        // The text is set even while the title is hidden, so it is already in place when
        // showsRegion turns true and the row is bound again.
        holder.regionTitle.setText(regionName);
    }

    public interface RegionSwitchAction {
        void onSwitch();
    }

    // MARK: - Region Switch Cell
    class RegionSwitchCell extends RecyclerView.ViewHolder {
        private Button switchButton;
        private TextView regionTitle;

        public RegionSwitchCell(@NonNull View itemView) {
            super(itemView);
            switchButton = itemView.findViewById(R.id.region_switch_button);
            regionTitle = itemView.findViewById(R.id.region_title);
        }
    }
}
