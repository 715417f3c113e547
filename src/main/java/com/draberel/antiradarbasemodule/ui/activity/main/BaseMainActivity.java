/*
 * Drives app start-up: it checks permissions, shows the start-up dialogs and only then starts the
 * radar system. onCreate, onStart, onRequestPermissionsResult and onActivityResult all lead into
 * showStartDialogs. That method runs gates in order: permissions, overlay permission, the
 * free-version offer, the Xiaomi dialog and the Samsung power-saving toast. Any gate that shows UI
 * clears checkPermissions and calls the method again from its callback. Once every gate passes,
 * initAllServices loads the current scheme, shows the trial or limit dialogs on the UI thread and
 * activates the system. In service-only mode, which is the default, the activity then finishes.
 * Subclasses change behaviour through isDemo, isShowTrialWarning and isStartOnlyService. The
 * activity also observes the "NewMessageArrived" notification.
 */
package com.draberel.antiradarbasemodule.ui.activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.draberel.android_tools.devices.SamsungTools;
import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.AntiradarService;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.AppPermissions;
import com.draberel.antiradarbasemodule.logic.common.AppState;
import com.draberel.antiradarbasemodule.logic.common.CrashApp;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.navigator_launch.NavigatorLauncher;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.activity.common.RequestCodeList;
import com.draberel.antiradarbasemodule.ui.dialog.FreeVersionDialog;
import com.draberel.antiradarbasemodule.ui.dialog.TrialMessages;
import com.draberel.antiradarbasemodule.ui.dialog.XiaomiDialog;

import java.util.Observable;
import java.util.Observer;

public class BaseMainActivity extends BaseAppCompatActivity implements Observer
{
    /**
     * Result of the current showStartDialogs pass. It is shared across the calls made from dialog
     * and permission callbacks, and its final value is saved with
     * AppPermissions.setPermissionAllowed.
     */
    private boolean checkPermissions;
    private AntiradarService mService;

    /**
     * Hook for subclasses. When it returns true, a fresh launch skips the start sequence if
     * permissions are already allowed, back press stops demo mode and onDestroy never stops the
     * system.
     */
    public boolean isDemo()
    {
        return false;
    }
    /**
     * Hook for subclasses; returning false turns off every dialog in checkLimitationsStatus.
     */
    public boolean isShowTrialWarning()
    {
        return true;
    }

    public static BaseMainActivity newInstance()
    {
        return new BaseMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AntiRadarSystem.getInstance().init();

        // The start sequence runs on a fresh, non-demo launch, or on any launch while permissions
        // are not yet allowed. A recreated activity with permissions granted therefore skips it.
        if ((savedInstanceState == null && !isDemo()) || !AppPermissions.getPermissionAllowed())
        {
            LogWriter.log("BaseMainActivity onCreate: " + (savedInstanceState != null) + ". permissionAllowed: " + AppPermissions.getPermissionAllowed());
            // AppState's flag limits the online/offline toast to the first initialisation, and it
            // is shown only while the app is in the foreground.
            if (!AppState.getIsInitiated())
            {
                boolean isOnline = AntiRadarSystem.getInstance().getSettings().isDbModeOnline() &&
                        AntiRadarSystem.getInstance().isOnline();
                if (Foreground.get().isForeground())
                {
                    if (isOnline)
                    {
                        AntiRadarSystem.showToast(R.string.online_mode, Toast.LENGTH_LONG);
                    }
                    else
                    {
                        AntiRadarSystem.showToast(R.string.offline_mode, Toast.LENGTH_LONG);
                    }
                }
            }
            init();
            AppState.setIsInitiated(true);
            // The observer is registered only when this branch runs, while onDestroy removes it
            // unconditionally.
            NotificationCenter.getInstance().addObserver("NewMessageArrived", this);
        }

        // The navigator launch happens only on a fresh launch in service-only mode.
        if (savedInstanceState == null && isStartOnlyService())
            NavigatorLauncher.launchIfNeeded(this);
    }

    @Override
    protected void onStart()
    {
        LogWriter.log("BaseMainActivity onStart");
        super.onStart();

        // This is a fallback for when onCreate did not initialise, for example after recreation.
        // The exception is thrown and caught only so that a stack trace reaches the log before
        // init runs.
        if (!AppState.getIsInitiated())
        {
            try
            {
                throw new Exception("BaseMainActivity onCreate init() failed. Initiate from onStart.");
            }
            catch (Exception e)
            {
                LogWriter.logException(e);
                LogWriter.log("BaseMainActivity. onStart. init()");
                init();
                AppState.setIsInitiated(true);
            }
        }

        // A system left in the AutoGpsOff state is restarted. Only otherwise is a pending new
        // message handled, with a null argument.
        if (AntiRadarSystem.getInstance().getAppState().getState() == AppState.State.AutoGpsOff)
        {
            AntiRadarSystem.getInstance().restartAntiRadarSystem();
        }
        else if (AntiRadarSystem.getInstance().isNewMessageArrived())
        {
            AntiRadarSystem.handleNewMessageArrived(this, null);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The system is stopped only when the activity is really finishing rather than being
        // recreated, it is not a demo, and no service keeps it running.
        boolean shouldStop = !isDemo() && isFinishing() && !AntiRadarSystem.getInstance().isServiceRunning();

        if (shouldStop)
        {
            AntiRadarSystem.getInstance().stopAllAndFreeBeforeExit();
        }

        NotificationCenter.getInstance().removeObserver("NewMessageArrived", this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        if (isDemo())
        {
            AntiRadarSystem.getInstance().stopDemoMode();
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Empty hook, called just before services start once every gate has passed.
     */
    public void onDidShowStartDialogs()
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        LogWriter.log("BaseMainActivity onRequestPermissionsResult: " + requestCode);
        if (requestCode == RequestCodeList.PERMISSION_REQUEST_CODE)
        {
            // If every permission was granted, the start sequence is run again; if any was
            // refused, the whole app exits.
            boolean allGranted =
                    AppPermissions.checkRequestPermissionsResult(grantResults);
            if (allGranted)
            {
                showStartDialogs();
            }
            else
            {
                AntiRadarSystem.getInstance().exit();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        LogWriter.log("BaseMainActivity onActivityResult: " + requestCode);
        // After returning from the overlay or MIUI power settings screen, the gates are checked
        // again from the start.
        if (requestCode == RequestCodeList.DRAW_OVERLAYS_SETTINGS_REQUEST_CODE || requestCode == RequestCodeList.MIUI_POWER_HIDE_MODE_SETTINGS_REQUEST_CODE)
        {
            showStartDialogs();
        }
    }

    // public functions

    public void init()
    {
        CrashApp.getInstance().resetCrashedFlag();
        showStartDialogs();
    }

    // private functions

    private void showStartDialogs()
    {
        LogWriter.log("BaseMainActivity: showStartDialogs did start");
        checkPermissions = AppPermissions.
                checkStartAppPermissions(this);
        if (AntiRadarSystem.getInstance().getSettings().isLocalNotificationsEnabled())
        {
            // A false result stops this pass. onActivityResult resumes the sequence for the
            // overlay request code.
            if (!AppPermissions.checkDrawOverlaysSettings(this,
                    getString(R.string.canDrawOverlaysSettings)))
            {
                checkPermissions = false;
            }
        }

        if (checkPermissions && Config.getInstance().isFreeApp())
        {
            if (FreeVersionDialog.isNeedToShow(this))
            {
                // Cleared before the asynchronous scheme load, so that the rest of this pass,
                // including service start, is skipped. The completion callback restarts the
                // sequence on the UI thread.
                checkPermissions = false;
                AntiRadarSystem.getInstance().getLimitationManager().loadCurrentScheme(new OnCompletion()
                {
                    @Override
                    public void onCompletion(final boolean success)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LimitationManager limitationManager =
                                        AntiRadarSystem.getInstance().getLimitationManager();
                                if (limitationManager.isPurchaseActive())
                                {
                                    // An active purchase clears the free-version flag, so the
                                    // re-run passes this gate.
                                    FreeVersionDialog.resetNeedToShow(BaseMainActivity.this);
                                    showStartDialogs();
                                }
                                else
                                {
                                    FreeVersionDialog.show(BaseMainActivity.this,
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    showStartDialogs();
                                                }
                                            });
                                }
                            }
                        });
                    }
                });
            }
        }

        // This gate does not clear checkPermissions, so the same pass still continues. The
        // callback re-runs the sequence only when the dialog reports failure.
        if (checkPermissions && XiaomiDialog.isNeedToShow(this))
        {
            XiaomiDialog.show(this, new OnCompletion()
            {
                @Override
                public void onCompletion(boolean success)
                {
                    if (!success)
                    {
                        showStartDialogs();
                    }
                }
            });
        }

        if (checkPermissions && SamsungTools.isSamsungModel() &&
                SamsungTools.isPowerEconomyOn(getApplicationContext()))
        {
            AntiRadarSystem.showToast(R.string.samsung_power_economy_on, Toast.LENGTH_LONG);
        }

        LogWriter.log("BaseMainActivity: showStartDialogs did end");

        // Saved so that the onCreate condition on a later launch knows whether the start sequence
        // must run again.
        AppPermissions.setPermissionAllowed(checkPermissions);

        LogWriter.log("BaseMainActivity: checkPermissions: " + checkPermissions);

        if (checkPermissions)
        {
            onDidShowStartDialogs();
            initAllServices();
        }
    }

    private void initAllServices()
    {
        AntiRadarSystem.getInstance().loadCurrentScheme(new OnCompletion()
        {
            @Override
            public void onCompletion(boolean success)
            {
                // The limitation dialogs are posted to the UI thread, but startTracking runs on
                // the callback's thread. startTracking may finish the activity before the dialogs
                // appear, which is why checkLimitationsStatus checks isFinishing or uses the
                // application context.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkLimitationsStatus();
                    }
                });
                startTracking();
            }
        });
    }

    private void startTracking()
    {
        AntiRadarSystem.getInstance().activateSystem();

        if (isStartOnlyService())
        {
            finish();
        }
    }

    private void checkLimitationsStatus()
    {
        // Dialogs appear only in the free build and only when the subclass allows trial warnings.
        if (!isShowTrialWarning())
            return;
        if (!Config.getInstance().isFreeApp())
        {
            return;
        }
        LimitationManager manager = AntiRadarSystem.getInstance().getLimitationManager();
        if (manager.isPurchaseActive())
        {
            // With an active purchase, the only dialog is the device-limit one, shown when the
            // purchase was made on the web and limitations are active.
            if (manager.getAccountPurchaseProvider().isPurchasedOnWeb() &&
                    manager.isLimitationsActive())
            {
                if (isStartOnlyService())
                {
                    TrialMessages.showDeviceLimitDialog(getApplicationContext());
                }
                else if (!isFinishing())
                {
                    TrialMessages.showDeviceLimitDialog(this);
                }
            }
        }
        else
        {
            if (manager.getInAppPurchaseSchemeManager() == null)
                return;

            // With no purchase, a daysLeft of 0 shows the trial-over dialog in both modes. Values
            // from 1 to 2 show the days-left dialog, but only in full UI mode; 3 shows nothing.
            int daysLeft = manager.getInAppPurchaseSchemeManager().getTrialManager().daysLeft();
            if (isStartOnlyService())
            {
                if (daysLeft == 0)
                {
                    TrialMessages.showTrialModeIsOverDialog(getApplicationContext());
                }
            }
            else if (!isFinishing())
            {
                if (daysLeft == 0)
                {
                    TrialMessages.showTrialModeIsOverDialog(this);
                }
                else if (daysLeft <= 2)
                {
                    TrialMessages.showDaysLeftDialog(this, daysLeft);
                }
            }
        }
    }

    // Observer

    @Override
    public void update(Observable o, Object arg)
    {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (notificationName)
        {
            case "NewMessageArrived":
            {
                // In map mode, new messages are ignored here.
                if (!AntiRadarSystem.getInstance().getSettings().isMapMode())
                {
                    AntiRadarSystem.handleNewMessageArrived(this, arg);
                }
            }
            break;
        }
    }

    // override by subclass
    public boolean isStartOnlyService()
    {
        return true;
    }
}
