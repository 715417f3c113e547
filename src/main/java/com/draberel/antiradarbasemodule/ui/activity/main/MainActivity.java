package com.draberel.antiradarbasemodule.ui.activity.main;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradarbasemodule.logic.hints.HintFactory;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.parse_account.AuthHandler;
import com.draberel.antiradarbasemodule.ui.activity.MirrorActivity;
import com.draberel.antiradarbasemodule.ui.activity.add_danger.AddDangerActivity;
import com.draberel.antiradarbasemodule.ui.activity.common.OnAppButtonsDelegate;
import com.draberel.antiradarbasemodule.ui.activity.common.RequestCodeList;
import com.draberel.antiradarbasemodule.ui.activity.dvr.DVRActivity;
import com.draberel.antiradarbasemodule.ui.activity.map.DangerMapActivity;
import com.draberel.antiradarbasemodule.ui.activity.map.MapMainActivity;
import com.draberel.antiradarbasemodule.ui.activity.more.MoreActivity;
import com.draberel.antiradarbasemodule.ui.fragment.Info.InfoFragment;
import com.draberel.antiradarbasemodule.ui.fragment.RadarFragment;
import com.draberel.antiradarbasemodule.ui.fragment.SpeedFragment;
import com.draberel.antiradarbasemodule.ui.views.average_speed.AverageSpeedView;

import java.util.Observable;

/**
 * The radar screen: speed panel, radar and info panel. In map mode it opens the map over itself
 * and stays under it for the toggle back. Started with START_ONLY_SERVICE_KEY it only runs the
 * start flow and closes.
 */
public class MainActivity extends BaseMainActivity implements OnAppButtonsDelegate
{
    public static final String START_ONLY_SERVICE_KEY = "start_only_service";

    private AverageSpeedView averageSpeedView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Relaunch after a crash (StarterApplication): the throwable goes to the crash log.
        if (getIntent().getBooleanExtra("crash", false))
        {
            LogWriter.log("MainActivity: relaunched after a crash");
            Throwable exception = (Throwable) getIntent().getSerializableExtra("exception");
            if (exception != null)
            {
                LogWriter.logException(exception);
            }
        }

        setContentView(R.layout.activity_main);
        averageSpeedView = (AverageSpeedView) findViewById(R.id.main_average_speed);
        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView, getResources().getConfiguration().orientation, R.id.main_speed_container);

        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .add(R.id.main_speed_container, new SpeedFragment())
                    .add(R.id.main_radar_container, new RadarFragment())
                    .commit();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_info_container, new InfoFragment())
                    .commit();
        }

        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);
        NotificationCenter.getInstance().addObserver("MyDangerDidSelect", this);

        new AuthHandler().handleOpen(this);

        // In map mode the map is the main screen (it counts the starts for the rating prompt).
        if (savedInstanceState == null && !isDemo() && !isStartOnlyService())
        {
            if (AntiRadarSystem.getInstance().getSettings().isMapMode())
                showMap();
            else
                AntiRadarSystem.getInstance().initFiveStarsDialog(this);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // Nothing else sets the speed panel's demo flag.
        if (fragment instanceof SpeedFragment)
        {
            ((SpeedFragment) fragment).demoMode = isDemo();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        AntiRadarSystem.setStatusBarColor(this);
        AntiRadarSystem.getInstance().loadCaseMessages();
        NotificationCenter.getInstance().addObserver("RequestCheckSettings", this);

        if (!isStartOnlyService())
        {
            MainActivityStartDelegate.onMainActivityStart(this);
            // Posted so the radar fragment's buttons exist.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHint();
                }
            }, 100);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        NotificationCenter.getInstance().removeObserver("RequestCheckSettings", this);
    }

    @Override
    protected void onDestroy()
    {
        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
        NotificationCenter.getInstance().removeObserver("MyDangerDidSelect", this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView, newConfig.orientation, R.id.main_speed_container);
    }

    @Override
    public boolean isStartOnlyService()
    {
        return getIntent().getBooleanExtra(START_ONLY_SERVICE_KEY, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The map returns "toggle_to_radar" to come back here; any other end of the map ends
        // this screen too.
        if (requestCode == RequestCodeList.MAP_REQUEST_CODE)
        {
            if (!(resultCode == RESULT_OK && data != null && data.getBooleanExtra("toggle_to_radar", false)))
            {
                finish();
            }
        }
        else if (requestCode == RequestCodeList.ADD_DANGER_REQUEST_CODE && resultCode == RESULT_OK && data != null)
        {
            Danger danger = (Danger) data.getSerializableExtra("created_danger_key");
            if (danger != null)
            {
                LogWriter.log("MainActivity: handleDangerDidCreate");
                AntiRadarSystem.showToast(R.string.ThanksForHelp);
                AddDangerRequest.addDangerRequest(danger, null);
            }
        }

        AntiRadarSystem.getInstance().checkRequestLocationSettings(requestCode, resultCode, data);
    }

    @Override
    public void update(Observable o, final Object arg)
    {
        String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        if ("RequestCheckSettings".equals(notification))
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AntiRadarSystem.getInstance().handleRequestCheckSettings(arg, MainActivity.this);
                }
            });
        }
        else if ("app_visible_did_change".equals(notification))
        {
            // A demo run ends as soon as the app goes to the background.
            if (isDemo() && Foreground.get().isBackground())
            {
                AntiRadarSystem.getInstance().stopDemoMode();
                finish();
            }
        }
        else if ("MyDangerDidSelect".equals(notification))
        {
            // The map shows the danger chosen in the user's list: in map mode the map under the
            // More menu, otherwise the map the radar switches to.
            DangerMapActivity.setInitiallySelectedDanger((Danger) arg);
            if (!AntiRadarSystem.getInstance().getSettings().isMapMode())
            {
                onRadarMapToggleButtonPressed();
            }
        }
        else
        {
            super.update(o, arg);
        }
    }

    // OnAppButtonsDelegate

    @Override
    public void onRadarMapToggleButtonPressed()
    {
        if (!isDemo())
        {
            AntiRadarSystem.getInstance().getSettings().setMapMode(true);
        }
        showMap();
    }

    @Override
    public void onReflectionButtonPressed()
    {
        startActivity(new Intent(this, MirrorActivity.class));
    }

    @Override
    public void onMoreButtonPressed()
    {
        if (isDemo())
        {
            AntiRadarSystem.getInstance().stopDemoMode();
            finish();
        }
        else
        {
            startActivity(new Intent(this, MoreActivity.class));
        }
    }

    @Override
    public void onAddDangerButtonPressed()
    {
        if (isDemo())
            return;

        // Adding from the radar needs a fix and a speed above 10.
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null || location.getSpeed() <= 10.0)
        {
            AntiRadarSystem.showToast(R.string.AddDangerInRadarWhenNotMoving);
            return;
        }

        Intent intent = new Intent(this, AddDangerActivity.class);
        intent.putExtra("location_key", location);
        startActivityForResult(intent, RequestCodeList.ADD_DANGER_REQUEST_CODE);
    }

    @Override
    public void onDVRButtonPressed()
    {
        startActivity(new Intent(this, DVRActivity.class));
    }

    @Override
    public void onSpeedMinusPressed()
    {
        AntiRadarSystem.getInstance().minusDemoSpeed();
    }

    @Override
    public void onSpeedPlusPressed()
    {
        AntiRadarSystem.getInstance().plusDemoSpeed();
    }

    // Private

    private void showMap()
    {
        startActivityForResult(new Intent(this, MapMainActivity.class), RequestCodeList.MAP_REQUEST_CODE);
    }

    private void showHint()
    {
        RadarFragment radarFragment = (RadarFragment) getFragmentManager().findFragmentById(R.id.main_radar_container);
        if (isFinishing() || radarFragment == null || radarFragment.getImageButtonMap() == null)
            return;

        HintFactory.createMainMapScreenHintFor(radarFragment.getImageButtonMirrorMode(),
                radarFragment.getImageButtonMap(),
                radarFragment.getImageButtonMore(),
                radarFragment.getImageButtonAddDanger()).presentInActivity(this);
    }
}
