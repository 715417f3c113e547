/*
 * A preference screen whose whole content area is replaced by an
 * EditDangerParametersPreferenceFragment through the framework fragment manager. The base class
 * supplies Up navigation and the check that the system is initiated.
 */
package com.draberel.antiradarbasemodule.ui.activity.dangers;

import android.os.Bundle;

import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatPreferenceActivity;
import com.draberel.antiradarbasemodule.ui.fragment.EditDangerParametersPreferenceFragment;

public class EditDangerParametersActivity extends BaseAppCompatPreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new EditDangerParametersPreferenceFragment()).commit();
    }
}
