/*
 * Adds one weight measurement on the rates screen and follows it into the list, the table with its
 * norm range, the chart on the third tab and the server. It then deletes the measurement from the
 * list row's popup menu.
 */
package ru.aldevo.diary;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.aldevo.aldevoII.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatesTest extends DiaryTestCase {

    @Test
    public void measurementIsAddedAndShownInListTableAndChartThenDeleted() throws Exception {
        // Variant 2 shows data from the child's first birthday on.
        for (int month = 12; month <= 13; month++) {
            ContentValues norm = new ContentValues();
            // Norm ids are 13 and 14; month 12 spans 9.4 to 11.2 and month 13 spans 10.4 to 12.2.
            norm.put("id", month + 1);
            norm.put("month", month);
            norm.put("sex", 0);
            norm.put("version", 2);
            norm.put("ves_min", month - 2.6);
            norm.put("ves_max", month - 0.8);
            database.db.insert("norms", null, norm);
        }
        DiaryRatesActivity rates = Robolectric.buildActivity(DiaryRatesActivity.class).setup().get();
        rates.findViewById(R.id.btnAdd).performClick();
        type(dialog(), R.id.edittext_date, "20.02.2021");
        // The weight is typed with a decimal comma and is shown and synced as 11.1.
        type(dialog(), R.id.edittext_ves, "11,1");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((ListView) rates.findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(shows(rates.findViewById(R.id.tableView), "11.1"));
        // The child, born 2020-01-15, is 13 months old on 20.02.2021, so the table shows the month
        // 13 range 10.4 - 12.2.
        assertTrue(shows(rates.findViewById(R.id.tableView), "10.4 - 12.2"));

        ((ViewPager) rates.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        LineChart chart = (LineChart) rates.findViewById(R.id.chart);
        // The chart holds three data sets, with the measurement in the third, at index 2.
        assertEquals(3, chart.getData().getDataSets().size());
        assertEquals(11.1f, chart.getData().getDataSets().get(2).getEntries().get(0).getVal(), 0.001f);
        await(() -> server.rows(account, "rates").size() == 1);
        assertEquals("11.1", server.rows(account, "rates").get(0).getString("ves"));

        ((ViewPager) rates.findViewById(R.id.viewpager)).setCurrentItem(0);
        ListView list = (ListView) rates.findViewById(android.R.id.list);
        popup(list, 0, R.id.ivMenu, R.id.delete_item);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }
}
