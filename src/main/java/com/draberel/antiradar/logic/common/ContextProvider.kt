/*
 * Supplies a Context and an application Context, either of which may be null.
 */
package com.draberel.antiradar.logic.common

import android.content.Context

interface ContextProvider {
    val context: Context?
    val applicationContext: Context?
}
