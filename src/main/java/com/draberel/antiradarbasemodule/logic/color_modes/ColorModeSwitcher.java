/*
 * Keeps the color mode in line with the ColorMode setting, where 0 means day, 2 automatic and any
 * other value night. In automatic mode it is Day while the current fraction of the day lies
 * between the sunrise and sunset fractions from a replaceable calculator. startSwitching picks a
 * location, subscribes to setting changes and, when automatic, schedules a timer for the next
 * sunrise or sunset. The timer and a return to the foreground recompute the mode and reschedule.
 * Each actual change posts ColorModeSwitcherColorModeDidChange, and stopSwitching drops the
 * subscriptions and the timer.
 */
package com.draberel.antiradarbasemodule.logic.color_modes;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.DateUtils;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ColorModeSwitcher implements Observer {

    public enum ColorMode {
        Day,
        Night,
    }

    /**
     * A replacement set through the setter is used by every later mode computation and scheduling
     * call.
     */
    private SunriseSunsetCalculator sunriseSunsetCalculator = new DefaultSunriseSunsetCalculator();
    private ScheduledResult switchTimer;

    private ColorMode colorMode;
    public ColorMode getColorMode() {
        return colorMode;
    }

    private boolean automatic;
    public boolean isAutomatic() {
        return automatic;
    }

    /**
     * Location for all sunrise and sunset computations: the current fix if there is one, otherwise
     * the saved coordinate or a fixed fallback until a GPS update replaces it.
     */
    private Coord sunriseSunsetCalculationLocation;


    // -------------------
    // startSwitching
    // -------------------

    public void startSwitching() {
        // This initial load posts no change notification, unlike the later reloads.
        Location locationManagerLocation = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        if (locationManagerLocation != null) {
            sunriseSunsetCalculationLocation = locationManagerLocation.getCoordinate();
            reloadSettingForLocation(sunriseSunsetCalculationLocation);
        } else {
            sunriseSunsetCalculationLocation = approximateLocationForSunriseSunsetCalculation();
            reloadSettingForLocation(sunriseSunsetCalculationLocation);
            // With only an approximate location, GPS updates are observed until the first one that
            // carries a location.
            startObservingLocation();
        }

        NotificationCenter.getInstance().addObserver("settings_did_change", this);

        // A manual setting needs no timer, so none is scheduled.
        if (automatic) {
            scheduleSwitch();
        }
    }

    public void stopSwitching() {
        NotificationCenter.getInstance().removeObserver("settings_did_change", this);

        stopObservingLocation();

        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);

        if (switchTimer != null) {
            stopSwitchTimer();
        }
    }

    /**
     * The sunriseSunsetCalculator object calculates sunriseTime and sunsetTime values for the specified date
     * that are used to determine the current color mode.
     * You can substitute your own sunriseSunsetCalculator object or configure the default one
     * to override the behaviour of the
     * ColorModeSwitcher object.
     *
     */
    public SunriseSunsetCalculator getSunriseSunsetCalculator() {
        return sunriseSunsetCalculator;
    }
    public void setSunriseSunsetCalculator(SunriseSunsetCalculator sunriseSunsetCalculator) {
        this.sunriseSunsetCalculator = sunriseSunsetCalculator;
    }

    // -----------------------------
    // Observable, Observer
    // -----------------------------

    @Override
    public void update(Observable o, Object arg) {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        switch (notificationName) {
            case "app_visible_did_change":
                handleAppVisibleDidChangeNotification();
                break;
            case "settings_did_change":
                handleSettingsDidChangeNotification(arg);
                break;
            case "gps_data_did_change":
                handleGPSDataUpdatedNotification();
                break;
        }
    }

    private void handleAppVisibleDidChangeNotification() {
        if (Foreground.get().isForeground()) {
            handleWillEnterForeground();
        }
    }

    private void handleSettingsDidChangeNotification(Object arg) {
        // Notifications without a setting name are ignored; otherwise the argument is taken as the
        // name of the changed setting.
        if (arg == null) {
            return;
        }

        String setting = (String) arg;

        if (setting.equals("ColorMode")) {
            updateForSettingChange(AntiRadarSystem.getInstance().getSettings().getColorMode());
        }
    }

    private void handleGPSDataUpdatedNotification() {
        // The pending switch was timed for the old location, so it is cancelled and rescheduled
        // below for the new one.
        if (switchTimer != null) {
            stopSwitchTimer();
        }

        Location currentLocation = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (currentLocation == null) {
            return;
        }
        sunriseSunsetCalculationLocation = currentLocation.getCoordinate();

        ColorMode oldValue = this.colorMode;
        reloadSettingForLocation(sunriseSunsetCalculationLocation);
        if (this.colorMode != oldValue) {
            postColorModeDidChangeNotification();
        }

        // One real fix is enough, so GPS observation stops after the first update that yields a
        // location.
        stopObservingLocation();

        if (automatic) {
            scheduleSwitch();
        }
    }

    private void handleActionForSwitchTimer() {
        changeColorModeIfNeeded();
    }

    private void handleWillEnterForeground() {
        changeColorModeIfNeeded();
    }

    private void changeColorModeIfNeeded() {
        // Clears the fired or pending timer and the foreground subscription, which scheduleSwitch
        // then registers again.
        stopSwitchTimer();

        ColorMode oldValue = this.colorMode;

        this.colorMode = colorModeForDate(new Date(), sunriseSunsetCalculationLocation);

        if (this.colorMode != oldValue) {
            postColorModeDidChangeNotification();
        }

        scheduleSwitch();
    }



    // setting: 0 - day, 2 - automatic, otherwise night
    private void reloadSettingForLocation(Coord location, int aSetting) {
        // Example: setting 2 at noon with sunrise 0.25 and sunset 0.75 gives Day in automatic
        // mode; setting 0 gives Day and setting 1 Night, both manual.
        if (aSetting == 2) {
            colorMode = colorModeForDate(new Date(), location);
            automatic = true;
        } else {
            colorMode = (aSetting == 0) ? ColorMode.Day : ColorMode.Night;
            automatic = false;
        }
    }

    private void reloadSettingForLocation(Coord location) {
        int aSetting = AntiRadarSystem.getInstance().getSettings().getColorMode();
        reloadSettingForLocation(location, aSetting);
    }

    private void updateForSettingChange(int aSetting) {
        if (switchTimer != null) {
            stopSwitchTimer();
        }

        ColorMode oldValue = colorMode;
        reloadSettingForLocation(sunriseSunsetCalculationLocation, aSetting);
        if (this.colorMode != oldValue) {
            postColorModeDidChangeNotification();
        }

        if (automatic) {
            scheduleSwitch();
        }
    }

    private void postColorModeDidChangeNotification() {
        NotificationCenter.getInstance().postNotification("ColorModeSwitcherColorModeDidChange", this);
    }

    private void scheduleSwitch() {
        Date currentDate = new Date();
        float currentDateRelativeTimeValue = relativeTimeForDate(currentDate);

        SunriseSunsetCalculationResult sunriseAndSunsetTime = sunriseSunsetCalculator.calculateForDate(
                currentDate, sunriseSunsetCalculationLocation);

        Date switchingDate;

        // Picks the next sunrise or sunset after now. Example: sunrise 0.25, sunset 0.75 and now
        // 0.5 give today's sunset; now 0.8 is past both, so tomorrow's values are computed and its
        // sunrise is used.
        if (currentDateRelativeTimeValue < sunriseAndSunsetTime.getSunrise()) {
            switchingDate = dateFromDate(currentDate, sunriseAndSunsetTime.getSunrise());
        } else if (currentDateRelativeTimeValue < sunriseAndSunsetTime.getSunset()) {
            switchingDate = dateFromDate(currentDate, sunriseAndSunsetTime.getSunset());
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(currentDate);
            c.add(Calendar.DATE, 1);
            Date nextDate = c.getTime();
            sunriseAndSunsetTime = sunriseSunsetCalculator.calculateForDate(nextDate, sunriseSunsetCalculationLocation);
            switchingDate = dateFromDate(nextDate, sunriseAndSunsetTime.getSunrise());
        }

        // Milliseconds from now to the chosen switch moment.
        long delay = Math.abs(switchingDate.getTime() - currentDate.getTime());

        LogWriter.log("ColorModeSwitcher: Timer Start");
        switchTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                handleActionForSwitchTimer();
            }
        }, delay);

        // Paired with the removal in stopSwitchTimer, so a return to the foreground triggers a
        // recompute only while a switch is scheduled.
        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);
    }

    private void stopSwitchTimer() {
        if (switchTimer != null) {
            switchTimer.cancel();
            switchTimer = null;
        }

        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
    }

    private ColorMode colorModeForDate(Date aDate, Coord location) {
        ColorMode colorMode;

        float referenceTimeForDate = relativeTimeForDate(aDate);

        SunriseSunsetCalculationResult sunriseSunsetValues = sunriseSunsetCalculator.calculateForDate(aDate, location);
        float sunriseTime = sunriseSunsetValues.getSunrise();
        float sunsetTime = sunriseSunsetValues.getSunset();

        // Sunrise itself counts as day and sunset as night, so at exactly the sunset fraction the
        // mode is Night.
        if ((referenceTimeForDate >= sunriseTime) && (referenceTimeForDate < sunsetTime)) {
            colorMode = ColorMode.Day;
        } else {
            colorMode = ColorMode.Night;
        }

        return colorMode;
    }

    private Coord approximateLocationForSunriseSunsetCalculation() {
        Coord savedCoordinate = AntiRadarSystem.getInstance().getLocationManager().getSavedCoordinate();
        if (savedCoordinate != null) {
            return savedCoordinate;
        }
        // Fixed fallback coordinate, used when there is neither a current fix nor a saved
        // coordinate.
        return new Coord(55.75, 37.62);
    }

    private float relativeTimeForDate(Date date) {

        Date dayStart = DateUtils.getDayStart(date);
        // Fraction of the day since the day start: 18:00 gives 64800000 / 86400000 = 0.75.
        return Math.abs(date.getTime() - dayStart.getTime()) / (86400.0f * 1000);
    }

    private Date dateFromDate(Date day, float relativeTimeOfDay) {
        Date dayStart = DateUtils.getDayStart(day);
        Calendar dayStartCalendar = Calendar.getInstance();
        dayStartCalendar.setTime(dayStart);

        // Reverses relativeTimeForDate to whole seconds: 0.75 adds 64800 seconds to the day start.
        dayStartCalendar.add(Calendar.SECOND, (int)(relativeTimeOfDay * 86400));
        return dayStartCalendar.getTime();
    }

    private void startObservingLocation() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void stopObservingLocation() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }
}
