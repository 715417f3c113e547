/*
 * Fragment that shows trial days, price, discount and a buy button, all taken from the limitation
 * manager's current info. It registers for the purchase-scheme status notification when created
 * and rebuilds its views on the main thread whenever an UpgradeManager posts it, so a finished
 * purchase or price load updates the screen. Buying hands the activity to the limitation manager
 * with a completion that hides the progress dialog. That completion then either closes the
 * activity or offers an error dialog that can open the support chat.
 */
package com.draberel.antiradar.in_app_scheme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draberel.android_tools.StringTools;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.purchases.LimitationInfo;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.purchases.PurchaseScheme;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.BuyingErrorDialogKt;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.draberel.antiradar.ui.main.more.omnidesk.ChatActivity;
import com.draberel.antiradar.ui.main.more.omnidesk.model.ChatMessageParams;

import java.util.Observable;
import java.util.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class UpgradeDescriptionFragment extends Fragment implements Observer {

    private View rootView;
    private AlertDialog progressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, before any view exists; initUI returns early until onCreateView
        // has set rootView.
        NotificationCenter.getInstance().addObserver("PurchaseSchemeStatusDidChange", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upgrade_description, container, false);
        initUI();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update(Observable o, Object arg) {
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        if ("PurchaseSchemeStatusDidChange".equals(name)) {
            statusDidChangeHandle(arg);
        }
    }

    private void statusDidChangeHandle(Object info) {
        // Only notifications whose payload is an UpgradeManager trigger a redraw.
        if (info instanceof UpgradeManager) {
            updateUiHandler();
        }
    }

    private void updateUiHandler() {
        // Posting to the main looper keeps view changes on the UI thread, whatever thread posted
        // the notification.
        new Handler(Looper.getMainLooper()).post(this::initUI);
    }

    private void initUI() {
        LimitationInfo limitationsInfo = AntiRadarSystem.getLimitationManager().getLimitationsInfo();
        // A posted update may run when the fragment is detached or not yet inflated; both cases
        // skip the rebuild.
        if ((rootView == null) || !isAdded()) {
            return;
        }

        TextView textView = rootView.findViewById(R.id.textView_iapDescriptionBlock3);
        textView.setText(StringTools.fromHtml(getString(R.string.iap_description_block_3)));

        TextView textViewDaysLeft = rootView.findViewById(R.id.textView_iapDescriptionDaysLeft);

        int daysLeft = limitationsInfo.getTrialDays();
        // Zero trial days shows the trial-over text; otherwise the count is formatted into the
        // days-left string.
        if (daysLeft == 0) {
            textViewDaysLeft.setText(getString(R.string.iap_alert_trial_mode_is_over));
        } else {
            String s = String.format(getString(R.string.iap_description_days_left), daysLeft);
            textViewDaysLeft.setText(s);
        }

        TextView textViewWarning = rootView.findViewById(R.id.textView_iapDescriptionWarning);
        Button buttonBuy = rootView.findViewById(R.id.button_iapDescriptionBuy);
        try {
            // Being offline only adds a toast, and the button is still set up below; exceptions
            // from the online check are logged and ignored.
            if (!AntiRadarSystem.getInstance().isOnline()) {
                AntiRadarSystem.getToastQueue().showToast(R.string.Need_network_connection, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        buttonBuy.setOnClickListener(v -> buy());
        // When the upgrade is bought or the store is not enabled, the discount line is hidden and
        // the button shows either the bought text or the offline price label; otherwise the
        // current store price is used.
        if (limitationsInfo.isBought() || !limitationsInfo.isEnabled()) {
            textViewWarning.setVisibility(View.GONE);
            String buttonString;
            if (limitationsInfo.isBought()) {
                buttonString = getString(R.string.iap_description_button_bought);
            } else {
                buttonString = getString(R.string.iap_description_button_buy) + " " + getString(R.string.Offline_price);
            }
            buttonBuy.setText(buttonString);
        } else {
            long discount = limitationsInfo.getDiscount();
            String discountString = "";
            // A zero discount leaves discountString empty, which hides the warning line below; a
            // discount of 20 formats 20 together with the current and full prices.
            if (discount != 0) {
                discountString =
                        String.format(getString(R.string.iap_description_discount),
                                discount, limitationsInfo.getCurrentPrice(), limitationsInfo.getFullPrice());
            }

            if (TextUtils.isEmpty(discountString)) {
                textViewWarning.setVisibility(View.GONE);
            } else {
                textViewWarning.setText(discountString);
                textViewWarning.setVisibility(View.VISIBLE);
            }

            String buttonString = getString(R.string.iap_description_button_buy) + " " + limitationsInfo.getCurrentPrice();
            buttonBuy.setText(buttonString);
            buttonBuy.setEnabled(true);
        }
    }


    private void buy() {
        LimitationManager manager = AntiRadarSystem.getLimitationManager();
        final Activity activity = getActivity();

        // Opens the support chat prefilled with buying-error text and with the keyboard shown; it
        // runs only from the error dialog's action.
        Function0<Unit> showChatActivity = () -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), ChatActivity.class);

            ChatMessageParams params = ChatMessageParams.Companion.create(
                    requireContext().getString(R.string.buying_error_message_prefix),
                    requireContext().getString(R.string.buying_error_message_delivered),
                    requireContext().getString(R.string.write_your_message)
            );
            intent.putExtra("chatMessageParams", params);
            intent.putExtra("showKeyboard", true);

            startActivity(intent);
            return Unit.INSTANCE;
        };

        // With no activity or a detached fragment there is nothing to start the purchase from, so
        // the click is ignored.
        if ((activity == null) || !isAdded()) {
            return;
        }

        // A false success and onFailure lead to the same error dialog; only success finishes the
        // host activity.
        manager.removeLimitations(activity, new PurchaseScheme.PurchaseSchemeRemoveLimitationsCompletion() {
            @Override
            public void onCompletion(boolean success) {
                progressDialog.hide();
                if(success) {
                    activity.finish();
                } else {
                    BuyingErrorDialogKt.showBuyingErrorDialog(getContext(), showChatActivity);
                }
            }

            @Override
            public void onFailure(Exception error) {
                progressDialog.hide();
                BuyingErrorDialogKt.showBuyingErrorDialog(getContext(), showChatActivity);
            }

        });
        // The progress dialog is created and shown after the purchase request is issued, and both
        // completion paths hide it.
        progressDialog = Dialogs.createProgressDialog(activity, getString(R.string.purchase_in_progress));
        progressDialog.show();
    }


}
