/*
 * Lists the demonstration tracks from a DemonstrationTrackCollection and starts AntiRadarSystem
 * demo mode with the track the user taps. The collection is created and loaded before the adapter
 * receives its track list. Each click looks up its track by position in that same list.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.demonstration.DemonstrationTrack;
import com.draberel.antiradarbasemodule.logic.demonstration.DemonstrationTrackCollection;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.adapter.DemoTracksAdapter;

/**
 * Activity демонстрационного списка оповещений-маршрутов
 */
public class DemoTrackListActivity extends BaseAppCompatActivity {
    private DemonstrationTrackCollection demonstrationTrackCollection;

    // Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_track_list);

        initActionBar();
        initListView();
    }

    // Init
    private void initListView() {
        this.demonstrationTrackCollection = new DemonstrationTrackCollection(this);
        // load must run before getTracks is passed to the adapter, so that the adapter shows the
        // loaded tracks.
        this.demonstrationTrackCollection.load();

        ListView listView = (ListView) findViewById(R.id.listViewDemoTrackList);
        DemoTracksAdapter adapter = new DemoTracksAdapter(DemoTrackListActivity.this, this.demonstrationTrackCollection.getTracks());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as an index into the collection's track list.
                itemClicked(position);
            }
        });
    }

    // Events
    private void itemClicked(int index) {
        // A position at or past the end of the list is ignored instead of throwing
        // IndexOutOfBoundsException.
        if (index >= this.demonstrationTrackCollection.getTracks().size()) {
            return;
        }

        DemonstrationTrack track = this.demonstrationTrackCollection.getTracks().get(index);

        // The activity stays open here; any screen change for demo mode is left to
        // AntiRadarSystem.
        AntiRadarSystem.getInstance().startDemoMode(track);
    }
}
