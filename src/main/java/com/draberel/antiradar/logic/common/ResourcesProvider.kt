/*
 * Resolves a string resource id to its text, or to null.
 */
package com.draberel.antiradar.logic.common

interface ResourcesProvider {
    fun getString(resId: Int): String?
}
