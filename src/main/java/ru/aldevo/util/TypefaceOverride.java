package ru.aldevo.util;

import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static system faces, so that views asking for it get the app's font.
 */
public class TypefaceOverride {

    public static void overrideSystemTypeface(String typefaceFieldName, Typeface typeface) {
        try {
            Field field = Typeface.class.getDeclaredField(typefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("TypefaceOverride", "Can not set the typeface " + typefaceFieldName, e);
        }
    }
}
