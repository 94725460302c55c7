package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the table's simple header adapter: one text per column.
 */
public class SimpleTableHeaderAdapter {
    private final Context context;
    private final String[] headers;
    private int textColor = 0xFF000000;
    private int textSize = 18;
    private int typeface = Typeface.BOLD;

    public SimpleTableHeaderAdapter(Context context, String... headers) {
        this.context = context;
        this.headers = headers;
    }

    /** Text colour. */
    public void setTextColor(int color) {
        textColor = color;
    }

    /** Text size in sp. */
    public void setTextSize(int size) {
        textSize = size;
    }

    /** Typeface style (Typeface.BOLD, ...). */
    public void setTypeface(int style) {
        typeface = style;
    }

    /**
     * Takes no parent view, unlike the library's getHeaderView(columnIndex, parentView).
     */
    public View getHeaderView(int column) {
        TextView view = new TextView(context);
        view.setText(column < headers.length ? headers[column] : "");
        view.setTextColor(textColor);
        view.setTextSize(textSize);
        view.setTypeface(view.getTypeface(), typeface);
        view.setPadding(20, 15, 20, 15);
        return view;
    }
}
