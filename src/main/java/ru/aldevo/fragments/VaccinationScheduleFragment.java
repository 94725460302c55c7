/*
 * Builds a sortable table of vaccinations showing the age each one is due and the planned and
 * actual dates for the main child. onCreateView opens the database, finds the table and calls
 * display. display runs loadRows to rebuild the rows field and then sets a new TableAdapter over
 * it. loadRows turns each vaccination's day offset into age text through formatAge.
 */
package ru.aldevo.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;

import ru.aldevo.adapter.TableAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.DoctorRow;
import ru.aldevo.tables.SortableDoctorTableView;
import ru.aldevo.util.AppUtils;

public class VaccinationScheduleFragment extends Fragment {

    BabyDatabase dbHelper;
    SQLiteDatabase database;
    Context context;
    SortableDoctorTableView table;
    TableAdapter adapter;
    List<DoctorRow> rows;

    /**
     * Formats a years/months/days period, rounding 28 days or more up to a whole month and 12 to
     * 18 days to half a month. Example: 1 year 2 months 14 days gives "1" + y + " 2,5" + m, and 3
     * months 29 days gives 4 months. Months are not carried into years, so 11 months 28 days
     * prints 12 months.
     */
    private String formatAge(Period diff) {
        int y, m, d;
        y = diff.getYears();
        m = diff.getMonths();
        d = diff.getDays();
        if (d >= 28) {
            // Погрешность в один месяц
            m++;
            d = 0;
        }
        String half = "";
        if (d >= 12 && d <= 18) {
            // Около двух недель считается как полмесяца
            half = ",5";
            d = 0;
        }
        if (y == 0 && d == 0 && m == 0) {
            return getString(R.string.newborns);
        } else {
            String age = "";
            // Counts of five or more years use the y5 string; smaller counts use y.
            age += y == 0 ? "" : " " + Integer.toString(y) + getString(y > 4 ? R.string.y5 : R.string.y);
            age += m == 0 ? "" : " " + Integer.toString(m) + half + getString(R.string.m);
            age += d == 0 ? "" : " " + Integer.toString(d) + getString(R.string.d);
            return age.trim();
        }
    }

    private List<DoctorRow> loadRows() {
        String birthday = dbHelper.getMainChildBirthday();

        Cursor cur = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat queryFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        rows = new ArrayList<>();

        String version = "";
        // Only variant 2 filters by version, taking 1 and 2 when early data is shown and 2
        // otherwise; other variants see every version.
        if (AppUtils.getAppVariant() == 2) {
            version = "and v.version" + (AppUtils.showDataBeforeYear ? " in(1,2)" : "=2") + " ";
        }
        String query, title, dateFrom, dateTo;
        try {
            // coalesce gives '' for vaccinations with no record of the main child, so the date
            // checks below compare strings, never NULL.
            query = "SELECT " +
                    "v.name, v.days, v.age, coalesce(date_plan,'') as date_plan, coalesce(date_fact,'') as date_fact " +
                    "FROM vaccinations v " +
                    "LEFT JOIN vaccinations_users vu ON vu.id_vacc=v.id and vu.del=0 " +
                    "and exists(select * from children where is_main=1 and del=0 and id=vu.id_children)" +
                    "WHERE v.del=0 " + version +
                    "ORDER BY v.days";
            cur = database.rawQuery(query, null);
        } catch (SQLiteException e) {
            // After a failed query the tables are created and cur stays null, so this call returns
            // an empty list.
            dbHelper.createTablesIfMissing();
        }
        if (cur != null && cur.moveToFirst()) {
            do {
                title = cur.getString(cur.getColumnIndex("name"));
                String age = "";
                if (!birthday.equals("")) {
                    // Age runs from the birthday to the birthday plus the stored day count, split
                    // into years, months and days by Joda; with no birthday the age cell stays
                    // empty.
                    DateTime startDate = DateTime.parse(birthday, DateTimeFormat.forPattern("yyyy-MM-dd"));
                    DateTime currentDate = startDate.plusDays(cur.getInt(cur.getColumnIndex("days")));
                    Period diff = new Period(startDate, currentDate, PeriodType.yearMonthDay());
                    age = formatAge(diff);
                }
                dateFrom = cur.getString(cur.getColumnIndex("date_plan"));
                dateTo = cur.getString(cur.getColumnIndex("date_fact"));
                // Перевод дат из формата базы в формат для вывода
                try {
                    // A parse failure keeps the raw text; if dateFrom fails, dateTo is left
                    // unconverted too, since both share one try.
                    if (!dateFrom.equals("")) {
                        dateFrom = dateFormat.format(queryFormat.parse(dateFrom));
                    }
                    if (!dateTo.equals("")) {
                        dateTo = dateFormat.format(queryFormat.parse(dateTo));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                DoctorRow row = new DoctorRow(title, age, dateFrom, dateTo);
                rows.add(row);
            } while (cur.moveToNext());
        }
        if (cur != null)
            cur.close();

        return rows;
    }

    public void display() {
        // display reads the rows field that loadRows fills, not its return value.
        loadRows();
        adapter = new TableAdapter(context, rows);
        table.setDataAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Opened per view and closed again in onDestroyView.
        dbHelper = new BabyDatabase(context);
        dbHelper.open();
        database = dbHelper.db;
        View view = inflater.inflate(R.layout.fragment_doctor_table, parent, false);
        table = (SortableDoctorTableView) view.findViewById(R.id.tableView);
        display();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (database.isOpen()) {
            database.close();
        }
        dbHelper.close();
    }

}
