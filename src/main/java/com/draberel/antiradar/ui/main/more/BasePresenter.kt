/*
 * Keeps the attached view from attachView until detachView clears it to null.
 */
package com.draberel.antiradar.ui.main.more

open class BasePresenter<T: MvpView> {
    protected var view: T? = null

    open fun attachView(view: T) {
        this.view = view
    }

    open fun detachView() {
        this.view = null
    }
}
