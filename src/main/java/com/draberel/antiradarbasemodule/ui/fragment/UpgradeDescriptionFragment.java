/*
 * Shows the premium upgrade screen: trial days left, a buy button with price, discount and tax
 * notes, and a restore button, all read from the InAppPurchaseSchemeManager. initUI builds this
 * from onCreateView, and again on the main thread whenever a PurchaseSchemeManagerStatusDidChange
 * notification carries an UpgradeManager or a restore completes. A second path creates an account
 * from an email address. showFastLoginDialog validates the address, and generateAccountForUser
 * makes a random password and creates the account through ParseAuthorizer. After success, the
 * credentials are mailed in a background POST and the premium web page opens with the session
 * token. The loadingDialog field is shared across these steps: it is shown once and cleared when
 * account creation completes or accountSelectCanceled is called.
 */
package com.draberel.antiradarbasemodule.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.draberel.android_tools.StringTools;
import com.draberel.android_tools.http.HttpRequest;
import com.draberel.android_tools.http.HttpResponse;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.OnCompletionWithError;
import com.draberel.antiradarbasemodule.logic.common.HttpExceptionLogger;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.parse_account.AuthCredentials;
import com.draberel.antiradarbasemodule.logic.parse_account.ParseAuthorizer;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.InAppPurchaseInfo;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.InAppPurchaseSchemeManager;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.UpgradeManager;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;
import com.parse.ParseUser;

import java.security.SecureRandom;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class UpgradeDescriptionFragment extends Fragment implements Observer
{
    /**
     * Set in onAttach. The dialogs use it, and generateAccountForUser casts it to Activity, so the
     * host must be an Activity.
     */
    private Context context;
    /**
     * Non-null only while the spinner is showing; showLoadingDialog will not create a second one.
     */
    private ProgressDialog loadingDialog;
    /**
     * Receives the Google-account click from the fast-login dialog; it must be set before that
     * button is pressed, since the click calls it directly.
     */
    private ActionCallback callback;

    private View rootView;


    public void setCallback(ActionCallback callback)
    {
        this.callback = callback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration happens before the view exists, so initUI checks rootView before drawing.
        NotificationCenter.getInstance().addObserver("PurchaseSchemeManagerStatusDidChange", this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_upgrade_description, container, false);
        initUI();

        return rootView;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }


    @Override
    public void update(Observable o, Object arg)
    {
        // Events under any other name are ignored.
        if ("PurchaseSchemeManagerStatusDidChange".equals(NotificationCenter.getInstance().getNotificationNameFromObservable(o)) == false)
            return;

        statusDidChangeHandle(arg);
    }


    private void statusDidChangeHandle(final Object arg)
    {
        if (arg  == null)
            return;

        // Only an UpgradeManager argument triggers a redraw; null and other objects are ignored.
        if (!(arg instanceof UpgradeManager))
            return;

        updateUiHandler();
    }


    private void updateUiHandler()
    {
        // Observer callbacks and restore completions may arrive off the main thread, so the redraw
        // is posted to the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                initUI();
            }
        });
    }


    private void initUI()
    {
        final InAppPurchaseSchemeManager inAppPurchaseSchemeManager = AntiRadarSystem.getInstance().getLimitationManager().getInAppPurchaseSchemeManager();

        // Nothing is drawn until the view exists, the fragment is added (getString needs that) and
        // the scheme manager is available.
        if (rootView == null || isAdded() == false || inAppPurchaseSchemeManager == null)
            return;

        TextView textViewBlock3 = (TextView) rootView.findViewById(R.id.textView_iapDescriptionBlock3);
        textViewBlock3.setText(StringTools.fromHtml(getString(R.string.iap_description_block_3)));

        TextView textViewDaysLeft = (TextView) rootView.findViewById(R.id.textView_iapDescriptionDaysLeft);

        int daysLeft = inAppPurchaseSchemeManager.getTrialManager().daysLeft();
        String daysLefStr;

        // Zero days shows the trial-over text; otherwise the count fills the days-left format, so
        // 5 produces that string with 5 in it.
        if (daysLeft == 0)
            daysLefStr = getString(R.string.iap_alert_trial_mode_is_over);
        else
            daysLefStr = String.format(getString(R.string.iap_description_days_left), daysLeft);

        textViewDaysLeft.setText(daysLefStr);

        final TextView warningTextView = (TextView) rootView.findViewById(R.id.textView_iapDescriptionWarning);
        Button buttonBuy = (Button) rootView.findViewById(R.id.button_iapDescriptionBuy);
        Button buttonRestorePurchases = (Button) rootView.findViewById(R.id.button_iapDescriptionRestore);

        InAppPurchaseInfo inAppPurchaseInfo = inAppPurchaseSchemeManager.getUpgradeManager().getInAppPurchaseInfo();
        boolean isBought = inAppPurchaseSchemeManager.getUpgradeManager().isPremium();
        // Together with isBought and the purchase info, this decides between the fixed button
        // title and the store-priced one below.
        boolean skuExistsInStore = inAppPurchaseSchemeManager.getUpgradeManager().isEnable();

        try
        {
            // When offline, only a toast is shown and the screen is still drawn from whatever the
            // manager holds; exceptions from the check are logged.
            if (!AntiRadarSystem.getInstance().isOnline())
            AntiRadarSystem.showToast(R.string.Need_network_connection, Toast.LENGTH_LONG);
        }
        catch (Exception ex)
        {
            LogWriter.logException(ex);
        }

        // The handler is replaced on every redraw and checks the activity at click time, so a tap
        // after detaching does nothing.
        buttonBuy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if ((getActivity() == null) || (isAdded() == false))
                    return;

                inAppPurchaseSchemeManager.getUpgradeManager().buy(getActivity());
            }
        });

        // Without usable store data, the warning is hidden and the button shows either the bought
        // title (when premium) or the buy label followed by the offline price string.
        if (isBought || skuExistsInStore == false || inAppPurchaseInfo == null)
        {
            warningTextView.setVisibility(View.GONE);
            String buyButtonTitle = getString(R.string.iap_description_button_buy) + " " + getString(R.string.Offline_price);
            buttonBuy.setText(isBought ? getString(R.string.iap_description_button_bought) : buyButtonTitle);
        }
        else
        {
            String warningMessage = "";

            // A nonzero discount fills the discount note with the discount, the current price and
            // the full price, in that order.
            if (inAppPurchaseInfo.getDiscount() != 0)
                warningMessage = String.format(getString(R.string.iap_description_discount), inAppPurchaseInfo.getDiscount(), inAppPurchaseInfo.getCurrentPrice(), inAppPurchaseInfo.getFullPrice());

            int tax = inAppPurchaseInfo.getRubPriceWithTax();

            // A nonzero value adds the tax note, placed after a blank line when a discount note
            // exists. For example, a discount plus a value of 300 gives the discount text, two
            // newlines, then the tax text formatted with 300.
            if (tax != 0)
            {
                String taxWarningMessage = getString(R.string.iap_description_buy_warning);
                if (warningMessage.isEmpty() == false)
                    warningMessage = warningMessage += "\n\n";

                warningMessage += String.format(taxWarningMessage, tax);
            }

            // The warning is shown only when at least one note was built.
            if (warningMessage.isEmpty())
                warningTextView.setVisibility(View.GONE);
            else
            {
                warningTextView.setText(warningMessage);
                warningTextView.setVisibility(View.VISIBLE);
            }

            // The store's current price string follows the buy label, separated by a space.
            String buyButtonTitle = inAppPurchaseInfo.getCurrentPrice();
            buyButtonTitle = getString(R.string.iap_description_button_buy) + " " + buyButtonTitle;

            buttonBuy.setText(buyButtonTitle);
            buttonBuy.setEnabled(true);
        }

        // Restore is offered only while the user is not yet premium.
        if (isBought)
            buttonRestorePurchases.setVisibility(View.GONE);
        else
        {
            buttonRestorePurchases.setVisibility(View.VISIBLE);

            buttonRestorePurchases.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    inAppPurchaseSchemeManager.getUpgradeManager().restore(new OnCompletion()
                    {
                        @Override
                        public void onCompletion(boolean success)
                        {
                            // The redraw is posted first. The result dialog is then chosen from
                            // isPremium after the restore, not from the success flag.
                            updateUiHandler();

                            if (inAppPurchaseSchemeManager.getUpgradeManager().isPremium())
                                showRestoreSuccessfullyMessage();
                            else
                                showRestoreErrorMessage();
                        }
                    });
                }
            });
        }
    }


    private void showRestoreSuccessfullyMessage()
    {
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Result dialogs are shown on the main thread, and only while the fragment still
                // has an activity.
                if ((getActivity() == null) || (isAdded() == false))
                    return;

                String message = getActivity().getString(R.string.PurchaseRestored);
                Dialogs.showDialog(getActivity(), message);
            }
        });
    }


    private void showRestoreErrorMessage()
    {
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if ((getActivity() == null) || (isAdded() == false))
                    return;

                String message = getActivity().getString(R.string.BuyingCouldNotBeRestored);
                Dialogs.showErrorDialog(getActivity(), message);
            }
        });
    }


    private void goToSite()
    {
        final String PARAM_TOKEN = "token";

        Uri.Builder builder = new Uri.Builder();

        // Builds an https link to the premium page.
        builder.scheme("https")
                .authority("service.example")
                .appendPath("premium");

        String token = "";
        if (ParseUser.getCurrentUser() != null)
        {
            token = ParseUser.getCurrentUser().getSessionToken();
        }

        // The Parse session token is added as the token query parameter only when a current user
        // has a non-empty token; otherwise the page opens without it.
        if (token.length() > 0)
            builder.appendQueryParameter(PARAM_TOKEN, token);

        Uri uri = builder.build();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // This is also reached from the account-creation callback, so the fragment must still be
        // attached, or the fragment's startActivity throws.
        startActivity(intent);
    }


    private void checkAuthAndProceed()
    {
        ParseUser currentUser = ParseUser.getCurrentUser();
        // A user that exists but is not authenticated goes to the fast-login dialog, the same as a
        // missing user.
        if ((currentUser != null) && (currentUser.isAuthenticated()))
        {
            // Ok, go to the site
            goToSite();
        }
        else
        {
            // Login is needed
            showFastLoginDialog();
        }
    }


    public void generateAccountForUser(final String userEmail)
    {
        // The password is generated before the account request and captured by the callback, so
        // the same value is mailed after success.
        final String pass = random();

        showLoadingDialog();

        // Any context that is not an Activity makes this cast throw ClassCastException.
        final Activity activity = (Activity) context;

        OnCompletionWithError onCompletionWithError = new OnCompletionWithError()
        {
            @Override
            public void onCompletion(Object testError)
            {
                // A null error means the account was created, so the credentials are mailed and
                // the premium page opens; on any error neither happens. The spinner is hidden in
                // both cases.
                if(testError == null)
                {
                    sendCredentials(userEmail, pass);
                    goToSite();
                }
                hideLoadingDialog();
            }
        };

        ParseAuthorizer.createAccount(activity, new AuthCredentials(userEmail, pass), onCompletionWithError);
    }

    /**
     * Public so code outside this class can close the spinner, such as the one the Google-account
     * button starts before calling the callback.
     */
    public void accountSelectCanceled()
    {
        hideLoadingDialog();
    }


    private void sendCredentials(String userEmail, String pass)
    {
        // Runs the POST on an AsyncTask, passing the URL, email and password as the three strings
        // that doInBackground reads by index.
        new RequestTask().execute("https://service.example/tools/send_create_account_email.php",
                userEmail, pass);
    }


    private String random()
    {
        // Builds a 12-character password; each character is drawn with SecureRandom from the 36
        // digits and uppercase letters.
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        Random rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(12);

        for( int i = 0; i < 12; i++ )
        {
            char c = AB.charAt(rnd.nextInt(AB.length()));
            int index = rnd.nextInt(AB.length());
            if (index % 2 == 0)
            {
                c = Character.toUpperCase(c);
            }
            sb.append(c);
        }

        return sb.toString();
    }

    public class RequestTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            String responseString = null;
            try
            {
                // strings[0] is the URL, strings[1] the email and strings[2] the password, which
                // are posted as mail and pw.
                HttpRequest req = new HttpRequest(strings[0], new HttpExceptionLogger());
                req.setMethod("POST");
                req.addPostParameter("mail",strings[1]);
                req.addPostParameter("pw",strings[2]);
                // Only the response is logged. The returned "Sends" is set once sending has
                // started, not when a response arrives, and null is returned only if building or
                // starting the request threw.
                req.sendAsynchronously(new HttpRequest.HttpResponseHandler() {

                    @Override
                    public void onResponseDidReceive(HttpResponse httpResponse)
                    {
                        Log.d("Email request", httpResponse.toString());
                    }
                });
                responseString = "Sends";
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return responseString;
        }
    }


    public static final boolean isValidEmail(CharSequence target)
    {
        // Null or empty input is rejected before matching the platform's email pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
                .matches();
    }


    private void showFastLoginDialog()
    {
        LayoutInflater li = LayoutInflater.from(context);
        View fastLoginView = li.inflate(R.layout.fast_login, null);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);

        mDialogBuilder.setView(fastLoginView);

        final EditText userInput = (EditText) fastLoginView.findViewById(R.id.fast_login_email);
        final Button userGoogleAccount = (Button) fastLoginView.findViewById(R.id.fast_login_use_google);

        // Back presses and outside touches cannot dismiss the dialog. OK with an invalid address
        // only shows a toast and does not start account creation.
        mDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                String userEmail = userInput.getText().toString();

                if(isValidEmail(userEmail) == false)
                {
                    AntiRadarSystem.showToast(R.string.fast_login_no_email_error, Toast.LENGTH_LONG);
                    return;
                }
                generateAccountForUser(userEmail);
            }
        });

        mDialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = mDialogBuilder.create();

        // The Google button shows the spinner before handing off to the callback. That spinner
        // stays until accountSelectCanceled or a generateAccountForUser completion hides it.
        userGoogleAccount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                showLoadingDialog();
                callback.onGetAccountClick();
                alertDialog.dismiss();
            }
        });

        userInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Any focus change on the email field, gained or lost, asks the window to keep the
                // soft keyboard visible.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        alertDialog.show();
    }


    private void showLoadingDialog()
    {
        // At most one spinner exists; a repeated call while one is showing does nothing.
        if (loadingDialog != null)
            return;

        loadingDialog = new ProgressDialog(context);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);
        // The spinner is not cancelable, so it closes only through hideLoadingDialog.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.fast_login_wait));
        loadingDialog.show();
    }


    private void hideLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            // Clearing the field lets the next showLoadingDialog create a fresh dialog.
            loadingDialog = null;
        }
    }


    /**
     * The host implements this to handle the fast-login dialog's Google-account button.
     */
    public interface ActionCallback
    {
        void onGetAccountClick();
    }

}
