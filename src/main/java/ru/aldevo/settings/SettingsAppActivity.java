/*
 * Hosts the app settings: a preference fragment inside a toolbar layout, with the base context
 * wrapped by LocaleChanger so the chosen language applies. The fragment keeps the language and
 * additional account summaries current. It applies a new language by setting the locale and
 * recreating the activity, and it marks the activity result RESULT_OK on each handled change.
 * Which preference category is removed depends on AppUtils.getAppVariant(). The sign-in screen is
 * started for a result so that, if it returns with a changed account, the settings close with
 * RESULT_OK.
 */
package ru.aldevo.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.franmontiel.localechanger.LocaleChanger;
import com.franmontiel.localechanger.utils.ActivityRecreationHelper;

import ru.aldevo.aldevoII.R;
import ru.aldevo.signin.FirebaseSignInActivity;
import ru.aldevo.util.AppUtils;

public class SettingsAppActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RelativeLayout rootLayout;
    /**
     * Request code for the sign-in screen; onActivityResult matches it to tell that result apart
     * from others.
     */
    private final int signInRequestCode = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        super .attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the settings with RESULT_OK after the sign-in screen returns, but only if the
        // account changed.
        if (requestCode == signInRequestCode && AppUtils.isAccountChangedPref(this)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // commit() only schedules the transaction, so the replace runs after setContentView below
        // has put R.id.content_frame in place.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsFragment())
                .commit();

        setContentView(R.layout.settings);
        rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super .onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Syncs the summaries with the stored values on each resume. The language value must be
         * one of the list's entry values, including the AppUtils.language fallback used when
         * nothing is stored. Otherwise findIndexOfValue returns -1 and the entries lookup fails.
         */
        private void updateSummaries() {
            ListPreference languagePref = (ListPreference) findPreference("language");
            if (languagePref != null) {
                String value;
                value = languagePref.getValue();
                if (value == null){ value = AppUtils.language; }
                int index = languagePref.findIndexOfValue(value);
                languagePref.setValueIndex(index);
                languagePref.setSummary(languagePref.getEntries()[index]);
                // The language change listener is attached here, on every resume, while the
                // account listener is attached once in onCreate.
                languagePref.setOnPreferenceChangeListener(this);
            }
            EditTextPreference gaPref = (EditTextPreference) findPreference("additional_account");
            if (gaPref != null) {
                gaPref.setSummary(gaPref.getText());
            }
        }
        /**
         * Sets the locale, recreates the activity so the new locale is used, then caches the
         * resulting language code in AppUtils.language, which updateSummaries falls back to.
         */
        private void applyLanguage(String search){
            LocaleChanger.setLocale(AppUtils.findLocaleByLanguage(search));
            ActivityRecreationHelper.recreate(getActivity(), true);
            AppUtils.language = LocaleChanger.getLocale().getLanguage();
        }

        public void onCreate(Bundle savedInstanceState) {
            super .onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_app);
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");

            EditTextPreference gaPref = (EditTextPreference) findPreference("additional_account");
            if (gaPref != null) {
                gaPref.setOnPreferenceChangeListener(this);
            }

            // Variant 1 drops the main category and keeps language selection; every other variant
            // drops the language category and keeps the main one.
            if (AppUtils.getAppVariant() == 1) {
                preferenceScreen.removePreference(findPreference("cat_main"));

            } else {
                preferenceScreen.removePreference(findPreference("cat_lang"));

                // This checkbox exists only outside variant 1, so it is looked up in this branch.
                // Returning false from the click listener lets the checkbox still toggle and store
                // its value after the user flags are reloaded.
                CheckBoxPreference myPref = (CheckBoxPreference) findPreference(getString(R.string.key_show_data_before_year));
                myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.loadUserFlags(getActivity());
                        return false;
                    }
                });
            }
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Handles both registered keys; for language, the new value is mapped to its display entry
         * for the summary before being applied. Any change reaching here marks the activity result
         * RESULT_OK, and returning true lets the new value be stored.
         */
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            switch (preference.getKey()) {
                case "language":
                    ListPreference listPreference = (ListPreference) preference;
                    String value = (String) newValue;
                    int index = listPreference.findIndexOfValue(value);
                    preference.setSummary(listPreference.getEntries()[index]);
                    applyLanguage(value);
                    break;
                case "additional_account":
                    EditTextPreference gaPref = (EditTextPreference) findPreference("additional_account");
                    if (gaPref != null) {
                        gaPref.setSummary((String) newValue);
                    }
                    break;
            }
            getActivity().setResult(Activity.RESULT_OK);
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            updateSummaries();
        }
    }

    /**
     * The skin background is applied only in variant 2, before the base onResume runs.
     */
    public void onResume() {
        if (AppUtils.getAppVariant() == 2) {
            AppUtils.applySkinBackground(rootLayout);
        }
        super.onResume();
    }

    // The sign-in screen is started for a result so that an account change can close the settings.
    public void startActivity(Intent intent) {
        // Every intent passed here needs an explicit component, since its class name is read
        // without a null check.
        String componentName = intent.getComponent().getClassName();
        if (componentName.equals(FirebaseSignInActivity.class.getName())) {
            super .startActivityForResult(intent, this.signInRequestCode);
        } else {
            super .startActivity(intent);
        }
    }

}
