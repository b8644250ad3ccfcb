/*
 * Builds the settings screen from R.xml.preferences and attaches click handlers to four
 * preferences by key. clear_history wipes the transfer-history table through DatabaseHandler.
 * share_app hands a text message to an app that accepts ACTION_SEND, and faq and report only show
 * a toast. Separately, onCreate checks the hosting activity's launch intent, and for one custom
 * action carrying a data URI it starts a view activity on that URI.
 */
package com.cyvinix.sharefile.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyvinix.sharefile.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs each time the fragment is created, reading the intent the hosting activity was
        // started with.
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();

        // With the constant on the left, the comparison is simply false, not a
        // NullPointerException, when the intent has no action.
        if ("android.intent.action.MYACTION".equals(action)) {
            // Open the received link in a viewer
            Uri data = intent.getData();
            if (data != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, data);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setComponent(null);
                browserIntent.setSelector(null);
                startActivity(browserIntent);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The findPreference calls below expect these keys in the XML; findPreference returns null
        // for a missing key, and setting a listener on that null would throw.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Clear transfer history
        getPreferenceScreen().findPreference("clear_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A fresh helper per click; deleteTableData closes the database itself.
                DatabaseHandler dbHandler = new DatabaseHandler(getContext());
                // ShareFragment reloads history in onResume, so its list shows as empty the next
                // time it comes to the front.
                dbHandler.deleteTableData();

                Toast.makeText(getActivity().getApplicationContext(), "Transfer history cleared.", Toast.LENGTH_SHORT).show();
                // Returning true marks the click as handled; every listener here does the same.
                return true;
            }
        });

        // Share app string
        getPreferenceScreen().findPreference("share_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sends R.string.share_app_msg as plain text; startActivity throws
                // ActivityNotFoundException if no installed app handles ACTION_SEND.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_msg));

                startActivity(sendIntent);
                return true;
            }
        });

        // FAQs
        getPreferenceScreen().findPreference("faq").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // faq and report show the same placeholder toast and do nothing else.
                Toast.makeText(getActivity().getApplicationContext(), "Will be available soon!", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Report bugs & feedback
        getPreferenceScreen().findPreference("report").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Toast.makeText(getActivity().getApplicationContext(), "Will be available soon!", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }
}
