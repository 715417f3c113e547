/*
 * Shows the upgrade description once the current purchase scheme has loaded. A progress bar stays
 * up until the limitation manager reports, then either the description fragment is added or an
 * error text appears. Activity results go to the limitation manager first, so a store purchase
 * flow that returns here is handled before the default handling.
 */
package com.draberel.antiradar.in_app_scheme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

public class UpgradeDescriptionActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_description);
        initActionBar();

        ProgressBar progressBar =  findViewById(R.id.progress_bar);
        TextView textError =  findViewById(R.id.error_text);

        // The callback hides the progress bar in both cases; enabled decides between the fragment
        // and the error text.
        AntiRadarSystem.getLimitationManager().loadCurrentScheme(this, enabled -> {
            progressBar.setVisibility(View.GONE);
            if (enabled) {
                showFragment();
            } else {
                textError.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        UpgradeDescriptionFragment upgradeDescriptionFragment = new UpgradeDescriptionFragment();
        fragmentTransaction.add(R.id.fragment_upgrade_description, upgradeDescriptionFragment);

        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = AntiRadarSystem.getLimitationManager().handleActivityResult(requestCode, resultCode, data);
        // Only results the limitation manager does not claim reach the base class.
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
