package ru.aldevo;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import ru.aldevo.manager.SkinManager;
import ru.aldevo.model.StopwatchManager;

/**
 * Robolectric keeps static state between tests while it builds a new MyApp for each one, so the
 * process-wide singletons that MyApp sets up are cleared after every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void clearSingletons() throws Exception {
        clear(StopwatchManager.getInstance(), "context");
        clear(SkinManager.getInstance(), "context");
    }

    protected static void clear(Object target, String fieldName) throws Exception {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, null);
    }
}
