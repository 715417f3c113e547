/*
 * Fills a list view with demonstration tracks, one row each, showing the title and path
 * description.
 */
package com.draberel.antiradarbasemodule.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.demonstration.DemonstrationTrack;

import java.util.List;

public class DemoTracksAdapter extends BaseAdapter {
    private List<DemonstrationTrack> trackList;
    private LayoutInflater inflater;

    public DemoTracksAdapter(Context context, List<DemonstrationTrack> trackList) {
        super();
        // Keeps the caller's list itself rather than a copy, so changes the caller makes show up
        // once the view redraws.
        this.trackList = trackList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return trackList.size();
    }

    @Override
    public Object getItem(int position) {
        return trackList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not track identities.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Reuses the recycled row and inflates cell_demo_track only when the list view passes
        // none.
        if (view == null) {
            view = inflater.inflate(R.layout.cell_demo_track, parent, false);
        }

        // Past the end, the row comes back unbound, still holding its earlier contents.
        if (position >= trackList.size()) {
            return view;
        }

        DemonstrationTrack demonstrationTrack = trackList.get(position);

        TextView textViewDemoTrackTitle = view.findViewById(R.id.textViewDemoTrackTitle);
        textViewDemoTrackTitle.setText(demonstrationTrack.getTitle());

        TextView textViewDemoTrackDescription = view.findViewById(R.id.textViewDemoTrackDescription);
        textViewDemoTrackDescription.setText(demonstrationTrack.getPathDescription());

        return view;
    }
}
