package com.draberel.antiradarbasemodule.ui.activity.dangers;

import android.os.Bundle;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;

import java.util.List;

/**
 * Shows the user's own dangers, read from the user dangers database once at creation; nothing here
 * refreshes the list later.
 */
public class MyDangersActivity extends DangersActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Danger> dangerList = AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase().getAllDangers();
        setDangerList(dangerList);
    }
}
