/*
 * Base activity that subscribes to SkinManager locale changes while it is alive and passes each
 * old and new language to the overridable onEvent.
 */
package ru.aldevo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.aldevo.callback.StringPairCallback;
import ru.aldevo.manager.SkinManager;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Kept in a field so that the same object added in onCreate is the one removed in onDestroy.
     */
    private final StringPairCallback listener = new ActivityListener();

    protected void dispatchEvent(final String lastLanguage, final String language) {
        onEvent(lastLanguage, language);
    }

    /**
     * Empty by default; subclasses override it to react to a language change.
     */
    protected void onEvent(final String lastLanguage, final String language) {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SkinManager.getInstance().addLocaleListener(listener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the listener, which refers to this activity,
        // stops receiving events once the activity is destroyed.
        SkinManager.getInstance().removeLocaleListener(listener);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final class ActivityListener implements StringPairCallback {
        @Override
        public void handle(final String lastLanguage, final String language) {
            dispatchEvent(lastLanguage, language);
        }
    }
}
