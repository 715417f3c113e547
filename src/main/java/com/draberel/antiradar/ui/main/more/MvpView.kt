/*
 * A view that acts as context, resources and activity provider in one type.
 */
package com.draberel.antiradar.ui.main.more

import com.draberel.antiradar.logic.common.ActivityProvider
import com.draberel.antiradar.logic.common.ContextProvider
import com.draberel.antiradar.logic.common.ResourcesProvider

interface MvpView : ContextProvider, ResourcesProvider, ActivityProvider
