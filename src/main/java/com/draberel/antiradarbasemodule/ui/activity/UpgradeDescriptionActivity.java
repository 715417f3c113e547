/*
 * Hosts the upgrade description fragment and gets a Google account for it. The fragment calls
 * onGetAccountClick, the activity opens the account picker, and the chosen account name, or a
 * cancel, goes back to the fragment. Other activity results go to the upgrade manager, and the
 * default handling runs only when that manager reports the result as not its own.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.AccountPicker;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.InAppPurchaseSchemeManager;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.UpgradeManager;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.fragment.UpgradeDescriptionFragment;

public class UpgradeDescriptionActivity extends BaseAppCompatActivity implements UpgradeDescriptionFragment.ActionCallback {

    /**
     * Request code for the account picker, so its result can be told apart from purchase results.
     */
    private final int ACCOUNTS_REQUEST_CODE = 2121;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_description);
        initActionBar();
        
        getFragment().setCallback(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ACCOUNTS_REQUEST_CODE) {
            UpgradeDescriptionFragment fragment = this.getFragment();
            if(resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // An empty account name is ignored, and the fragment receives neither an account
                // nor a cancel.
                if (accountName.length() > 0) {
                    fragment.generateAccountForUser(accountName);
                }
            }
            else {
                fragment.accountSelectCanceled();
            }
            return;
        }

        InAppPurchaseSchemeManager schemeManager = AntiRadarSystem.getInstance().getLimitationManager().getInAppPurchaseSchemeManager();
        if (schemeManager != null) {
            UpgradeManager upgradeManager = schemeManager.getUpgradeManager();
            // If the scheme manager or the upgrade manager is missing, the result is dropped and
            // super is not called.
            if (upgradeManager != null && !upgradeManager.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void getGoggleAccount() {
        try {
            // The chooser lists only accounts of type com.google. If no activity can handle the
            // intent, only a stack trace is printed and the fragment gets no callback.
            Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(googlePicker, ACCOUNTS_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    private UpgradeDescriptionFragment getFragment() {
        // The fragment is declared in the layout, so it can be found only after setContentView,
        // which is why onCreate sets the callback afterwards.
        return (UpgradeDescriptionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_upgrade_description);
    }

    @Override
    public void onGetAccountClick() {
        getGoggleAccount();
    }
}
