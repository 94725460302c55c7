/*
 * Shows a child's vaccinations in two tabs, a list and a schedule, and lets the user edit or
 * soft-delete a vaccination record in the vaccinations_users table. The database handle, current
 * child id and base click handling come from DiaryBaseActivity. After every write, and whenever
 * the page or child changes, refreshCurrentFragment reloads the visible tab, and after writes
 * populateChildSpinner starts VaccinationSync on a background thread. Dates are kept as yyyy-MM-dd
 * in the table and shown as dd.MM.yyyy in the edit dialog; showEditDialog converts both ways and
 * hands its result to saveVaccination, which updates an existing row or inserts a new one.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.fragments.VaccinationListFragment;
import ru.aldevo.fragments.VaccinationScheduleFragment;
import ru.aldevo.model.DoctorItem;
import ru.aldevo.sync.VaccinationSync;
import ru.aldevo.util.AppUtils;

public class DiaryDoctorActivity extends DiaryBaseActivity implements View.OnClickListener {
    final String logTag = "DiaryDoctorActivity";

    /**
     * Updated only by onPageSelected; refreshCurrentFragment switches on it, so its values must
     * match the adapter's page order.
     */
    private Integer selectedTab = 0; //0-list, 1-table;

    private ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_doctor);

        setupViews();

        // The adapter is set before setupWithViewPager so the tabs are built from its titles;
        // colorTabs runs after because it needs those tab views to exist.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        colorTabs();

        RelativeLayout liMain = (RelativeLayout) findViewById(R.id.rlRoot);

        if(AppUtils.getAppVariant() == 2)
            AppUtils.applySkinBackground(liMain);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each belongs to page i;
     * addFragment must run for every page before the adapter is given to the pager, since getCount
     * reads the list size.
     */
    class TabsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Page 0 is VaccinationListFragment and page 1 VaccinationScheduleFragment, the order
     * refreshCurrentFragment's cases assume.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new VaccinationListFragment(), getString(R.string.fragment_title_list));
        adapter.addFragment(new VaccinationScheduleFragment(), getString(R.string.fragment_title_table));
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
                invalidateOptionsMenu();
                refreshCurrentFragment();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private TabLayout tabLayout;
    /**
     * Colors tab i with tab_colors[i]; the array needs at least as many entries as there are tabs,
     * two here, or the loop throws ArrayIndexOutOfBoundsException. The cast expects TabLayout's
     * first child to be the LinearLayout holding the tab views.
     */
    private void colorTabs() {
        int[] colors = getResources().getIntArray(R.array.tab_colors);
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            LinearLayout tab = (LinearLayout) linearLayout.getChildAt(i);
            tab.setBackgroundColor(colors[i]);
        }
    }

    private void refreshCurrentFragment() {
        TabsPagerAdapter pagerAdapter = (TabsPagerAdapter) viewPager.getAdapter();

        // Positions other than 0 and 1 are ignored. instantiateItem gives the pager's own
        // fragment, which after a recreation is the restored one, not the one getItem holds.
        switch (selectedTab) {
            case 0:
                final VaccinationListFragment listFragment = (VaccinationListFragment) pagerAdapter.instantiateItem(viewPager, selectedTab);
                listFragment.reload();
                break;
            case 1:
                final VaccinationScheduleFragment tableScheduleFragment = (VaccinationScheduleFragment) pagerAdapter.instantiateItem(viewPager, selectedTab);
                tableScheduleFragment.display();
                break;
        }
    }

    //подтверждение удаления прививки
    public void confirmDelete(final String id) {
        // This is a soft delete: del is set to 1 and the row stays in the table. Only the current
        // child's row for this id_vacc is marked.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete_item)
                .setMessage(R.string.confirm_delete_vaccination)
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setPositiveButton(R.string.action_delete_item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The update and the refresh share one try, so an SQLiteException skips
                        // the refresh and sync and only logs; the dialog is dismissed either way.
                        ContentValues cv = new ContentValues();
                        try {
                            cv.put("del", 1);
                            cv.putNull("date_edit");

                            // getChildId is read when the button is tapped, so the row marked
                            // belongs to the child selected at that moment.
                            getDatabase().update("vaccinations_users", cv, "id_vacc=" + id + " and id_children=" + getChildId(), null);

                            refreshCurrentFragment();
                            populateChildSpinner();

                        } catch (SQLiteException e) {
                            Log.e(getClass().getSimpleName(), "Could not execute the query");
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    //show edit dialog
    public void showEditDialog(final DoctorItem item) {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.dialog_doctor, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        // sdf is the display format and sdf2 the storage format used in the table.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        final EditText date_plan = (EditText) promptView.findViewById(R.id.edittext_date_plan);
        final EditText date_fact = (EditText) promptView.findViewById(R.id.edittext_date_fact);

        // TYPE_NULL keeps the soft keyboard away, so these fields change only through the date
        // pickers opened by their click listeners.
        date_plan.setInputType(InputType.TYPE_NULL);
        date_fact.setInputType(InputType.TYPE_NULL);

        // A null field stays empty; a string that fails to parse leaves that date unset and empty,
        // and if it was the plan date the fact date is skipped too, because the exception leaves
        // the try.
        Date parsedPlan = null;
        Date parsedFact = null;
        try {
            if (item.datePlan != null) {
                parsedPlan = sdf2.parse(item.datePlan);
                date_plan.setText(sdf.format(parsedPlan));
            }
            if (item.dateFact != null) {
                parsedFact = sdf2.parse(item.dateFact);
                date_fact.setText(sdf.format(parsedFact));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Final copies let the anonymous listeners capture the parsed dates; they are never
        // updated, so each picker opens on the date loaded from the item, or on today when that
        // date is null, even after a date was picked in this dialog.
        final Date d1 = parsedPlan;
        final Date d2 = parsedFact;

        date_plan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();

                Date date = d1;

                if (date != null) {
                    cal.setTime(date);
                }
                // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed
                // through unchanged.
                Integer c_year = cal.get(Calendar.YEAR);
                Integer c_month = cal.get(Calendar.MONTH);
                Integer c_day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        DiaryDoctorActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        // cal keeps the current time of day, but only the date part is written to
                        // the field.
                        cal.set(year, monthOfYear, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                        date_plan.setText(sdf.format(cal.getTime()));
                    }
                }, c_year, c_month, c_day);
                datePickerDialog.getDatePicker().setCalendarViewShown(false);
                datePickerDialog.setTitle(R.string.set_date);
                datePickerDialog.show();
            }
        });

        // Same flow as the plan field, but seeded from d2 and writing to date_fact.
        date_fact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();

                Date date = d2;

                if (date != null) {
                    cal.setTime(date);
                }
                Integer c_year = cal.get(Calendar.YEAR);
                Integer c_month = cal.get(Calendar.MONTH);
                Integer c_day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        DiaryDoctorActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, monthOfYear, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                        date_fact.setText(sdf.format(cal.getTime()));
                    }
                }, c_year, c_month, c_day);
                datePickerDialog.getDatePicker().setCalendarViewShown(false);
                datePickerDialog.setTitle(R.string.set_date);
                datePickerDialog.show();
            }
        });

        // setup a dialog window
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String scan = "";
                                String tmp_date_plan = "";
                                String tmp_date_fact = "";

                                // Each non-empty field is converted from dd.MM.yyyy back to
                                // yyyy-MM-dd; an empty field stays "" and is stored as NULL. If
                                // parsing throws, the finally block still saves, with "" for every
                                // date not converted before the failure.
                                try {
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

                                    scan = date_plan.getText().toString();
                                    if (!scan.equals("")) {
                                        Date d1 = simpleDateFormat.parse(scan);
                                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                        tmp_date_plan = simpleDateFormat2.format(d1);
                                    }

                                    scan = date_fact.getText().toString();
                                    if (!scan.equals("")) {
                                        Date d2 = simpleDateFormat.parse(scan);
                                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                        tmp_date_fact = simpleDateFormat2.format(d2);
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } finally {
                                    // item.id becomes the string used both in the id_vacc column
                                    // and in the update's where clause.
                                    saveVaccination(Integer.toString(item.id), tmp_date_plan, tmp_date_fact);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });

        // create an alert dialog
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    @Override
    protected void onChildChanged() {
        // Base-class hook override; reloads the visible tab so it reflects the current getChildId
        // value.
        refreshCurrentFragment();
    }

    public void populateChildSpinner() {
        // Starts a new thread on each call and returns at once, so VaccinationSync.sync runs off
        // the main thread and may finish after the caller's refresh; nothing here waits for it or
        // reports its result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new VaccinationSync().sync(DiaryDoctorActivity.this);
            }
        }).start();
    }

    /**
     * Builds one row for the current child; the strings "" and "null" both become SQL NULL for a
     * date. del is reset to 0, and because hasVaccination ignores del, a soft-deleted row for the
     * same id_vacc and child is updated and restored rather than duplicated.
     */
    private void saveVaccination(String id_vaccination, String date_plan, String date_fact) {
        ContentValues cv = new ContentValues();
        try {
            //заносим данные в базу
            cv.put("id_vacc", id_vaccination);
            cv.put("id_children", getChildId());
            cv.put("date_plan", date_plan.equals("null") || date_plan.equals("") ? null : date_plan);
            cv.put("date_fact", date_fact.equals("null") || date_fact.equals("") ? null : date_fact);
            cv.putNull("date_edit");
            cv.put("del", 0);

            if (hasVaccination(id_vaccination)) {
                Log.d(logTag, "update " + id_vaccination);
                getDatabase().update("vaccinations_users", cv, "id_vacc=" + id_vaccination + " and id_children=" + getChildId(), null);
            } else {
                Log.d(logTag, "insert " + id_vaccination);
                getDatabase().insert("vaccinations_users", null, cv);
            }

            cv.clear();

            // These run only if the write didn't throw; on SQLiteException the method just logs.
            refreshCurrentFragment();
            populateChildSpinner();

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Returns true when at least one vaccinations_users row exists for this id_vacc and the
     * current child, whatever its del value; no row or an SQLiteException gives false. The cursor
     * is closed in finally on every path.
     */
    private Boolean hasVaccination(String id) {

        Boolean result = false;
        Cursor cursorItem = null;

        try {

            String sql = "select id from vaccinations_users where id_vacc=" + id + " and id_children=" + getChildId();

            cursorItem = getDatabase().rawQuery(sql, null);

            if ((cursorItem != null) && (cursorItem.moveToFirst())) {
                result = cursorItem.moveToFirst();

            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cursorItem != null && !cursorItem.isClosed()) {
                cursorItem.close();
            }
        }
        return result;
    }
}
