/*
 * Builds and owns the achievement components: a progress saver over the client and local storage,
 * an odometer given that saver, and a calculator over the client. loadAsync and unloadAsync run on
 * ScheduledExecutor and start or stop saving and measuring. Extra events such as votes and
 * upgrades go to the saver as single-item progress deltas.
 */
package com.draberel.antiradarbasemodule.logic.achievements;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;

public class AchievementCenter
{
    private AchievementClient client;
    private AchievementLocalProgressStorage localProgressStorage;
    private AchievementProgressSaver progressSaver;
    private AchievementOdometer odometer;
    private AchievementCalculator calculator;


    /**
     * Wires the settings-backed storage with DefaultAchievementClient.
     */
    public static AchievementCenter defaultCenter()
    {
        AccountDefaultsAchievementLocalProgressStorage localProgressStorage = new AccountDefaultsAchievementLocalProgressStorage();
        DefaultAchievementClient client = new DefaultAchievementClient();
        return new AchievementCenter(client, localProgressStorage);
    }

    public AchievementCenter(AchievementClient client, AchievementLocalProgressStorage localProgressStorage)
    {
        this.client = client;
        this.localProgressStorage = localProgressStorage;
        // The saver is created first because the odometer takes it.
        this.progressSaver = new AchievementProgressSaver(client, localProgressStorage);
        this.odometer = new AchievementOdometer(progressSaver);
        this.calculator = new AchievementCalculator(client);
    }


    public AchievementClient getClient() {
        return client;
    }

    public AchievementLocalProgressStorage getLocalProgressStorage() {
        return localProgressStorage;
    }

    public AchievementProgressSaver getProgressSaver() {
        return progressSaver;
    }

    public AchievementOdometer getOdometer() {
        return odometer;
    }

    public AchievementCalculator getCalculator() {
        return calculator;
    }

    public void loadAsync()
    {
        LogWriter.log(this.getClass().getSimpleName() + " loadAsync: submit");
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    /**
     * Progress is loaded before the odometer starts measuring.
     */
    private void load() {
        progressSaver.loadProgress();
        odometer.startMeasuring();
    }

    public void unloadAsync()
    {
        LogWriter.log(this.getClass().getSimpleName() + " unloadAsync: submit");
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                unload();
            }
        });
    }

    /**
     * Saving stops before measuring.
     */
    private void unload() {
        progressSaver.stopSaving();
        odometer.stopMeasuring();
    }


    // MARK: Additional recordings

    public void recordVote()
    {
        // Delta with one counter at 1 and every other field zero, handed to the saver's
        // addProgress.
        AchievementProgress progress = new AchievementProgress(0, 0, 0, 1, 0, false);
        progressSaver.addProgress(progress);
    }

    public void recordUpgrade()
    {
        // Only the boolean argument is set; every count is zero.
        AchievementProgress progress = new AchievementProgress(0, 0, 0, 0, 0, true);
        progressSaver.addProgress(progress);
    }

}
