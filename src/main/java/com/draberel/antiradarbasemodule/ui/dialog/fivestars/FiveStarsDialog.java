/*
 * Shows a star-rating dialog at most until the user rates it or declines for good, tracking state
 * in the app's private SharedPreferences. Callers chain setters and then call showAfter, which
 * increments a stored access count and shows the dialog once the count reaches a threshold.
 * Ratings at or above upperBound open the store page; lower ones go to a feedback e-mail or to a
 * NegativeReviewListener. Rating or pressing Never sets a disabled flag, after which show displays
 * nothing. Not Now zeroes the counter so the wait starts over.
 */
package com.draberel.antiradarbasemodule.ui.dialog.fivestars;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.FeedbackEmail;

public class FiveStarsDialog implements DialogInterface.OnClickListener {

    private static final String TAG = FiveStarsDialog.class.getSimpleName();

    private static final String DEFAULT_TITLE = "Rate this app";

    private static final String DEFAULT_TEXT = "How much do you love our app?";

    private static final String DEFAULT_NEVER = "Never";
    private static final String DEFAULT_NOTNOW = "Not Now";
    private static final String DEFAULT_OK = "Ok";

    /**
     * Both keys live in the preferences file named after the app's package.
     */
    private static final String SP_NUM_OF_ACCESS = "numOfAccess";
    private static final String SP_DISABLED = "disabled";

    private final SharedPreferences sharedPrefs;
    private final Context context;

    private AlertDialog alertDialog;
    private RatingBar ratingBar;

    /**
     * When true, OK starts disabled after show and is enabled only once the user changes the
     * rating.
     */
    private boolean disallowNotRated;
    /**
     * The value -1 means keep the layout's own star colours.
     */
    private int starColor = -1;

    /**
     * With force mode on, reaching upperBound opens the store straight from the rating listener,
     * without waiting for OK.
     */
    private boolean isForceMode = true;

    private String title = null;
    private String rateText = null;
    private String neverTitle = null;
    private String okTitle = null;
    private String notNowTitle = null;

    /**
     * With the default 4, ratings of 4 and 5 count as positive and 3 or less as negative.
     */
    private int upperBound = 4;

    private ReviewListener reviewListener;

    private NegativeReviewListener negativeReviewListener;

    public FiveStarsDialog(Context context) {
        this.context = context;
        this.sharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Each call inflates a fresh view and creates a new AlertDialog, replacing alertDialog and
     * ratingBar; unset texts fall back to the English defaults.
     */
    private void build() {
        final String title = (this.title == null) ? DEFAULT_TITLE : this.title;
        final String rateText = (this.rateText == null) ? DEFAULT_TEXT : this.rateText;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final View view = LayoutInflater.from(context).inflate(R.layout.stars, null);

        final TextView rateTextView = view.findViewById(R.id.text_content);
        rateTextView.setText(rateText);

        ratingBar = view.findViewById(R.id.ratingBar);

        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // alertDialog is assigned only at the end of build, but this listener fires only after
            // the dialog exists. Any change enables OK, lifting the disallowNotRated lock.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

            Log.d(TAG, "Rating changed : " + rating);

            // In force mode a high enough rating goes straight to the store
            if (!isForceMode)
                return;

            // For example, with upperBound 4 a rating of 4.0 passes, while 3.5 leaves the dialog
            // open for OK.
            if (rating >= upperBound)
            {
                openMarket();
                disable();
                alertDialog.dismiss();

                if (reviewListener != null) {
                    // The float rating is truncated, so 4.5 is reported as 4.
                    reviewListener.onReview((int) ratingBar.getRating());
                }
            }
        });

        if (starColor != -1) {
            // Only layers 1 and 2 of the progress drawable are tinted; the cast requires the
            // rating bar's progress drawable to be a LayerDrawable.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(1).setColorFilter(starColor, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(2).setColorFilter(starColor, PorterDuff.Mode.SRC_ATOP);
        }

        final String notNowTitle = (this.notNowTitle == null) ? DEFAULT_NOTNOW : this.notNowTitle;
        final String okTitle = (this.okTitle == null) ? DEFAULT_OK : this.okTitle;
        final String neverTitle = (this.neverTitle == null) ? DEFAULT_NEVER : this.neverTitle;

        alertDialog = builder
                .setTitle(title)
                .setView(view)
                .setNegativeButton(notNowTitle, this)
                .setPositiveButton(okTitle, this)
                .setNeutralButton(neverTitle, this)
                .create();
    }

    /**
     * Writes the flag that show checks, to the same preferences file sharedPrefs reads; apply
     * persists it asynchronously.
     */
    private void disable()
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(SP_DISABLED, true);
        editor.apply();
    }

    private void openMarket()
    {
        // Tries the store app's URI first; when no activity can handle it, the same page is opened
        // as a web URL instead.
        final String appPackage = context.getPackageName();

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
            context.startActivity(intent);
        }
    }

    /**
     * Low ratings lead to a feedback e-mail to support rather than to the store.
     */
    private void sendFeedback()
    {
        // When context is not an Activity, no e-mail is created.
        if (context instanceof Activity)
        {
            FeedbackEmail.createEmail((Activity) context, context.getString(R.string.opinion_about_app), false);
        }
    }

    private void show()
    {
        // Once the disabled flag is set, show does nothing.
        if (!sharedPrefs.getBoolean(SP_DISABLED, false))
        {
            build();
            alertDialog.show();

            // The positive button exists only after show, so the lock is applied here rather than
            // in build.
            if (disallowNotRated)
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Zeroes the access counter so showAfter counts again from 1; returns this for chaining.
     */
    public FiveStarsDialog reset() {
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(SP_NUM_OF_ACCESS, 0);
        editor.apply();
        return this;
    }

    /**
     * For example, showAfter(3) on fresh preferences stores 1, 2, then 3 and shows the dialog on
     * the third call. It keeps showing on every later call until disabled or reset.
     */
    public void showAfter(int numOfAccess) {
        build();

        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        int newValue = sharedPrefs.getInt(SP_NUM_OF_ACCESS, 0) + 1;
        prefsEditor.putInt(SP_NUM_OF_ACCESS, newValue);
        prefsEditor.apply();

        if (newValue >= numOfAccess)
        {
            show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // This is a low rating, such as 3 stars with the default bound.
            if (ratingBar.getRating() < upperBound) {
                if (negativeReviewListener == null) {
                    sendFeedback();
                } else {
                    negativeReviewListener.onNegativeReview((int) ratingBar.getRating());
                }
            } else {
                // In force mode a high rating was already sent to the store by the rating
                // listener, so the store is opened here only in non-force mode.
                if (!isForceMode)
                    openMarket();
            }

            // Any OK press disables future prompts, whatever the rating.
            disable();

            if (reviewListener != null) {
                reviewListener.onReview((int) ratingBar.getRating());
            }
        }

        if (DialogInterface.BUTTON_NEUTRAL == which) {
            disable();
        }

        if (DialogInterface.BUTTON_NEGATIVE == which) {
            // Not Now restarts the count, so the dialog waits another numOfAccess calls.
            reset();
        }

        // All three buttons end by hiding the dialog.
        alertDialog.hide();
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setNeverTitle(String neverTitle) {
        this.neverTitle = neverTitle;
        return this;
    }

    public FiveStarsDialog setNotNowTitle(String notNowTitle) {
        this.notNowTitle = notNowTitle;
        return this;
    }

    public FiveStarsDialog setOkTitle(String okTitle) {
        this.okTitle = okTitle;
        return this;
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setStarColor(int starColor) {
        this.starColor = starColor;
        return this;
    }

    public FiveStarsDialog setDisallowNotRated(boolean disallowNotRated) {
        this.disallowNotRated = disallowNotRated;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean isForceMode) {
        this.isForceMode = isForceMode;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener negativeReviewListener) {
        this.negativeReviewListener = negativeReviewListener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener reviewListener) {
        this.reviewListener = reviewListener;
        return this;
    }
}
