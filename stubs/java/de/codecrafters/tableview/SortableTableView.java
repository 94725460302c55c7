package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;
import de.codecrafters.tableview.toolkit.SortStateViewProviders;
import de.codecrafters.tableview.toolkit.TableDataRowColorizers;

/**
 * Stand-in for the sortable table view: a header row over scrolling data rows, each cell made by
 * the data adapter, laid out by column weight and coloured by the row colorizer. The column count
 * comes from the tableView_columnCount attribute (4 by default).
 */
public class SortableTableView<T> extends LinearLayout {
    private final int columnCount;
    private final Map<Integer, Integer> weights = new HashMap<>();
    private final LinearLayout header;
    private final LinearLayout rows;
    private SimpleTableHeaderAdapter headerAdapter;
    private TableDataAdapter<T> dataAdapter;
    private TableDataRowColorizers colorizer;

    public SortableTableView(Context context, AttributeSet attributes, int styleAttributes) {
        super(context, attributes, styleAttributes);
        setOrientation(VERTICAL);
        columnCount = attributes == null ? 4
                : attributes.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "tableView_columnCount", 4);
        header = new LinearLayout(context);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        addView(header);
        addView(scroll);
    }

    public void setHeaderAdapter(SimpleTableHeaderAdapter adapter) {
        headerAdapter = adapter;
        render();
    }

    public void setDataAdapter(TableDataAdapter<T> adapter) {
        dataAdapter = adapter;
        render();
    }

    public void setDataRowColorizer(TableDataRowColorizers rowColorizer) {
        colorizer = rowColorizer;
        render();
    }

    /** No column is given a comparator, so there is no sort state to show. */
    public void setHeaderSortStateViewProvider(SortStateViewProviders provider) {
    }

    /** Sets a column's weight (1 by default). */
    public void setColumnWeight(int column, int weight) {
        weights.put(column, weight);
        render();
    }

    private void addCell(LinearLayout row, View cell, int column) {
        Integer weight = weights.get(column);
        row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight == null ? 1 : weight));
    }

    /**
     * Rebuilds every header and row cell on each setter call, and keeps every row as a view inside
     * a ScrollView, whereas the library shows rows in a recycling ListView.
     */
    private void render() {
        header.removeAllViews();
        rows.removeAllViews();
        for (int column = 0; headerAdapter != null && column < columnCount; column++) {
            addCell(header, headerAdapter.getHeaderView(column), column);
        }
        for (int index = 0; dataAdapter != null && index < dataAdapter.getCount(); index++) {
            LinearLayout row = new LinearLayout(getContext());
            if (colorizer != null)
                row.setBackgroundColor(colorizer.getRowColor(index));
            for (int column = 0; column < columnCount; column++) {
                addCell(row, dataAdapter.getCellView(index, column, row), column);
            }
            rows.addView(row);
        }
    }
}
