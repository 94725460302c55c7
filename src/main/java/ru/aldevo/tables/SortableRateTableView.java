/*
 * Sortable table of Norm items styled like the doctor table, with alternating row colors, bright
 * sort arrows and column weights set in the three-argument constructor that the other constructors
 * forward to; no header adapter is set here.
 */
package ru.aldevo.tables;

import android.content.Context;
import android.util.AttributeSet;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.toolkit.SortStateViewProviders;
import de.codecrafters.tableview.toolkit.TableDataRowColorizers;
import ru.aldevo.model.Norm;
import ru.aldevo.aldevoII.R;

public class SortableRateTableView extends SortableTableView<Norm> {

    public SortableRateTableView(Context context) {
        this(context, null);
    }

    public SortableRateTableView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public SortableRateTableView(Context context, AttributeSet attributes, int styleAttributes) {
        super(context, attributes, styleAttributes);

        this.setDataRowColorizer(TableDataRowColorizers.alternatingRows(context.getResources()
                .getColor(R.color.table_data_row_even), context.getResources()
                .getColor(R.color.table_data_row_odd)));

        this.setHeaderSortStateViewProvider(SortStateViewProviders.brightArrows());

        // Relative weights of 3, 2 and 3 make columns 0 and 2 each one and a half times as wide as
        // column 1.
        this.setColumnWeight(0, 3);
        this.setColumnWeight(1, 2);
        this.setColumnWeight(2, 3);
    }
}
