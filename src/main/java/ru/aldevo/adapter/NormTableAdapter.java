/*
 * Builds the cell views of a three-column table with one Norm per row. getCellView picks a builder
 * by column: the age in column 0, the min–max range in column 1 from an inflated cell layout, and
 * the measured value in column 2. Ages of 12 months or less are shown through a string resource
 * named after the month. Older ages are split into years and months.
 */
package ru.aldevo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import de.codecrafters.tableview.TableDataAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Norm;

public class NormTableAdapter extends TableDataAdapter<Norm> {

    Context context;
    List<Norm> items;

    /**
     * Shared by every adapter instance; it formats with the default locale taken when the class
     * loads.
     */
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public NormTableAdapter(Context context, List<Norm> items) {
        super(context, items);
        this.context = context;
        this.items = items;
    }

    private View createTextView(String value) {
        final TextView textView = new TextView(getContext());
        textView.setText(value);
        textView.setPadding(20, 10, 20, 10);
        textView.setTextSize(14);
        return textView;
    }

    private View createValueView(final Norm norm) {
        final String value = numberFormat.format(norm.getValue());
        final TextView textView = new TextView(getContext());
        textView.setText(value);
        textView.setPadding(20, 10, 20, 10);
        textView.setTextSize(14);
        // A value of 0 means nothing was measured, so the formatted "0" is replaced by a dash.
        if (norm.getValue() == 0) {
            textView.setText("-");
        }
        return textView;
    }

    private View createNormView(final Norm norm, ViewGroup v) {
        // The parent is passed so the cell's layout params resolve, and attachToRoot is false
        // because the table adds the returned view itself.
        final View view = getLayoutInflater().inflate(R.layout.table_cell_norm, v, false);
        final TextView minmaxView = (TextView) view.findViewById(R.id.rt_norm);
        minmaxView.setText(numberFormat.format(norm.getMin()) + " - " + numberFormat.format(norm.getMax()));
        return view;
    }

    private View createAgeView(final Norm norm) {
        // The age is stored as text; a non-numeric age makes parseInt throw NumberFormatException.
        int age = Integer.parseInt(norm.getAge());
        // For example, 7 looks up the resource "month7" (or shows "month7" literally if none
        // exists), while 30 goes to formatAge.
        String value = age <= 12 ? resolveString("month" + age) : formatAge(age);
        return createTextView(value);
    }

    // Splits an age in months into years and remaining months
    private String formatAge(int age) {
        // The int division already floors for non-negative ages; 30 gives 2 years and 30 - 24 = 6
        // months.
        int yearsNumber = (int) Math.floor(age / 12);
        int monthsNumber = age - (yearsNumber * 12);

        String years = Integer.toString(yearsNumber) + context.getString(R.string.y);
        String months = Integer.toString(monthsNumber) + context.getString(R.string.m);

        // A zero part becomes an empty string but the space stays, so 24 yields the years text
        // followed by a trailing space.
        return (yearsNumber == 0 ? "" : years) + " " + (monthsNumber == 0 ? "" : months);
    }

    // Looks up a string resource by name, falling back to the name itself
    private String resolveString(final String name) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has that name.
        int resId = getResources().getIdentifier(name, "string", packageName);
        if (resId == 0) {
            return name;
        } else {
            return context.getString(resId);
        }
    }

    @Override
    public View getCellView(final int index, final int columnIndex, final ViewGroup v) {
        final Norm norm = getRowData(index);
        View view = null;

        // Any columnIndex other than 0, 1 or 2 returns null.
        switch (columnIndex) {
            case 0:
                view = createAgeView(norm);
                break;
            case 1:
                view = createNormView(norm, v);
                break;
            case 2:
                view = createValueView(norm);
                break;
        }
        return view;
    }

}
