/*
 * A FragmentActivity base that forwards start, stop and Observer updates to BaseActivityHelper;
 * unlike the other bases, it adds no Up-button or action-bar handling.
 */
package com.draberel.antiradarbasemodule.ui.activity.base;

import androidx.fragment.app.FragmentActivity;

import java.util.Observable;
import java.util.Observer;

public class BaseFragmentActivity extends FragmentActivity implements Observer {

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
}
