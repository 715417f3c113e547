/*
 * Decides whether the app runs with paid features or with limitations by building a purchase
 * scheme once and asking it afterwards. loadCurrentScheme picks an in-app scheme for the free
 * build or a paid-version scheme otherwise. It wraps that scheme in an account-based one backed by
 * the shared AccountPurchaseProvider, prepares it, and posts a notification when preparation
 * reports back. Until that first call every query answers as if there were neither a purchase nor
 * limitations, so callers must load the scheme before relying on the answers.
 */
package com.draberel.antiradarbasemodule.logic.purchases;

import android.content.Context;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCenter;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.purchases.account_purchases.AccountPurchaseProvider;
import com.draberel.antiradarbasemodule.logic.purchases.account_purchases.AccountPurchaseSchemeManager;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.InAppPurchaseSchemeManager;
import com.draberel.antiradarbasemodule.logic.purchases.paid_version_scheme.PaidVersionPurchaseSchemeManager;

public class LimitationManager
{
    /**
     * Null until loadCurrentScheme runs and never reset afterwards, so the scheme is built at most
     * once per instance.
     */
    private PurchaseSchemeManager schemeManager;
    private AccountPurchaseProvider accountPurchaseProvider;
    private AchievementCenter achievementCenter;
    private Context context;
    /**
     * Set only when the free build's scheme is chosen; stays null for the paid build.
     */
    private InAppPurchaseSchemeManager inAppPurchaseSchemeManager;

    public LimitationManager(Context context, AchievementCenter achievementCenter)
    {
        this.context = context;
        this.accountPurchaseProvider = new AccountPurchaseProvider();
        this.achievementCenter = achievementCenter;
    }

    public void loadCurrentScheme(final OnCompletion completion)
    {
        // A second call does no work and reports success at once, without posting the check
        // notification again.
        if (schemeManager != null)
        {
            if (completion != null)
                completion.onCompletion(true);
            return;
        }

        PurchaseSchemeManager baseSchemeManager;
        if (Config.getInstance().isFreeApp())
        {
            inAppPurchaseSchemeManager = new InAppPurchaseSchemeManager(context);
            baseSchemeManager = inAppPurchaseSchemeManager;
        }
        else
            baseSchemeManager = new PaidVersionPurchaseSchemeManager();

        // The account scheme receives the platform scheme and the provider, so purchase state can
        // come from the store or from the user's account.
        schemeManager = new AccountPurchaseSchemeManager(baseSchemeManager, accountPurchaseProvider);

        schemeManager.prepare(new OnCompletion()
        {
            @Override
            public void onCompletion(boolean success)
            {
                // The caller's completion always gets true, even when preparation failed; the
                // result passed in here is not forwarded.
                NotificationCenter.getInstance().postNotification("LimitationManagerDidCheck", null);
                if (completion != null)
                    completion.onCompletion(true);
            }
        });

        // Read right after prepare is called, not inside its callback, so it reflects whatever
        // state the scheme holds at that moment.
        if (isPurchaseActive())
        {
            // check upgrade account
            achievementCenter.recordUpgrade();
        }
    }

    public void stopServices()
    {
        if (schemeManager != null)
            schemeManager.stopServices();
    }

    public boolean isPurchaseActive()
    {
        if (schemeManager != null)
            return schemeManager.isPurchaseActive();

        return false;
    }
    public boolean isLimitationsActive()
    {
        if (schemeManager != null)
        {
            // The scheme is asked twice, once for the log and once for the returned value.
            LogWriter.log("LimitationManager. isLimitationsActive :" + schemeManager.isLimitationsActive());
            return schemeManager.isLimitationsActive();
        }

        LogWriter.log("LimitationManager (shemeManager is null). isLimitationsActive: false");
        return false;
    }

    public boolean isAudioNotificationDisabledForDanger(Danger danger)
    {
        if (!isLimitationsActive())
        {
            LogWriter.log("LimitationManager isAudioNotificationDisabledForDanger: false");
            return false;
        }

        // disable all except my danger
        LogWriter.log("LimitationManager isAudioNotificationDisabledForDanger: " + !danger.isMyDanger());
        // With limitations on, audio is muted for every danger except the user's own.
        return !danger.isMyDanger();
    }

    public AccountPurchaseProvider getAccountPurchaseProvider()
    {
        return accountPurchaseProvider;
    }
    public PurchaseSchemeManager getSchemeManager()
    {
        return schemeManager;
    }

    public InAppPurchaseSchemeManager getInAppPurchaseSchemeManager()
    {
        return inAppPurchaseSchemeManager;
    }
}
