package de.codecrafters.tableview;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Stand-in for the table's data adapter: the rows' data and a view for each cell.
 */
public abstract class TableDataAdapter<T> {
    private final Context context;
    private final List<T> data;

    public TableDataAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    /** The view of one cell. */
    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parent);

    /** The data of one row. */
    public T getRowData(int rowIndex) {
        return data.get(rowIndex);
    }

    public int getCount() {
        return data.size();
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(context);
    }

    public Resources getResources() {
        return context.getResources();
    }
}
