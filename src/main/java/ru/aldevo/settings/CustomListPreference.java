/*
 * A list preference that reports each dialog close, and whether the user confirmed it, to one
 * registered listener after the base class has handled the result.
 */
package ru.aldevo.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {

    private DialogCloseListener listener;

    public interface DialogCloseListener {
        void onResult(boolean restart);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(DialogCloseListener sdl)
    {
        listener=sdl;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // setListener must be called before the dialog can close, because the listener is used
        // here without a null check.
        listener.onResult(positiveResult);
    }
}
