/*
 * Shows the terms and conditions screen, where one item opens the privacy policy document and the
 * other opens the terms of use document through UrlTools. The home button in the action bar acts
 * like the back button.
 */
package com.draberel.antiradarbasemodule.ui.fragment.more;

import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.draberel.android_tools.UrlTools;
import com.draberel.antiradarbasemodule.R;

public class TermsAndConditionsPreferenceFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_terms_and_conditions);
        // Without this, the home item would not reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        findPreference("PrivacyPolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                privacyPolicyClicked();
                // Returning false leaves the click unmarked as handled, so the preference's
                // default click behaviour can still run after the document opens.
                return false;
            }
        });

        findPreference("TermsOfUse").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                termsOfUseClicked();
                return false;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // Delegates to the activity's back handling instead of navigating up on its own.
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void privacyPolicyClicked()
    {
        // A fixed document address is parsed on each click and opened through the hosting
        // activity.
        Uri uri = Uri.parse("http://app-vendor.example/am-privacy-policy.pdf");
        UrlTools.openUri(getActivity(), uri);
    }


    private void termsOfUseClicked()
    {
        Uri uri = Uri.parse("http://app-vendor.example/am-terms-of-use.pdf");
        UrlTools.openUri(getActivity(), uri);
    }
}
