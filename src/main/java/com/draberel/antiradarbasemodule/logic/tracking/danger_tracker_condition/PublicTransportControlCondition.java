/*
 * Decides whether a danger event passes, holding back bus-lane cameras, those flagged
 * PublicTransportControl, in three cases: no travelled distance recorded yet, speed below the
 * lane-control warning delta, or a weekend while the weekend setting is on. Dangers that are not
 * static cameras, and static cameras with other flag combinations, pass once the distance check is
 * cleared.
 */
package com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.Calendar;

/**
 Пропускает события о находении или выходе из зоны опасности выделенной полосы для автобусов в обычной ситуации
 и не пропускает когда текущая скорость меньше желаемой скорости на трассе
 */
public class PublicTransportControlCondition implements DangerTrackerCondition {
    @Override
    public boolean allowsEventForDanger(Danger danger, Location currentLocation) {
        // Нет данных о пройденном расстоянии
        // Without a distance only lane cameras are held back; other dangers are not this
        // condition's concern (it used to reject every danger until a trip gathered a distance).
        if (AntiRadarSystem.getInstance().getTrackStatistic().getDistance() == null
                && danger.hasFlag(DangerFlag.PublicTransportControl)) {
            return false;
        }

        if (danger.getType() != DangerType.StaticCamera) {
            return true;
        }

        // Any flags other than exactly the lane-control bit pass here, so only cameras with no
        // flags or with that bit alone reach the checks below.
        boolean isPublicTransportControl = (danger.getFlags() != 0)
                && (danger.getFlags() != (1 << DangerFlag.PublicTransportControl.getValue()));
        if (isPublicTransportControl) {
            return true;
        }

        boolean isSpeedExceedingEnabled =
                AntiRadarSystem.getInstance().getSettings().isLaneControlSpeedExceedingEnabled();
        int limitExceedingWarningDelta = AntiRadarSystem
                .getInstance()
                .getSettings()
                .getLaneControlLimitExceedingWarningDelta();
        // With speed-exceeding warnings off the threshold becomes 0, so the speed check below
        // passes for any non-negative speed.
        if (!isSpeedExceedingEnabled) {
            limitExceedingWarningDelta = 0;
        }
        boolean isPublicTransportControlCamera = (danger.getType() == DangerType.StaticCamera)
                && (danger.hasFlag(DangerFlag.PublicTransportControl));
        if (isPublicTransportControlCamera) {
            if (currentLocation.getSpeed() >= limitExceedingWarningDelta) {
                if (!AntiRadarSystem
                        .getInstance()
                        .getSettings()
                        .isTrackerLaneControlCameraDisabledOnWeekends()) {
                    return true;
                } else {
                    // The day comes from a calendar in the device's default time zone; Saturday
                    // and Sunday count as the weekend.
                    int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    boolean isWeekend = (dayOfWeek == Calendar.SUNDAY) || (dayOfWeek == Calendar.SATURDAY);
                    if (!isWeekend) {
                        return true;
                    }
                }
            }
        } else {
            // Here the camera carries no lane flag, so with no speed limit it passes.
            boolean isSpeedLimitedCamera = (danger.getType() == DangerType.StaticCamera)
                    && (danger.getSpeedLimit() == 0);
            if (isSpeedLimitedCamera) {
                return true;
            }
        }

        // A lane-control camera rejected above by speed or weekend ends with false here; a camera
        // without the lane flag but with a speed limit passes.
        boolean isCameraOrOtherDangerType = (danger.getSpeedLimit() != 0)
                && (!danger.hasFlag(DangerFlag.PublicTransportControl));
        if (isCameraOrOtherDangerType) {
            return true;
        }

        return false;
    }
}
