/*
 * Implements the in-app upgrade purchase scheme by handing work to two collaborators built in the
 * constructor: an UpgradeManager for store state, prices and buying, and a TrialManager for the
 * trial period. startServices must run before the scheme reports itself started. It loads the
 * upgrade manager first, and only a successful load leads to the trial check, so a load error
 * skips that check. Limits combine both managers and apply only when nothing is bought and no
 * trial is running. The free-version notice, trial messages and upgrade screen are reached through
 * static calls.
 */
package com.draberel.antiradar.in_app_scheme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.purchases.LimitationInfo;
import com.draberel.antiradar.logic.purchases.PurchaseScheme;

public class InAppPurchaseScheme implements PurchaseScheme {

    private final TrialManager trialManager;
    private final UpgradeManager upgradeManager;

    public InAppPurchaseScheme(Context context) {
        trialManager = new TrialManager(context);
        upgradeManager = new UpgradeManager(context);
    }

    @Override
    public boolean isNeedToShowDialog(Context context) {
        // The free-version notice is offered only in the free build, and there only until
        // FreeVersionDialog's stored flag has been cleared.
        return Config.getInstance().isFreeApp() && FreeVersionDialog.isNeedToShow(context);
    }

    @Override
    public void showSchemeDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        String currentPrice = getUpgradeManager().getCurrentPrice();
        FreeVersionDialog.show(currentPrice, context, onClickListener);
    }

    @Override
    public void resetSchemeDialog(Context context) {
        FreeVersionDialog.resetNeedToShow(context);
    }


    @Override
    public void showDescription(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, UpgradeDescriptionActivity.class);
        // Starting an activity from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void showLimitationsAlertIfNeeded(Context context, boolean needShow, boolean showDialog) {
        // Nothing is shown unless a trial is running and the caller passes needShow; the day
        // messages then go out only on the path where showDialog is false.
        if (!trialManager.isTrialActive()) {
            return;
        }
        if (!needShow) {
            return;
        }
        if (!showDialog) {
            int daysLeft = trialManager.daysLeft();
            // daysLeft returns 0 once the remaining time has run out, which selects the trial-over
            // message instead of the count.
            if (daysLeft == 0) {
                TrialMessages.showTrialModeIsOverDialog();
            } else {
                TrialMessages.showDaysLeftDialog(context, daysLeft);
            }
        }
    }

    @Override
    public void showDBLimitationsAlert(Context context) {
        TrialMessages.showDbModeDialog(context);
    }

    @Override
    public void launchFailedStartExceptionResolution(Activity activity, Exception ex, OnCompletion onCompletion) {
        upgradeManager.launchFailedStartExceptionResolution(activity, ex, onCompletion);
    }


    @Override
    public void startServices(PurchaseSchemeCompletion completion) {
        LogWriter.log("InAppPurchaseSchemeManager prepare");
        // An enabled upgrade manager means a repeat call completes at once with a null error and
        // no reload.
        if (isStarted()) {
            completion.onCompletion(null);
            return;
        }
        upgradeManager.load((error) -> {
            LogWriter.log("InAppPurchaseSchemeManager prepare onCompletion");
            if (error == null) {
                // The trial check's boolean result becomes either a null error or a new exception
                // for the caller.
                trialManager.check(success -> {
                    if (success) {
                        completion.onCompletion(null);
                    } else {
                        completion.onCompletion(new Exception("Failed to check trial"));
                    }
                });

            } else {
                completion.onCompletion(error);
            }
        });
    }

    @Override
    public boolean isStarted() {
        return upgradeManager.isEnable();
    }

    @Override
    public void stopServices() {
        upgradeManager.destroy();
    }

    @Override
    public boolean isPurchaseActive() {
        return upgradeManager.isPremium();
    }

    @Override
    public boolean isLimitationsActive() {
        // Example: not bought with the trial over gives true; either a running trial or a purchase
        // lifts the limits.
        return !upgradeManager.isPremium() && !trialManager.isTrialActive();
    }

    @Override
    public LimitationInfo getInfo() {
        // Snapshot taken from both managers; daysLeft is 0 whenever no trial is active.
        int daysLeft = trialManager.daysLeft();
        String currentPrice = upgradeManager.getCurrentPrice();
        String fullPrice = upgradeManager.getFullPrice();
        long discount = upgradeManager.getDiscount();
        boolean isBought = upgradeManager.isPremium();
        boolean isEnabled = upgradeManager.isEnable();
        return new LimitationInfo(daysLeft, currentPrice, fullPrice, discount, isBought, isEnabled);
    }

    @Override
    public void makePurchase(Activity activity, PurchaseSchemeRemoveLimitationsCompletion onCompletion) {
        upgradeManager.buy(activity, onCompletion);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return upgradeManager.handleActivityResult(requestCode, resultCode, data);
    }

    public UpgradeManager getUpgradeManager() {
        return upgradeManager;
    }
}
