/*
 * Presenter for the "More" screen. It turns menu and header clicks into navigation by building
 * intents and starting them from the attached view's activity. Runtime permission results and
 * database-update actions go to two delegates instead. Both delegates are bound in attachView and
 * unbound in detachView, so they only reach a view while this presenter holds one. Every handler
 * uses view?. calls, so startActivity is skipped when no view or activity is attached.
 */
package com.draberel.antiradar.ui.main.more

import android.app.Fragment
import android.content.Intent
import android.os.Build
import android.view.MenuItem
import android.widget.Toast
import com.draberel.android_tools.AppTools
import com.draberel.android_tools.MarketTools
import com.draberel.antiradar.Config
import com.draberel.antiradar.R
import com.draberel.antiradar.logic.common.app.AppPermissions
import com.draberel.antiradar.logic.system.AntiRadarSystem
import com.draberel.antiradar.ui.main.map.MyDangersMapActivity
import com.draberel.antiradar.ui.main.more.account.main.AccountActivity
import com.draberel.antiradar.ui.main.more.demo.DemoTrackListActivity
import com.draberel.antiradar.ui.main.more.messages.MessagesActivity
import com.draberel.antiradar.ui.main.more.omnidesk.KnowledgeBaseActivity
import com.draberel.antiradar.ui.main.more.trips.MyTripsActivity
import javax.inject.Inject

class MorePresenter @Inject constructor() : BasePresenter<MoreView>() {

    /**
     * Both delegates are created once with the presenter and live as long as it does. They are
     * connected to a view only between attach and detach.
     */
    private val requestPermissionDelegate = RequestPermissionDelegate()
    private val databaseUpdateDelegate = DatabaseUpdateDelegate()

    override fun attachView(view: MoreView) {
        super.attachView(view)
        // The delegates are bound after super.attachView. MoreView extends MvpView, which is an
        // ActivityProvider, so the view itself is what gets bound.
        requestPermissionDelegate.bind(view)
        databaseUpdateDelegate.bind(view)
    }

    override fun detachView() {
        super.detachView()
        // Unbinding clears the permission delegate's provider, so its activity property throws
        // until the next attachView.
        requestPermissionDelegate.unBind()
        databaseUpdateDelegate.unBind()
    }

    fun onShowUpgrade() {
        AntiRadarSystem.getLimitationManager().showLimitationsDescription(view?.context)
    }

    fun onOsagoOfferClick() {
        MarketingLinks.openOsagoOffer(view?.context)
    }

    fun onShowMessages() {
        val messagesActivityIntent = Intent(view?.context, MessagesActivity::class.java)
        view?.activity?.startActivity(messagesActivityIntent)
    }

    private fun showLog() {
        val intent = Intent(view?.context, LogActivity::class.java)
        view?.activity?.startActivity(intent)
    }

    fun onShowFeedback() {
        val intent = Intent(view?.context, KnowledgeBaseActivity::class.java)
        // Extras are keyed by this raw string, so the receiving screen must use exactly
        // "categoryID".
        intent.putExtra("categoryID", Config.OMNI_CATEGORY_ID)
        view?.activity?.startActivity(intent)
    }

    fun onShowAccount() {
        val intent = Intent(view?.context, AccountActivity::class.java)
        view?.activity?.startActivity(intent)
    }

    fun onShowMyDangers() {
        // When offline, a long toast is shown and the method returns without opening the map.
        if (!AntiRadarSystem.getInstance().isOnline) {
            AntiRadarSystem.getToastQueue().showToast(R.string.cant_edit_my_dangers_without_internet, Toast.LENGTH_LONG)
            return
        }


        val intent = Intent(view?.context, MyDangersMapActivity::class.java)
        view?.activity?.startActivity(intent)
    }

    fun onShowMyTrips() {
        val intent = Intent(view?.context, MyTripsActivity::class.java)
        view?.activity?.startActivity(intent)
    }

    fun onShowDemoList() {
        val intent = Intent(view?.context, DemoTrackListActivity::class.java)
        view?.activity?.startActivity(intent)
    }

    fun onShowStopListDangers() {
        val intent = Intent(view?.context, StoplistDangersActivity::class.java)
        view?.activity?.startActivity(intent)
    }

    fun onWriteReview() {
        MarketTools.openAppPageInPlayStore(view?.context, AppTools.getAppPackageId(view?.context))
    }

    /**
     * Only requestCode 501 is acted on. resultCode and data are not consulted, so the overlay
     * setting is re-checked whatever the settings screen returned.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 501: returning from the draw-overlays settings screen
        when (requestCode) {
            501 -> {
                checkDrawOverlaysSettings()
            }
        }
    }

    private fun checkDrawOverlaysSettings() {
        // Runs on the activity's UI thread. Nothing happens if no view or activity is attached at
        // that moment.
        view?.activity?.runOnUiThread {
            var deniedText = view?.getString(R.string.canDrawOverlaysSettings)
            // The test is equality with API 26 (Android 8.0), so only that exact version gets the
            // Oreo text. API 27 (8.1) and later fall back to the general text.
            if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                deniedText = view?.getString(R.string.canDrawOverlaysSettingsOreo8_0)
            }

            AppPermissions.checkDrawOverlaysSettings(view?.activity, deniedText)
        }
    }

    /**
     * Remembers the fragment so that a later result with request code 500 can be handed to it.
     */
    fun onAttachFragment(fragment: Fragment) {
        requestPermissionDelegate.onAttachFragment(fragment)
    }

    fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        requestPermissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun onShowUpdateMenu() {
        databaseUpdateDelegate.showUpdateMenu()
    }

    private fun exit() {
        AntiRadarSystem.getInstance().exit()
    }

    /**
     * Hops to the UI thread so callers on other threads can safely trigger a header refresh.
     */
    fun onUpdateMenu() {
        view?.activity?.runOnUiThread {
            view?.invalidateHeaders()
        }
    }

    /**
     * Called directly, without a thread hop, so headers are rebuilt each time the screen resumes.
     */
    fun onResume() {
        view?.invalidateHeaders()
    }

    /**
     * Only the close-app item is consumed. Returning false for any other item leaves it to other
     * menu handlers.
     */
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_close_app -> {
                exit()
                true
            }
            else -> false
        }
    }


}
