/*
 * Has no layout of its own. On create it reads the preference into a one-element array and shows a
 * one-item multi-choice dialog over the activity. Any way the dialog closes finishes the activity.
 * The preference is written and RESULT_OK set only from the positive button.
 */
package ru.aldevo.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.franmontiel.localechanger.LocaleChanger;

import ru.aldevo.aldevoII.R;

/**
 * The chat's filter: whether to show only liked messages (preference chat_filter_likes). Saving
 * returns RESULT_OK; closing the dialog otherwise returns without a change.
 */
public class ChatFilterActivity extends AppCompatActivity {
    /**
     * A one-element array, because setMultiChoiceItems takes a boolean[] of checked states. The
     * anonymous listeners also need a final reference they can write into.
     */
    private final boolean[] onlyLikes = new boolean[1];

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that strings such as the dialog's title follow the locale
        // chosen through LocaleChanger.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the preference was never saved.
        onlyLikes[0] = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("chat_filter_likes", false);
        new AlertDialog.Builder(this)
                .setTitle(R.string.filter)
                .setMultiChoiceItems(new CharSequence[]{getString(R.string.only_likes)}, onlyLikes,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // With a single item, which is always 0.
                                onlyLikes[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() writes in the background. The value is already in the in-memory
                        // preferences, so code that runs after the result is returned reads the
                        // new value.
                        PreferenceManager.getDefaultSharedPreferences(ChatFilterActivity.this).edit()
                                .putBoolean("chat_filter_likes", onlyLikes[0]).apply();
                        // Set before the dialog's dismissal calls finish(), so the result is in
                        // place when the activity ends.
                        setResult(RESULT_OK);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // OK, Cancel, back and a touch outside the dialog all end here. Without OK
                        // the result stays at the default RESULT_CANCELED.
                        finish();
                    }
                })
                .show();
    }
}
