/*
 * Plots one measurement column of the main child against per-month reference bounds as three line
 * series over a day-by-day x axis. The view setup opens the database and runs drawChart. drawChart
 * asks queryEdgeDate for the first and last measurement dates, then walks every day between them,
 * stepping two sorted cursors, norms and rates, in line with the day. setType swaps the column
 * held in type and redraws, so it needs the view and the database from onViewCreated;
 * onDestroyView closes that connection.
 */
package ru.aldevo.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.DateUtils;

public class GrowthChartFragment extends Fragment {

    private BabyDatabase dbHelper;
    private SQLiteDatabase database;
    private Context context;
    private LineChart chart;
    /**
     * Column name in rates that gets charted. It is also the prefix of the norms columns read as
     * type_min and type_max, and the key that picks the chart description; it is pasted straight
     * into the SQL text.
     */
    private String type = "ves";

    /**
     * Returns the earliest ("min") or latest ("max") date among non-deleted rates of the main
     * child whose type column is positive. It returns an empty string when there are no such rows
     * or the query fails; dates are compared as text, the same text drawChart matches against
     * yyyy-MM-dd day strings.
     */
    private String queryEdgeDate(String birthday, String aggregate) {
        Cursor cur = null;
        String query, result = "";
        String from = "";
        // In variant 2 with data before the first year hidden, only the lower edge is limited to
        // the birthday plus twelve months, so measurements taken in the first year cannot become
        // the start of the chart.
        if (aggregate.equals("min") && AppUtils.getAppVariant() == 2 && !AppUtils.showDataBeforeYear) {
            from = "and r.data>='" + DateUtils.addMonths(birthday, 12) + "' ";
        }
        try {
            // coalesce turns the NULL that an aggregate gives over zero rows into '', which
            // drawChart treats as no data.
            query = "select coalesce(" + aggregate + "(r.data),'') as data from " +
                    "rates r " +
                    "join children c on c.is_main=1 and c.del=0 and c.id=r.id_children where r.del = 0 and " + type + " > 0 " + from;
            cur = database.rawQuery(query, null);
            if (cur != null && cur.moveToFirst()) {
                result = cur.getString(cur.getColumnIndex("data"));
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could open the query");
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            // Любая ошибка подавляется, возвращается то, что успели получить
            return result;
        }
    }

    private void drawChart() {
        SimpleDateFormat queryFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        String date = "", minDate = "", maxDate = "";
        String birthday = dbHelper.getMainChildBirthday();
        // Both edges are fetched before the birthday check; an empty result from either one clears
        // the chart instead of drawing.
        minDate = queryEdgeDate(birthday, "min");
        maxDate = queryEdgeDate(birthday, "max");
        String version = "", sex = "", norm_time;

        // Filter on norms.version: variant 2 with early data shown takes versions 1 and 2, and
        // every other case takes only the current variant, e.g. variant 1 gives "and version=1 ".
        version = "and version" + ((AppUtils.getAppVariant() == 2 && AppUtils.showDataBeforeYear) ? " in(1,2)" : "=" + Integer.toString(AppUtils.getAppVariant())) + " ";
        sex = "and sex = " + Integer.toString(dbHelper.getMainChildSex()) + " ";

        if (birthday.equals(""))
            Toast.makeText(context, R.string.Empty_birthday, Toast.LENGTH_SHORT).show();
        else {
            if (minDate.equals("") || maxDate.equals("")) {
                if (chart != null)
                    chart.clear();
                return;
            } else {
                ArrayList<String> xVals = new ArrayList<String>();
                ArrayList<Entry> yVals = new ArrayList<Entry>();
                ArrayList<Entry> yValsMin = new ArrayList<Entry>();
                ArrayList<Entry> yValsMax = new ArrayList<Entry>();

                // One row per month holding the lowest type_min and the highest type_max for the
                // child's sex and version, ordered by month so the day walk can use them in
                // sequence.
                Cursor curNorms = database.rawQuery("SELECT " +
                        "month, " +
                        "min(" + type + "_min) as norm_min, " +
                        "max(" + type + "_max) as norm_max " +
                        "FROM norms " +
                        "WHERE del=0 " +
                        sex +
                        version +
                        "GROUP BY " +
                        "month " +
                        "ORDER BY " +
                        "month", null);
                Boolean next_norms = curNorms.moveToFirst();
                // Date text of the next pending norm, birthday plus its month count; it must have
                // the same yyyy-MM-dd form as queryFormat, or the equality test in the loop never
                // fires.
                norm_time = (next_norms ? DateUtils.addMonths(birthday, curNorms.getInt(curNorms.getColumnIndex("month"))) : "");

                // Measurements from minDate on, in date order, matching the range the day walk
                // starts from.
                Cursor curRates = database.rawQuery("SELECT r.* FROM rates r " +
                        "JOIN children c on c.is_main=1 and c.del=0 and c.id=r.id_children " +
                        "WHERE r.del = 0 and " + type + " > 0 " +
                        " and r.data>='" + minDate + "' ORDER BY r.data", null);
                Boolean next_rates = curRates.moveToFirst();
                // i is the x index shared by all three series; each walked day adds exactly one
                // label to xVals, so indexes and labels stay aligned.
                int i = 0;
                // Цикл перебора всех дат между мин. и макс. показателями (с учетом настроек приложения)
                for (Date day : DateUtils.datesBetween((AppUtils.getAppVariant() == 2 && !AppUtils.showDataBeforeYear ? DateUtils.addMonths(birthday, 12) : birthday), maxDate, 1)) {
                    // Both cursors advance only when the day text equals their current date, so
                    // they stay in step only because both are sorted ascending. Example: birthday
                    // 2020-01-10 with norms for months 0 and 1 puts the first norm at i=0 on
                    // 2020-01-10 and the second at i=31 on 2020-02-10, since January has 31 days.
                    date = queryFormat.format(day);
                    // Если на эту дату есть норматив, то загрузить данные
                    if (next_norms && date.equals(norm_time)) {
                        yValsMin.add(new Entry(curNorms.getFloat(curNorms.getColumnIndex("norm_min")), i));
                        yValsMax.add(new Entry(curNorms.getFloat(curNorms.getColumnIndex("norm_max")), i));
                        next_norms = curNorms.moveToNext();
                        if (next_norms)
                            norm_time = DateUtils.addMonths(birthday, curNorms.getInt(curNorms.getColumnIndex("month")));
                    }
                    // Если на эту дату есть значение, то загрузить данные
                    if (next_rates && date.equals(curRates.getString(curRates.getColumnIndex("data")))) {
                        // At most one rate row is taken per day, placed at x index i.
                        float val = curRates.getFloat(curRates.getColumnIndex(type));
                        yVals.add(new Entry(val, i));
                        next_rates = curRates.moveToNext();
                    }
                    xVals.add(dateFormat.format(day));
                    i++;
                }
                // Цикл перебора оставшихся дат до следующего норматива
                if (!date.equals("") && !norm_time.equals("")) {
                    // Padding the axis lets a norm that falls after the last measurement still sit
                    // on its own day. For example, with maxDate 2020-03-05 and the month-2 norm on
                    // 2020-03-10, the days up to 2020-03-10 are added before that norm is placed.
                    for (Date day : DateUtils.datesBetween(date, norm_time, 1)) {
                        xVals.add(dateFormat.format(day));
                        i++;
                    }
                    // Only a norm not yet consumed is added, at the index i reached after padding.
                    if (next_norms) {
                        yValsMin.add(new Entry(curNorms.getFloat(curNorms.getColumnIndex("norm_min")), i));
                        yValsMax.add(new Entry(curNorms.getFloat(curNorms.getColumnIndex("norm_max")), i));
                    }
                }
                curNorms.close();
                curRates.close();

                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

                // Series order is lower bound, upper bound, then measurements; all use the left
                // axis and filled cubic lines, and the two bounds share one fill colour.
                LineDataSet set1 = new LineDataSet(yValsMin, "Min");
                set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                set1.setColor(ColorTemplate.VORDIPLOM_COLORS[4]);
                set1.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[4]);
                set1.setLineWidth(1.5f);
                set1.setDrawCubic(true);
                set1.setDrawFilled(true);
                set1.setFillAlpha(65);
                set1.setFillColor(ColorTemplate.LIBERTY_COLORS[1]);
                set1.setHighLightColor(Color.rgb(244, 117, 117));
                set1.setDrawCircleHole(false);
                dataSets.add(set1);
                LineDataSet set2 = new LineDataSet(yValsMax, "Max");
                set2.setAxisDependency(YAxis.AxisDependency.LEFT);
                set2.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);
                set2.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[0]);
                set2.setLineWidth(1.5f);
                set2.setDrawCubic(true);
                set2.setDrawFilled(true);
                set2.setFillAlpha(65);
                set2.setFillColor(ColorTemplate.LIBERTY_COLORS[1]);
                set2.setHighLightColor(Color.rgb(244, 117, 117));
                set2.setDrawCircleHole(false);
                dataSets.add(set2);
                LineDataSet set3 = new LineDataSet(yVals, "Показатели");
                set3.setAxisDependency(YAxis.AxisDependency.LEFT);
                set3.setColor(Color.BLUE);
                set3.setCircleColor(Color.BLUE);
                set3.setLineWidth(1.5f);
                set3.setDrawCubic(true);
                set3.setDrawFilled(true);
                set3.setFillAlpha(65);
                set3.setFillColor(ColorTemplate.getHoloBlue());
                set3.setHighLightColor(Color.rgb(244, 117, 117));
                set3.setDrawCircleHole(false);
                dataSets.add(set3);
                // In this chart API each Entry carries its x index, and xVals supplies the label
                // for each index, one per walked day.
                LineData data = new LineData(xVals, dataSets);
                data.setValueTextSize(9f);
                chart.setData(data);
                // Reset first so that a type without a case below leaves no description.
                chart.setDescription("");

                switch (type) {
                    case "ves":
                        chart.setDescription(getString(R.string.ves));
                        break;
                    case "rost":
                        chart.setDescription(getString(R.string.rost));
                        break;
                    case "body":
                        chart.setDescription(getString(R.string.body));
                        break;
                    case "head":
                        chart.setDescription(getString(R.string.head));
                        break;
                }

                // Redraw
                chart.invalidate();

                Legend l = chart.getLegend();
                l.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
                l.setEnabled(false);

                XAxis xAxis = chart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
                xAxis.setTextSize(10f);
                xAxis.setTextColor(Color.WHITE);
                xAxis.setDrawAxisLine(true);
                xAxis.setDrawGridLines(true);
                xAxis.setTextColor(Color.BLACK);
                xAxis.setYOffset(-3f);
                xAxis.setXOffset(xAxis.getXOffset() + 3f);

                YAxis leftAxis = chart.getAxisLeft();
                leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
                leftAxis.setTextColor(ColorTemplate.getHoloBlue());
                leftAxis.setDrawGridLines(true);

            }
        }
    }

    /**
     * Switches the charted column and redraws at once; it reads chart and database, so it must run
     * after onViewCreated and before onDestroyView.
     */
    public void setType(String _type) {
        type = _type;
        drawChart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rate_chart, parent, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the connection opened in onViewCreated, so each new view opens its own.
        if (database.isOpen()) {
            database.close();
        }
        dbHelper.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the activity context if it was missing in onCreate; drawChart uses it for its
        // toast.
        if (context == null) {
            context = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The database is opened here once per view; drawChart runs last, only after chart has
        // been found and configured.
        dbHelper = new BabyDatabase(context);
        dbHelper.open();
        database = dbHelper.db;
        chart = (LineChart) view.findViewById(R.id.chart);
        chart.setNoDataText(getString(R.string.No_data));
        chart.setNoDataTextDescription(getString(R.string.No_rates_description));
        chart.setDescriptionPosition(500f, 50f);
        chart.setDescriptionTextSize(14f);
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setBackgroundColor(Color.WHITE);
        chart.setViewPortOffsets(0f, 0f, 0f, 0f);
        drawChart();
    }

}
