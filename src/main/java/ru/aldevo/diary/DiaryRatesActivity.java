/*
 * Shows the child's measurements in three ViewPager tabs that share a measure chosen with a radio
 * group. The values are "ves", "rost", "head" and "body". The three fragments are created with the
 * activity and given the current measure by refresh(). A save or delete writes the rates row with
 * saveRow, calls refresh, then runs RateSync on a new thread.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.fragments.GrowthChartFragment;
import ru.aldevo.fragments.RateListFragment;
import ru.aldevo.fragments.RateTableFragment;
import ru.aldevo.model.Rate;
import ru.aldevo.sync.RateSync;
import ru.aldevo.util.AppUtils;

/**
 * The main child's growth: tabs with the measurements, the norms table and the growth chart for
 * the chosen measure (weight, height, head, chest). Measurements are added, edited and deleted
 * here and kept in rates, synced by RateSync.
 */
public class DiaryRatesActivity extends DiaryBaseActivity implements RadioGroup.OnCheckedChangeListener {
    private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * Created once and returned as-is by the pager adapter's getItem, so the activity can call
     * into them directly.
     */
    private final RateListFragment listFragment = new RateListFragment();
    private final RateTableFragment tableFragment = new RateTableFragment();
    private final GrowthChartFragment chartFragment = new GrowthChartFragment();
    /**
     * "ves" is also what onCheckedChanged falls back to, so the initial state matches an unchecked
     * group.
     */
    private String measure = "ves";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_rates);
        setupViews();
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every tab's fragment alive once created, so
        // switching tabs does not destroy their views.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            private final Fragment[] fragments = {listFragment, tableFragment, chartFragment};
            private final int[] titles = {R.string.fragment_title_list, R.string.fragment_title_table, R.string.fragment_title_chart};

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        ((RadioGroup) findViewById(R.id.rgMeasure)).setOnCheckedChangeListener(this);
        findViewById(R.id.btnAdd).setOnClickListener(this);
        if (AppUtils.getAppVariant() == 2) {
            AppUtils.applySkinBackground(findViewById(R.id.rlRoot));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than rbRost, rbHead or rbBody, including -1 when the group is cleared,
        // selects "ves".
        measure = checkedId == R.id.rbRost ? "rost" : checkedId == R.id.rbHead ? "head" : checkedId == R.id.rbBody ? "body" : "ves";
        refresh();
    }

    /** Reloads the tabs whose views exist; the others load when they are created. */
    private void refresh() {
        // The list tab is reloaded without being given the measure.
        if (listFragment.getView() != null) {
            listFragment.reload();
        }
        // The table gets the measure without a view check.
        tableFragment.setMeasure(measure);
        if (chartFragment.getView() != null) {
            chartFragment.setType(measure);
        }
    }

    /** Inserts (id null) or updates a measurement, then shows it and sends it. */
    private void saveRate(String id, ContentValues values) {
        // refresh() runs before the sync starts, so the tabs show the local change at once.
        saveRow("rates", id, values);
        refresh();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new RateSync().syncRates(DiaryRatesActivity.this);
            }
        }).start();
    }

    /**
     * A comma is turned into a dot, so "3,5" parses as 3.5. An empty field stores 0. Other text
     * that is not a number throws NumberFormatException out of the click handler.
     */
    private static void putNumber(ContentValues values, String column, EditText edit) {
        String text = edit.getText().toString().replace(',', '.');
        values.put(column, text.isEmpty() ? 0f : Float.parseFloat(text));
    }

    /** Adds a measurement (rate null) or edits one. */
    public void showRateDialog(final Rate rate) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_rate, null);
        final EditText dateEdit = (EditText) view.findViewById(R.id.edittext_date);
        final EditText rostEdit = (EditText) view.findViewById(R.id.edittext_rost);
        final EditText vesEdit = (EditText) view.findViewById(R.id.edittext_ves);
        final EditText headEdit = (EditText) view.findViewById(R.id.edittext_head);
        final EditText bodyEdit = (EditText) view.findViewById(R.id.edittext_body);
        bindDateField(dateEdit, displayDateFormat);
        // Today is the default. It is replaced below when an existing measurement is edited.
        dateEdit.setText(displayDateFormat.format(new Date()));
        if (rate != null) {
            try {
                // The stored yyyy-MM-dd date is shown as dd.MM.yyyy.
                dateEdit.setText(displayDateFormat.format(isoDateFormat.parse(rate.date)));
            } catch (ParseException e) {
                // A stored date that cannot be parsed leaves the field empty.
                dateEdit.setText("");
            }
            // Float.toString gives text such as "3.5", and "0.0" for a value never entered.
            // putNumber reads that text back unchanged.
            rostEdit.setText(Float.toString(rate.height));
            vesEdit.setText(Float.toString(rate.weight));
            headEdit.setText(Float.toString(rate.head));
            bodyEdit.setText(Float.toString(rate.body));
        }
        new AlertDialog.Builder(this).setView(view)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues();
                        try {
                            // This table's date column is named "data".
                            values.put("data", isoDateFormat.format(displayDateFormat.parse(dateEdit.getText().toString())));
                        } catch (ParseException e) {
                            // An entered date that cannot be parsed falls back to today.
                            values.put("data", isoDateFormat.format(new Date()));
                        }
                        putNumber(values, "rost", rostEdit);
                        putNumber(values, "ves", vesEdit);
                        putNumber(values, "head", headEdit);
                        putNumber(values, "body", bodyEdit);
                        // Set explicitly, so the saved row is live.
                        values.put("del", 0);
                        // A null rate inserts a new row. Otherwise the row with rate.id is
                        // updated.
                        saveRate(rate == null ? null : Integer.toString(rate.id), values);
                    }
                })
                .setNegativeButton(R.string.Cancel, null).show();
    }

    public void confirmDelete(final String id) {
        askToDelete(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                values.put("del", 1);
                // Goes through saveRate, so the delete refreshes the tabs and is synced like an
                // edit.
                saveRate(id, values);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            showRateDialog(null);
        }
        // The base class still gets every click after the add button is handled here.
        super.onClick(v);
    }

    @Override
    protected void onChildChanged() {
        // A child change reloads the tabs through refresh(), the same as a new measure.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
