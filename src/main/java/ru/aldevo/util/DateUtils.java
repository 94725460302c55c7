/*
 * Date helpers for strings in yyyy-MM-dd form, plus yyyy-MM-dd HH:mm in reformatDate. Joda-Time
 * handles durations and periods, and java.text with Calendar handles parsing, stepping and month
 * arithmetic. Parse errors are printed with printStackTrace rather than thrown. The text parts of
 * periods come from Android string resources.
 */
package ru.aldevo.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.aldevo.aldevoII.R;

public class DateUtils {


    /**
     * Reads the millis as a UTC time of day. A zero hour uses mm:ss, so 125000 gives 02:05, while
     * 3725000 gives 01:02:05.
     */
    public static String formatDuration(long timeInMillis)
    {
        DateTime dt = new DateTime(timeInMillis, DateTimeZone.UTC);
        String pattern = dt.getHourOfDay() == 0 ? "mm:ss" : "HH:mm:ss";
        return dt.toString(pattern);
    }

    /**
     * Returns an empty string for a null context or an empty date. Whole years come first, then
     * the months left over. Days are shown only when both are zero. For example, 2020-01-15 to
     * 2021-03-20 gives years 1 and months 14 - 12 = 2, so the result is 1 plus the y text and then
     * " 2" plus the m text.
     */
    public static String formatPeriodBetween(Context context, String dateFrom, String dateTo) {

        String result = "";
        if (context == null || dateFrom.equals("") || dateTo.equals(""))
            return result;
        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTime dateTimeFrom = DateTime.parse(dateFrom, dtfOut);
        DateTime dateTimeTo = DateTime.parse(dateTo, dtfOut);
        int years = Years.yearsBetween(dateTimeFrom, dateTimeTo).getYears();
        int months = Months.monthsBetween(dateTimeFrom, dateTimeTo).getMonths() - years * 12;
        int days = Days.daysBetween(dateTimeFrom, dateTimeTo).getDays();

        // Spans of more than four years use the y5 string, the others use y.
        String periodInMonths = "" + (years == 0 ? "" : years + context.getString(years > 4 ? R.string.y5 : R.string.y)) + (months == 0 ? "" : " " + months + context.getString(R.string.m));
        result = "" + (years == 0 && months == 0 ? (days == 0 ? context.getString(R.string.d0) : days + context.getString(R.string.d)) : periodInMonths);
        return result;

    }

    /**
     * Parses yyyy-MM-dd HH:mm in the default locale and rewrites it in the given format. Null or
     * empty input gives "", and unparsable input gives "" after the stack trace is printed.
     */
    public static String reformatDate(String dateStr, String format) {

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        dateStr = AppUtils.firstNonNull(dateStr,"");
        String result = "";
        try {
            if (!dateStr.equals(""))
            {
                Date date = fmt.parse(dateStr);
                result = sdf.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Steps forward step days at a time and keeps every date up to and including the end. For
     * example, 2020-01-01 to 2020-01-05 with step 2 gives the 1st, 3rd and 5th. The step must be
     * positive for the loop to end.
     */
    public static List<Date> datesBetween(String s, String e, int step) {
        List<Date> dates = new ArrayList<Date>();

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(s);
            endDate = sdf.parse(e);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);

        while (!start.after(end)) {
            dates.add(start.getTime());
            start.add(Calendar.DATE, step);
        }
        return dates;
    }

    /**
     * Calendar clamps the day to the target month, so 2021-01-31 plus 1 month gives 2021-02-28. An
     * empty input gives "".
     */
    public static String addMonths(String sdate, int months) {

        String result = "";
        if (sdate.equals(""))
            return result;
        Date sd = null;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            sd = sdf.parse(sdate);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sd);
        calendar.add(Calendar.MONTH, months);
        return sdf.format(calendar.getTime());
    }
}
