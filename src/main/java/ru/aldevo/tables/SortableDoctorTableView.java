package ru.aldevo.tables;

import android.content.Context;
import android.util.AttributeSet;

import ru.aldevo.model.DoctorRow;
import ru.aldevo.aldevoII.R;

public class SortableDoctorTableView extends de.a.a.e_2<DoctorRow> {

    public SortableDoctorTableView(Context context) {
        // All constructors funnel into the three-argument one, with null attributes and style 0.
        this(context, null);
    }

    public SortableDoctorTableView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public SortableDoctorTableView(Context context, AttributeSet attributes, int styleAttributes) {
        super(context, attributes, styleAttributes);

        // The four header labels are fixed strings, not resources, so they do not follow the
        // device locale.
        final de.a.a.d.a_2 adapter = new de.a.a.d.a_2(context, "Возраст", "Наименование", "План", "Факт");
        adapter.d(context.getResources().getColor(R.color.table_header_text));
        adapter.c(12);
        adapter.b(3);
        this.setHeaderAdapter(adapter);

        // Even and odd data rows alternate between the two resource colours.
        this.setDataRowColorizer(de.a.a.d.c_2.a(context.getResources()
                .getColor(R.color.table_data_row_even), context.getResources()
                .getColor(R.color.table_data_row_odd)));

        this.setHeaderSortStateViewProvider(de.a.a.d.b_2.b());

        this.a(0, 1);
        this.a(1, 2);
        this.a(2, 1);
        this.a(2, 1);
    }
}
