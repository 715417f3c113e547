/*
 * Exposes the current Activity, which may be null when none is available.
 */
package com.draberel.antiradar.logic.common

import android.app.Activity

interface ActivityProvider {
    val activity: Activity?
}
