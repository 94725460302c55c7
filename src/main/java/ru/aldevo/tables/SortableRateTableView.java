package ru.aldevo.tables;

import android.content.Context;
import android.util.AttributeSet;

import ru.aldevo.model.Norm;
import ru.aldevo.aldevoII.R;

public class SortableRateTableView extends de.a.a.e_2<Norm> {

    public SortableRateTableView(Context context) {
        // Both short constructors delegate, with null attributes and style 0.
        this(context, null);
    }

    public SortableRateTableView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public SortableRateTableView(Context context, AttributeSet attributes, int styleAttributes) {
        super(context, attributes, styleAttributes);

        // Uses the same even/odd row colours as the doctor table.
        this.setDataRowColorizer(de.a.a.d.c_2.a(context.getResources()
                .getColor(R.color.table_data_row_even), context.getResources()
                .getColor(R.color.table_data_row_odd)));

        this.setHeaderSortStateViewProvider(de.a.a.d.b_2.b());

        this.a(0, 3);
        this.a(1, 2);
        this.a(2, 3);
    }
}
