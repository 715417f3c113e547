/*
 * View contract for the "More" screen, which can rebuild and load preference headers.
 */
package com.draberel.antiradar.ui.main.more

import android.preference.PreferenceActivity

interface MoreView : MvpView {

    fun invalidateHeaders()
    fun loadHeadersFromResource(resid: Int, target: MutableList<PreferenceActivity.Header>)
}
