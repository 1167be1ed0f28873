package com.callator.android.terminator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

/**
 * Settings screen. Also listens for shared preference changes.
 */
@SuppressWarnings("deprecation")
public class SettingsPreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The ids must stay distinct, since onCreateDialog picks the dialog to build by this value.
     */
    final static int DIALOG_PRIVACY = 1;
    final static int DIALOG_EMAIL_FAILURE = 2;

    String mClicked;
    Utilities mUtil;
    Context mCtx;
    int mPackageVersionCode;
    String mPackageVersionName;

    EditTextPreference mLatitudeEditText;
    EditTextPreference mLongitudeEditText;
    EditTextPreference mGridEditText;
    SharedPreferences mPrefs;

    Preference mHighResMap;
    Preference mShowGrid;
    boolean mPrefShowGrid;
    Preference mPrivacy;
    Preference mSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preference hierarchy from XML.
        addPreferencesFromResource(R.xml.settings);
        mCtx = this;
        mUtil = new Utilities(this);
        mClicked = "";

        setTitle("Settings");
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This screen receives every shared preference change until it is destroyed, including
        // writes made by storeString.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        // Get the app's version code and number:
        PackageManager pm = this.getPackageManager();
        try {
            // Both fields come from the same package lookup; if the package is not found the code
            // becomes -1 and the name stays null, which then appears as "null" in the support
            // email subject.
            mPackageVersionCode = pm.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_ACTIVITIES).versionCode;
            mPackageVersionName = pm.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mPackageVersionCode = -1;
        }
        // Read once at creation; the field is not refreshed when the preference changes later.
        mPrefShowGrid = mPrefs.getBoolean(getString(R.string.pref_show_grid),
                Main.PREF_SHOW_GRID_DEFAULT);
        /////////////////////////////////////////////////////////////////////////
        // OnPreferenceClick listeners
        // ///////////////////////////////////////////////////////////////////////
        // Init the Preference with a listener.
        // Just "subscribe" to click events.
        mPrivacy = findPreference(getString(R.string.pref_privacy));
        mPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_PRIVACY);
                return true;
            }
        });
        mSupport = findPreference(getString(R.string.pref_support));
        mSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent iSupport = new Intent(Intent.ACTION_SEND);
                String[] recipients = {
                    getString(R.string.url_support_email)
                };
                iSupport.putExtra(Intent.EXTRA_EMAIL, recipients);
                iSupport.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(R.string.app_name)
                        + " "
                        + mPackageVersionName
                        + " "
                        + getString(R.string.email_support_subject)
                        );
                iSupport.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.email_support_prompt));
                // This MIME type steers the chooser toward email apps rather than every app that
                // accepts plain text.
                iSupport.setType("message/rfc822");
                // With no app able to take the send intent, startActivity throws; the failure
                // dialog is shown instead of letting the screen crash.
                try {
                    startActivity(iSupport);
                } catch (Exception e) {
                    showDialog(DIALOG_EMAIL_FAILURE);
                }
                return true;
            }
        });
        mHighResMap = findPreference(getString(R.string.pref_highres_map));
        // The map preference is greyed out unless the main screen has flagged the high-resolution
        // map as available; the flag is read once here, so a later change is not seen until the
        // screen is recreated.
        mHighResMap.setEnabled(Main.sHighresMapAvailable);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // A finished screen stops listening, so each change is logged once.
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Logs the key of each changed setting to Flurry.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // access specific key here
        try {
            // Non-string values make getString throw; the catch keeps the change logging below
            // running for boolean or other typed keys.
            String prefValue = mPrefs.getString(key, "");
        } catch (Exception e) {

        }
        // Only the key is sent, never the new value, so each change produces one event named after
        // its preference key.
        FlurryAgent.onEvent("Setting_changed=" + key);
    }

    /**
     * Writes a string value to the specified SharedPreferences key.
     * 
     * @param key
     * @param value
     * @return True if the value was successfully written.
     */
    public boolean storeString(String key, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        // Note that 'commit()' means 'commit now' --it returns true if
        // successful. 'apply()' means 'commit eventually' and is typically
        // called before exiting your app.
        return editor.commit();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_PRIVACY:
            // create the privacy statement dialog.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.pref_privacy_title)
                    .setMessage(R.string.pref_privacy_policy)
                    .setPositiveButton(R.string.btn_close,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    // Dismissing by id keeps the managed dialog cached, so the
                                    // next showDialog reuses it rather than calling onCreateDialog
                                    // again.
                                    dismissDialog(DIALOG_PRIVACY);
                                }
                            })
                    .create();
            break;
        case DIALOG_EMAIL_FAILURE:
            // create the support email failure dialog that alerts the
            // user that the email could not be sent.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_email_failure)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.dialog_email_failure)
                    .setNeutralButton(R.string.btn_close,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    dismissDialog(DIALOG_EMAIL_FAILURE);
                                }
                            })
                    .create();
            break;
        default:
            // Returning null for an unknown id makes showDialog fail for that id; only the two
            // constants above are handled.
            dialog = null;
        }
        return dialog;
    }

    /**
     * Static SharedPreferences helper method. Extracts a float value for the
     * passed-in key.
     */
    public static float getStringPrefAsFloat(SharedPreferences prefs,
            String key, float defValue) {
        String prefString = "";
        float prefValue = defValue;
        // Commas are turned into dots so values typed with a decimal comma still parse, e.g.
        // "51,5" becomes 51.5; an unset key reads as "" and returns defValue untouched.
        prefString = prefs.getString(key, "").replace(',', '.');
        if (!TextUtils.isEmpty(prefString)) {
            // Integer check; the result is not used.
            if (prefString.indexOf(".") < 0) {
                try {
                    int test = Integer.parseInt(prefString);
                } catch (Exception e) {
                    // Failure ok. Keep going,
                }
            }
            // Any parse failure, such as "abc" or "1.2.3", falls back to defValue, so callers
            // always get a number and never an exception.
            try {
                prefValue = Float.parseFloat(prefString);
            } catch (Exception e) {
                // If the string can't be parsed, return the default.
                prefValue = defValue;
            }
        }
        return prefValue;
    }
}
