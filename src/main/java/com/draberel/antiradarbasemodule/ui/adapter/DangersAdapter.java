/*
 * Backs a list view of dangers. It keeps its own copy of the list, and every change made through
 * its methods ends by notifying the view. Each row shows an icon, a title, a creation date and a
 * speed-limit sign.
 */
package com.draberel.antiradarbasemodule.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DangersAdapter extends BaseAdapter {
    /**
     * Owned by the adapter and filled from a copy of the caller's list, so later changes to the
     * caller's list don't reach the rows.
     */
    private ArrayList<Danger> dangerList;
    private LayoutInflater inflater;

    public DangersAdapter(Context context, List<Danger> dangers) {
        super();
        dangerList = new ArrayList<>(dangers);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<Danger> getDangerList() {
        return dangerList;
    }

    public void setDangerList(List<Danger> dangerList) {
        // Copies the argument first, so passing the adapter's own list (from getDangerList)
        // survives the clear that follows instead of ending up empty.
        List<Danger> copy = new ArrayList<>(dangerList);
        this.dangerList.clear();
        this.dangerList.addAll(copy);
        dataDidChange();
    }

    public void addDanger(Danger danger) {
        dangerList.add(danger);
        dataDidChange();
    }

    public void deleteDanger(Danger danger) {
        // Removes only the first element equal to the argument, judged by equals; if none matches,
        // the list stays as it was, but the view is still notified.
        dangerList.remove(danger);
        dataDidChange();
    }

    public void deleteAllDangers() {
        dangerList.clear();
        dataDidChange();
    }

    @Override
    public int getCount() {
        return dangerList.size();
    }

    @Override
    public Object getItem(int position) {
        return dangerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when an earlier danger is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Reuses the recycled row when there is one, and inflates cell_danger without attaching it
        // to the parent only when there is none.
        if (view == null) {
            view = inflater.inflate(R.layout.cell_danger, parent, false);
        }

        // A position past the end returns the row without binding, so it keeps whatever it showed
        // before.
        if (position >= dangerList.size()) {
            return view;
        }

        Danger danger = (Danger) getItem(position);
        if (danger == null) {
            return view;
        }

        int img = danger.getImage();
        String name = danger.getTitle();

        Date date = danger.getCreatedAt();
        String stringDate = "";
        // A missing creation date leaves the date label blank instead of formatting null.
        if(date != null) {
            stringDate = Formatter.dateToString(danger.getCreatedAt());
        }

        ImageView imageViewIcon = view.findViewById(R.id.imageViewDangerCellIcon);
        imageViewIcon.setImageResource(img);

        TextView textViewName = view.findViewById(R.id.textViewDangerCellName);
        textViewName.setText(name);

        TextView textViewDate = view.findViewById(R.id.textViewDangerCellDate);
        textViewDate.setText(stringDate);

        RoadSignView mRoadSignView = view.findViewById(R.id.roadSignViewDangerCell);
        // A speed limit of 0 hides the sign with INVISIBLE, so it keeps its space and rows stay
        // aligned. Any other value shows currentSpeedLimit().
        if (danger.getSpeedLimit() == 0) {
            mRoadSignView.setVisibility(View.INVISIBLE);
        } else {
            mRoadSignView.setValue(danger.currentSpeedLimit());
            mRoadSignView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void dataDidChange() {
        notifyDataSetChanged();
    }
}
