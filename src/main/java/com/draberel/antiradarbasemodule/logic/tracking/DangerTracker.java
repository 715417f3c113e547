/*
 * Runs a periodic check that rates dangers from the database near the current location and reports
 * each status transition to subscribers. startTracking schedules checkDangers, which re-rates
 * tracked items through statusOfDanger and uses hit and miss counters so a status changes only
 * after several consistent ticks. It then adds newly visible dangers, swaps in the rebuilt item
 * list and hands the collected changes to every subscriber handler. The item list is replaced
 * under the object lock, while handlers run outside it.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.database.DBManager;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.tracking.course_prediction.TurningAnalyzer;
import com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition.DangerTrackerCondition;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class DangerTracker {

    private static final long TIMER_INTERVAL = 1000;

    private DBManager dbManager;
    /**
     * Null before the first startTracking. Start, stop and every completed check replace it with a
     * new list, and checkDangers compares identities to notice a stop or restart.
     */
    private ArrayList<DangerTrackerItem> itemList; // Элементы сконфигурированные DangerTracker'ом
    private ArrayList<DangerTrackerSubscription> subscriptionList; // Подписки
    private DangerTrackerConfiguration configuration; // Конфигурация
    private ScheduledResult timer; // Важно хранить таймер, чтобы его можно было остановить
    private TurningAnalyzer turningAnalyzer;
    private DangerTrackerDistanceScaler distanceScaler;

    public DangerTracker(DBManager dbManager) {
        this.dbManager = dbManager;
        configuration = DangerTrackerConfiguration.defaultConfiguration();
        distanceScaler = new DangerTrackerDistanceScaler();
        subscriptionList = new ArrayList<>();
        turningAnalyzer = new TurningAnalyzer();
    }

    /**
     * A null handler registers nothing and returns null. The same handler subscribed twice is
     * called twice per change.
     */
    public synchronized DangerTrackerSubscription subscribe(final DangerTrackerSubscription.DangerTrackerHandler handler) {
        if (handler == null) {
            return null;
        }
        DangerTrackerSubscription subscription = new DangerTrackerSubscription(handler);
        subscriptionList.add(subscription);
        return subscription;
    }

    public synchronized void removeSubscription(final DangerTrackerSubscription subscription) {
        if (subscription != null) {
            subscriptionList.remove(subscription);
        }
    }

    public synchronized void startTracking() {
        if (timer == null) { // Защита от множественного запуска
            itemList = new ArrayList<>();
            timer = ScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    checkDangers();
                }
            }, 0, TIMER_INTERVAL);
            LogWriter.log("DangerTracker: Timer is started");
            turningAnalyzer.startAnalyzing();
        }
    }

    /**
     * The timer null check lets this run without a started timer. The finally block replaces the
     * item list even if cancel throws, so a check already running sees a different list and
     * discards its results.
     */
    public synchronized void stopTracking() {
        turningAnalyzer.stopAnalyzing();
        try {
            if (timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        } catch (Exception exc) {
            LogWriter.logException(exc);
        } finally {
            itemList = new ArrayList<>();
        }
    }

    public DangerTrackerDistanceScaler getDistanceScaler() {
        return distanceScaler;
    }

    public DangerTrackerConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(DangerTrackerConfiguration configuration) {
        this.configuration = configuration;
    }

    public TurningAnalyzer getTurningAnalyzer() {
        return turningAnalyzer;
    }

    private void checkDangers() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // The negated >= tests also reject a NaN course or speed, so the tick is skipped rather
        // than rated with an invalid fix.
        if (location == null || !(location.getCourse() >= 0) || !(location.getSpeed() >= 0)) {
            return;
        }
        // Найдем опасности, находящиеся вокруг
        List<Danger> dangers = dbManager.filteredDangersNearCoordinate(location.getCoordinate(), distanceScaler.getCurrentDistance());
        // Сюда будем заносить опасности, считающиеся видимыми
        ArrayList<DangerTrackerItem> newItemList = new ArrayList<>();
        // Сюда будем заносить изменения опасностей
        ArrayList<DangerTrackerChange> changes = new ArrayList<>();

        // Анализируем уже наблюдаемые опасности
        ArrayList<DangerTrackerItem> trackedItems = itemList;
        for (DangerTrackerItem item : trackedItems) { // Рассмматриваем уже существующие дэнжи
            // Отсеем уже наблюдаемые опасности из найденных
            for (Danger danger : dangers) {
                // Removing the match keeps a tracked danger from being added again as new in the
                // loop below. The break stops iteration right after the removal, so only the first
                // similar entry is removed.
                if (danger.isSimilarToDanger(item.getDanger())) {
                    dangers.remove(danger);
                    break;
                }
            }
            // Определим статус опасности
            DangerTrackerItem.Status status = statusOfDanger(item.getDanger(), location, item.getStatus());

            // A Dangerous rating adds a hit and clears misses, but the reported status stays
            // InSight until minimumHitCount hits. With the default 3, a danger first rated
            // dangerous gets hit 1 and is InSight, stays InSight at hit 2, and is reported
            // Dangerous on the third consecutive dangerous tick.
            if (status == DangerTrackerItem.Status.Dangerous) {
                // hitCount накапливается
                item.setHitCount(item.getHitCount()+1);
                item.setMissCount(0);

                newItemList.add(item);

                if (item.getHitCount() < configuration.getMinimumHitCount()) {
                    status = DangerTrackerItem.Status.InSight;
                    LogWriter.log(item.getDanger().getObjectIdentifier() + " still in sight");
                }
            } else {
                // This counts a miss after hits. An unfinished hit streak is reset at once, so the
                // next non-dangerous tick goes to the hit-free branch.
                if (item.getHitCount() > 0) { // hitCount ранее был выше нуля
                    item.setMissCount(item.getMissCount()+1);
                    if (item.getHitCount() < configuration.getMinimumHitCount()) {
                        item.setHitCount(0);
                    }

                    // Until minimumMissCount misses, the last reported status is kept, so a
                    // Dangerous item survives brief gaps. From the third miss with the default 3,
                    // an InSight result is kept, while OutOfSight or DrivenThrough drops the item.
                    if (item.getMissCount() < configuration.getMinimumMissCount()) {
                        newItemList.add(item);
                        status = item.getStatus();
                    } else if (status == DangerTrackerItem.Status.InSight) {
                        newItemList.add(item);
                    }
                } else {
                    // Without hits, only InSight items are kept, and a DrivenThrough result is
                    // reported as OutOfSight.
                    if (status == DangerTrackerItem.Status.InSight) {
                        newItemList.add(item);
                    } else if (status == DangerTrackerItem.Status.DrivenThrough) {
                        status = DangerTrackerItem.Status.OutOfSight;
                        LogWriter.log(item.getDanger().getObjectIdentifier() + " is out of sight");
                    }
                }
            }

            if (item.getStatus() != status) {
                changes.add(new DangerTrackerChange(item.getDanger(), item.getStatus(), status));
                item.setStatus(status);
            }
        }

        // The remaining dangers matched no tracked item. They are rated as previously OutOfSight,
        // so statusOfDanger checks the conditions for them.
        for (Danger danger : dangers) { // Рассматриваем still filtered дэнжи

            DangerTrackerItem.Status oldStatus = DangerTrackerItem.Status.OutOfSight;
            DangerTrackerItem.Status newStatus = statusOfDanger(danger, location, oldStatus);

            // Если нужно, добавим видимую опасность
            if (newStatus == DangerTrackerItem.Status.InSight || newStatus == DangerTrackerItem.Status.Dangerous) {

                DangerTrackerItem newItem = new DangerTrackerItem(danger);
                // A new item starts as InSight even when rated Dangerous, and the hit of 1 below
                // counts toward minimumHitCount.
                newItem.setStatus(DangerTrackerItem.Status.InSight);

                LogWriter.log(newItem.getDanger().getObjectIdentifier() + " is in sight");

                // Опасность сразу оказалась опасной - засчитываем первое попадание
                if (newStatus == DangerTrackerItem.Status.Dangerous) {
                    newItem.setHitCount(1);
                    LogWriter.log(newItem.getDanger().getObjectIdentifier() + " start to be dangerous");
                }

                newItemList.add(newItem);

                changes.add(new DangerTrackerChange(newItem.getDanger(), oldStatus, newItem.getStatus()));
            }
        }
        List<DangerTrackerSubscription> subscribers;
        synchronized (this) {
            // The check works on the itemList reference read at its start without the lock. If
            // stop or start has replaced that list, the results are dropped without notifying
            // anyone.
            if (itemList != trackedItems) {
                return; // Tracking was stopped or restarted during this check
            }
            itemList = newItemList; // Замена
            // The copy lets handlers run without the lock and unaffected by subscribe or
            // removeSubscription calls made meanwhile.
            subscribers = new ArrayList<>(subscriptionList);
        }
        // Теперь уведомим всех заинтересовавшихся
        for (DangerTrackerSubscription subscription : subscribers) {
            for (DangerTrackerChange change : changes) {
                if (subscription != null && subscription.getHandler() != null && change != null) {
                    subscription.getHandler().onDangerTrackerHandler(change);
                }
            }
        }
    }

    /**
     * The stages run in order: outside the search radius, behind the predicted course, beyond the
     * threat distance, direction limits, then conditions. The first stage that fails decides the
     * status, and passing all of them gives Dangerous.
     */
    private DangerTrackerItem.Status statusOfDanger(Danger danger, Location location, DangerTrackerItem.Status previouslyKnownStatus) {
        double headingDistance = location.getCoordinate().distanceTo(danger.getCoord());
        double currentDistance = distanceScaler.getCurrentDistance();
        if (headingDistance > currentDistance) {
            return DangerTrackerItem.Status.OutOfSight;
        }
        double headingAngle = location.getCoordinate().headingTo(danger.getCoord());
        // The analyzer's predicted course is used, not the course from the location.
        double courseAngle = turningAnalyzer.getPredictedCourse(); // Прогнозируемый курс
        double angleDivergence = Functions.angleDivergence(courseAngle, headingAngle);

        double dangerAndHeadingAngleDivergence = 0;
        double dangerAndCourseAngleDivergence = 0;

        if (danger.getDirectionType() != DangerDirectionType.All) {
            dangerAndHeadingAngleDivergence = Functions.angleDivergence(danger.getDirection(), headingAngle);
            dangerAndCourseAngleDivergence = Functions.angleDivergence(danger.getDirection(), courseAngle);

            // For type All both values stay 0, so the direction limits never reject it. Defined
            // turns divergence d into 180 - d, so a direction opposite to the bearing or course
            // scores 0. Other non-All types take the smaller of d and 180 - d, so both opposite
            // directions score alike.
            if (danger.getDirectionType() == DangerDirectionType.Defined) {
                dangerAndHeadingAngleDivergence = 180 - dangerAndHeadingAngleDivergence;
                dangerAndCourseAngleDivergence = 180 - dangerAndCourseAngleDivergence;
            } else {
                dangerAndHeadingAngleDivergence = Math.min(180 - dangerAndHeadingAngleDivergence, dangerAndHeadingAngleDivergence);
                dangerAndCourseAngleDivergence = Math.min(180 - dangerAndCourseAngleDivergence, dangerAndCourseAngleDivergence);
            }
        }

        // Behind the course, the sideways offset from the course line is distance * sin(180 -
        // divergence), and within half the road width the danger counts as driven through. Example
        // with road width 45: distance 100 at divergence 170 gives 100 * sin 10 ≈ 17.4, which is
        // at most 22.5, so DrivenThrough.
        if (angleDivergence > 90) { // Опасность позади
            // Считаем, что мы проехали мимо, по крайней мере, пока
            double gamma = 180 - angleDivergence;
            double distanceToCourseLine = headingDistance * Math.sin(Math.toRadians(gamma));
            boolean drivenThrough = (distanceToCourseLine <= configuration.getRoadWidth() / 2);
            return drivenThrough ? DangerTrackerItem.Status.DrivenThrough : DangerTrackerItem.Status.OutOfSight; // gamma<90
        }
        // Проверка дистанции срабатывания
        if (headingDistance > threatDistanceForDanger(danger, location.getSpeed(), currentDistance)) {
            return DangerTrackerItem.Status.InSight;
        }
        double alpha = angleDivergence;
        double distanceToCourseLine = headingDistance * Math.sin(Math.toRadians(alpha));
        boolean onWay = (distanceToCourseLine <= configuration.getRoadWidth() / 2);

        // Проверка направлений
        if (configuration.getMaximumCourseAndHeadingDivergenceFunction() != null) {
            // If the bearing is off the course by more than the speed-dependent limit, the danger
            // must be on the road ahead and its folded direction-to-course divergence must be
            // within its limit. Otherwise the folded direction-to-bearing divergence must be
            // within its limit.
            if (alpha > configuration.getMaximumCourseAndHeadingDivergenceFunction().resultForSpeed(location.getSpeed())) {
                if (!onWay) {
                    return DangerTrackerItem.Status.InSight;
                }
                if (dangerAndCourseAngleDivergence > configuration.getMaximumDangerDirectionAndCourseDivergence()) {
                    return DangerTrackerItem.Status.InSight;
                }
            } else {
                if (dangerAndHeadingAngleDivergence > configuration.getMaximumDangerDirectionAndHeadingDivergence()) {
                    return DangerTrackerItem.Status.InSight;
                }
            }

            // Conditions are skipped once the stored status is Dangerous, so a condition cannot
            // demote it. While hits accumulate the stored status is InSight, so the conditions
            // still apply then. One refusal is enough.
            if (previouslyKnownStatus != DangerTrackerItem.Status.Dangerous) {
                // Выполняем проверку условий
                for (DangerTrackerCondition condition : configuration.getConditions()) {
                    if (!condition.allowsEventForDanger(danger, location)) {
                        return DangerTrackerItem.Status.InSight; // Между Dangerous и InSight по условиям
                    }
                }
            }
        }
        return DangerTrackerItem.Status.Dangerous;
    }

    private double threatDistanceForDanger(Danger danger, double speed, double currentDistance) {
        if (danger.getType() == DangerType.SpeedBump) { // Формула, определяющая дистанцию срабатывания в зависимости от скорости
            // Example: speed 50 gives 80 + 3 * 10 = 110, between the 80 and 140 bounds.
            if (speed <= 40) return 80;
            if (speed >= 60) return 140;
            return 80 + 3 * (speed - 40);
        }
        if (danger.getType() == DangerType.StaticCamera && danger.hasFlag(DangerFlag.Parking) && danger.getSpeedLimit() == 0) {
            return 20;
        }
        return currentDistance; // Во всех остальных случаях используем текущую дистанцию
    }
}
