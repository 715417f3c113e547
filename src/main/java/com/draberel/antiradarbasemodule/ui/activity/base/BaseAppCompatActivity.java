/*
 * An AppCompatActivity base that routes start, stop, Observer updates and the Up button through
 * BaseActivityHelper. Subclasses get the shared volume-stream and settings-observer handling as
 * long as they call super in these methods.
 */
package com.draberel.antiradarbasemodule.ui.activity.base;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Observable;
import java.util.Observer;

public class BaseAppCompatActivity extends AppCompatActivity implements Observer {

    @Override
    protected void onStart() {
        super.onStart();
        BaseActivityHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivityHelper.onStop(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        BaseActivityHelper.update(this, observable, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up item is consumed here; any other item goes to the framework.
        if (BaseActivityHelper.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null without touching anything when the theme provides no support action bar, so
     * callers must check the result.
     */
    protected ActionBar initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            BaseActivityHelper.initActionBar(actionBar);
        }
        return actionBar;
    }
}
