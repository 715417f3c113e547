package com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.purchases.PurchaseSchemeManager;

/***
 * Базовый механизм покупки ядра - в приложении по центральной схеме.
 */
public class InAppPurchaseSchemeManager implements PurchaseSchemeManager {
    /***
     * Управляет пробным и полным периодом.
     */
    private TrialManager trialManager;
    /***
     * Управляет продлением версии до полной.
     */
    private UpgradeManager upgradeManager;

    public InAppPurchaseSchemeManager(Context context) {
        trialManager = new TrialManager(context);
        upgradeManager = new UpgradeManager(context);
    }

    // PUBLIC METHODS
    public void prepare(OnCompletion completion) {
        LogWriter.log("InAppPurchaseSchemeManager prepare");

        upgradeManager.check(new OnCompletion() {

            @Override
            public void onCompletion(boolean success) {
                LogWriter.log("InAppPurchaseSchemeManager prepare onCompletion");

                if (!upgradeManager.isPremium()) {
                    trialManager.check(completion);

                } else {
                    if (completion != null) {
                        completion.onCompletion(true);
                    }
                }
            }
        });
    }

    public void stopServices() {
        upgradeManager.destroy();
        trialManager.destroy();
    }

    public boolean isPurchaseActive() {
        return upgradeManager.isPremium();
    }

    // Ограничения включены, когда приложение не полное, демонстрационный период не активен
    public boolean isLimitationsActive() {
        return !upgradeManager.isPremium() && !trialManager.isTrialActive();
    }

    public void clearDevices() {
        // Для этой схемы очистка устройств ничего не делает.
    }

    // PROPERTIES
    public TrialManager getTrialManager() {
        return trialManager;
    }

    public UpgradeManager getUpgradeManager() {
        return upgradeManager;
    }
}
