package com.draberel.antiradarbasemodule.logic.trips.filters;

import com.draberel.antiradarbasemodule.logic.trips.TripCoordinateReading;

/***
 * Фильтр координат при читании данных поездки. Пропускает координаты подозрительно далекие от предыдущих по времени и расстоянию.
 */
public interface TripCoordinateFilter
{
    /***
     * Сохраняет ссылку на объект с предыдущими данными. В зависимости алгоритма записывает ссылку на промежуточные данные. После возвращает true.
     * Если зависимость не выполнилась, возвращает false
     *
     * @param reading Latest reading to be checked
     * @return true if ok, false - if fail
     */
    boolean checkCoordinateWithReading(TripCoordinateReading reading);

    /**
     * Forgets the stored readings, so the next checked reading is treated as the first one and
     * accepted.
     */
    void clearState();
}
