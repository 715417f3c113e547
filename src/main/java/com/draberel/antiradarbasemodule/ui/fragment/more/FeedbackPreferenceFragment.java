/*
 * Shows the feedback preference screen, where both items share one click listener that records the
 * item's title. That title is passed to FeedbackEmail.createEmail together with whether storage
 * permission was available. createEmail is public so it can run after a permission answer, and it
 * depends on a title stored by an earlier click.
 */
package com.draberel.antiradarbasemodule.ui.fragment.more;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.AppPermissions;
import com.draberel.antiradarbasemodule.logic.common.FeedbackEmail;

public class FeedbackPreferenceFragment extends PreferenceFragment
{
    /**
     * Null until the first click; createEmail does nothing while it stays null.
     */
    private String currentItemTheme;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_feedback);

        // Needed so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);

        // The item's title is the e-mail's theme. The log goes with it when storage access is
        // granted; otherwise the activity gets the answer to request 500 and calls createEmail.
        Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
                currentItemTheme = preference.getTitle().toString();
                if (AppPermissions.checkWriteExternalStoragePermission(getActivity(), null))
                {
                    createEmail(true);
                }
                // The click counts as handled even when the email is deferred pending permission.
                return true;
            }
        };

        findPreference("pref_your_suggestions").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("pref_support").setOnPreferenceClickListener(preferenceClickListener);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == android.R.id.home)
        {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void createEmail(boolean withPermission)
    {
        // Guards against a permission answer that arrives after the fragment has detached or
        // before any item was clicked.
        if (!isAdded() || getActivity() == null || currentItemTheme == null)
        {
            return;
        }

        FeedbackEmail.createEmail(getActivity(), currentItemTheme, withPermission);
    }


    private void createEmailWithPermissions()
    {
        this.createEmail(false);
    }
}
