/*
 * Checks that each of the seven buttons on the diary hub starts the screen listed at the same
 * index, and that each started screen can then be built from the intent it received.
 */
package ru.aldevo.diary;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;

import ru.aldevo.aldevoII.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DiaryActivityTest extends DiaryTestCase {

    @Test
    public void hubButtonsOpenEachDiaryScreen() {
        Activity hub = Robolectric.buildActivity(DiaryActivity.class).setup().get();
        int[] buttons = {R.id.ib1, R.id.ib2, R.id.ib3, R.id.ib4, R.id.ib5, R.id.ib6, R.id.ib7};
        List<Class<? extends Activity>> screens = Arrays.asList(DiaryTestActivity.class, DiaryNotesActivity.class,
                DiaryDoctorActivity.class, DiaryTeethActivity.class, DiaryEventsGroupsActivity.class, DiaryRatesActivity.class,
                DiaryPhotosActivity.class);
        // buttons and screens are read in step by index, so both must keep the same length and
        // order; adding a hub button means adding its screen at the same position.
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // launch caused by its own click.
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(screens.get(i), next).setup();
        }
    }
}
