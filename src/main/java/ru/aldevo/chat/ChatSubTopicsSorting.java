/*
 * Lets the user pick a subtopic sort order in a dialog and reports back whether it changed. The
 * activity hosts a preference fragment, which opens its list preference's dialog immediately.
 * Picking an entry maps the chosen index to a string from topics_sorting_results and stores it
 * under key_posts_sorting, the key ChatSubTopicsActivity reads. When the dialog closes the
 * activity finishes, and finish returns RESULT_OK only if a preference changed.
 */
package ru.aldevo.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fonts.wrapper.FontContextWrapper;

import ru.aldevo.aldevoII.R;
import ru.aldevo.settings.CustomListPreference;

public class ChatSubTopicsSorting extends AppCompatActivity {

    /**
     * Static so that the static nested fragment can set it; onCreate resets it so each launch
     * starts as unchanged.
     */
    private static Boolean sortingChanged = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }

    @Override
    public void finish() {
        if (sortingChanged) {
            // Only a change produces RESULT_OK; otherwise the caller gets the default canceled
            // result.
            setResult(Activity.RESULT_OK, new Intent());
        }
        super.finish();
    }

    public static class SortingFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener, CustomListPreference.DialogCloseListener {

        /**
         * Called by the list preference's close listener, and ends the whole activity.
         */
        @Override
        public void onResult(boolean result) {
            getActivity().finish();
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_chat_subtopics_sorting);

            PreferenceScreen screen = getPreferenceScreen();

            CustomListPreference listPreference = (CustomListPreference) findPreference("listPref");
            listPreference.setListener(this);

            // Open the list dialog right away
            int order = listPreference.getOrder();
            // Simulates a tap on the preference so that its dialog opens at once, using the
            // preference's order as its position in the screen's list.
            screen.onItemClick(null, null, order, 0);
        }

        @Override
        public void onPause() {
            super.onPause();

            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Any change to a shared preference counts as a sorting change. The list value is an index
         * string: for example, a value of "1" stores topics_sorting_results[1]. A value that
         * cannot be parsed falls back to index 0.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            sortingChanged = true;

            Resources res = getResources();
            String[] sortingResults = res.getStringArray(R.array.topics_sorting_results);

            CustomListPreference listPreference = (CustomListPreference) findPreference("listPref");

            int sortingOption = 0;
            try {
                sortingOption = Integer.parseInt(listPreference.getValue());
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
            }

            // Unregisters before writing; otherwise writing key_posts_sorting would call this
            // listener again. onResume registers it again.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            prefs.edit()
                    .putString("key_posts_sorting", sortingResults[sortingOption])
                    .apply();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortingChanged = false;

        // Added by tag with no container view, so the fragment is seen only through the dialog it
        // opens.
        getFragmentManager().beginTransaction()
                .add(new SortingFragment(), "1")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
