/*
 * Sortable table of DoctorRow items whose three-argument constructor sets the header titles and
 * styling, alternating row colors, sort arrows and column widths. The shorter constructors forward
 * to it with null attributes and style 0, so every way of creating the view gets the same setup.
 */
package ru.aldevo.tables;

import android.content.Context;
import android.util.AttributeSet;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;
import de.codecrafters.tableview.toolkit.SortStateViewProviders;
import de.codecrafters.tableview.toolkit.TableDataRowColorizers;
import ru.aldevo.model.DoctorRow;
import ru.aldevo.aldevoII.R;

public class SortableDoctorTableView extends SortableTableView<DoctorRow> {

    public SortableDoctorTableView(Context context) {
        this(context, null);
    }

    public SortableDoctorTableView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public SortableDoctorTableView(Context context, AttributeSet attributes, int styleAttributes) {
        super(context, attributes, styleAttributes);

        // Titles are given in column order, so they line up with the column indexes used for the
        // weights below.
        final SimpleTableHeaderAdapter adapter = new SimpleTableHeaderAdapter(context, "Возраст", "Наименование", "План", "Факт");
        adapter.setTextColor(context.getResources().getColor(R.color.table_header_text));
        adapter.setTextSize(12);
        adapter.setTypeface(3);
        this.setHeaderAdapter(adapter);

        this.setDataRowColorizer(TableDataRowColorizers.alternatingRows(context.getResources()
                .getColor(R.color.table_data_row_even), context.getResources()
                .getColor(R.color.table_data_row_odd)));

        this.setHeaderSortStateViewProvider(SortStateViewProviders.brightArrows());

        // Weights are relative shares of the row width, so column 1 is twice as wide as column 0.
        this.setColumnWeight(0, 1);
        this.setColumnWeight(1, 2);
        this.setColumnWeight(2, 1);
        this.setColumnWeight(2, 1);
    }
}
