/*
 * A preference-screen base with the same helper-driven start, stop, update and Up handling as the
 * AppCompat base. It also refuses to run before the core system is initiated.
 */
package com.draberel.antiradarbasemodule.ui.activity.base;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.ui.activity.AppCompatPreferenceActivity;

import java.util.Observable;
import java.util.Observer;

public class BaseAppCompatPreferenceActivity extends AppCompatPreferenceActivity implements
        Observer {

    @Override
    protected void onStart() {
        super.onStart();
        // finish() does not stop this method, so the helper still registers the observer. The
        // lifecycle's later onStop then removes it, which keeps the two calls paired.
        if (!AntiRadarSystem.getInstance().isInitiated()) {
            finish();
        }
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
        if (BaseActivityHelper.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null and leaves the bar alone when no support action bar exists.
     */
    protected ActionBar initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            BaseActivityHelper.initActionBar(actionBar);
        }
        return actionBar;
    }
}
