/*
 * Checks the state that start-up leaves for a test: AppUtils.language matches LocaleChanger's
 * locale, and that locale is one of the supported ones. The serif typeface's shadow names the
 * bundled Gabriela font file, the stopwatch is stopped, and Firebase messaging has auto-init
 * enabled.
 */
package ru.aldevo;

import android.graphics.Typeface;

import com.franmontiel.localechanger.LocaleChanger;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import ru.aldevo.model.StopwatchManager;
import ru.aldevo.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyAppTest extends AppTestCase {

    @Test
    public void startUpSetsLanguageFontAndStopwatch() {
        assertEquals(LocaleChanger.getLocale().getLanguage(), AppUtils.language);
        assertTrue(AppUtils.SUPPORTED_LOCALES.contains(LocaleChanger.getLocale()));
        assertEquals("fonts/Gabriela-Regular.ttf", ((org.robolectric.shadows.ShadowLegacyTypeface) org.robolectric.shadow.api.Shadow
                .extract(Typeface.SERIF)).getFontDescription().getFamilyName());
        assertFalse(StopwatchManager.getInstance().getState().isRunning());
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }
}
