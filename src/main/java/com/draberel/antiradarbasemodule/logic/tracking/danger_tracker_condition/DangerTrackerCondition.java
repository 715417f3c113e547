package com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;

/**
 Условия для регистрации событий о появлении или выходе из области действия опасности
 */
public interface DangerTrackerCondition {
    /**
     * Возвращает, является ли данная опасность подходящей для формирования соответствующего события
     * @param danger Опасность
     * @param currentLocation Текущие данные о местоположении
     * @return допускает ли данное условие опасности
     */
    boolean allowsEventForDanger(Danger danger, Location currentLocation);
}
