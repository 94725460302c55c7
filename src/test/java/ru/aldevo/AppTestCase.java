package ru.aldevo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.aldevo.manager.SkinManager;
import ru.aldevo.model.StopwatchManager;
import ru.aldevo.util.AppUtils;

/**
 * Robolectric keeps static state between tests while it builds a new MyApp for each one, so the
 * process-wide singletons that MyApp sets up, the skins' lists, the billing stand-in's owned
 * products and the file provider's roots are cleared after every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The user's flags are static too: each test starts with those of a new install. */
    @Before
    public void resetUserFlags() {
        AppUtils.loadUserFlags(RuntimeEnvironment.getApplication());
    }

    @After
    public void clearSingletons() throws Exception {
        clear(StopwatchManager.getInstance(), "context");
        clear(SkinManager.getInstance(), "context");
        for (String list : new String[]{"slides", "skins"}) {
            Field field = SkinManager.class.getDeclaredField(list);
            field.setAccessible(true);
            ((java.util.List<?>) field.get(null)).clear();
        }
        com.b.a.a.a.c_2.setOwnedForTests();
        // The file provider keeps the first test's files folder as its root.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** Makes the user paid as the store does: the product is owned, and the purchase service checks it. */
    protected static void buyPro() {
        com.b.a.a.a.c_2.setOwnedForTests("premium");
        org.robolectric.Robolectric.buildService(ru.aldevo.purchase.PayService.class).create().startCommand(0, 1);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Lets background work finish and what it posts to the main thread run, until the condition holds. */
    protected static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Calls the web API as the query's account does, and gives back its answer. */
    protected static String call(String query) throws java.io.IOException {
        return ru.aldevo.sync.HttpFetcher.fetch(new okhttp3.OkHttpClient(), AppUtils.getApiUrl(RuntimeEnvironment.getApplication()) + query,
                okhttp3.RequestBody.create(null, new byte[0]));
    }

    /** Hands a result to a screen as the system does, also to one that did not start the request itself. */
    protected static void deliverResult(android.app.Activity screen, int requestCode, int resultCode, android.content.Intent data) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(screen, "onActivityResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent.class, data));
    }

    protected static void clear(Object target, String fieldName) throws Exception {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, null);
    }
}
