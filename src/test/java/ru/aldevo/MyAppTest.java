package ru.aldevo;

import android.graphics.Typeface;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import ru.aldevo.model.StopwatchManager;
import ru.aldevo.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MyAppTest extends AppTestCase {

    @Test
    public void startUpSetsLanguageFontAndStopwatch() {
        assertEquals(com.c.a.c_2.a().getLanguage(), AppUtils.language);
        assertTrue(AppUtils.SUPPORTED_LOCALES.contains(com.c.a.c_2.a()));
        assertNotSame(Typeface.create("serif", Typeface.NORMAL), Typeface.SERIF);
        assertFalse(StopwatchManager.getInstance().getState().isRunning());
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertFalse(AppUtils.isPayed);
    }
}
