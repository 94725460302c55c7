/*
 * Supplies cell views to a TableDataAdapter table of DoctorRow data. For each requested row and
 * column it picks one of the row's four texts and wraps it in a new plain TextView.
 */
package ru.aldevo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import de.codecrafters.tableview.TableDataAdapter;
import ru.aldevo.model.DoctorRow;

public class TableAdapter extends TableDataAdapter<DoctorRow>{
	
	private final static NumberFormat numberFormat = NumberFormat.getNumberInstance();
	
	Context context;

	public TableAdapter(Context context,
			List<DoctorRow> lines) {
		super(context, lines);
		this.context = context;
	}
	
	@Override
	public View getCellView(int line, int columnIndex,
			ViewGroup parent) {
		View v = null;
		
		// The row comes from the list passed to the superclass constructor, looked up by the line
		// index.
		DoctorRow dr = getRowData(line);
		
		// columnIndex 0 to 3 maps to the row's first to fourth text. Any other value returns null.
		switch (columnIndex) {
		case 0:
			v = firstColumn(dr);
			break;
		case 1:
			v = secondColumn(dr);
			break;
		case 2:
			v = thirdColumn(dr);
			break;
		case 3:
			v = fourthColumn(dr);
			break;
		}

		return v;
	}
	
	private View firstColumn(DoctorRow dr) {
		View firstColumn = null;
		String firstColumnText = dr.getFirstText();
		firstColumn = createTextView(firstColumnText);

		return firstColumn;
	}
	
	private View secondColumn(DoctorRow dr) {
		View firstColumn = null;
		String firstColumnText = dr.getSecondText();
		firstColumn = createTextView(firstColumnText);

		return firstColumn;
	}
	
	private View thirdColumn(DoctorRow dr) {
		View firstColumn = null;
		String firstColumnText = dr.getThirdText();
		firstColumn = createTextView(firstColumnText);

		return firstColumn;
	}
	
	private View fourthColumn(DoctorRow dr) {
		View firstColumn = null;
		String firstColumnText = dr.getFourthText();
		firstColumn = createTextView(firstColumnText);

		return firstColumn;
	}
	
	/**
	 * A fresh TextView is built for every cell with no reuse; padding is in pixels, 20 left and
	 * right and 10 top and bottom, and setTextSize(10) means 10 sp.
	 */
	private View createTextView(String text) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setPadding(20, 10, 20, 10);
		tv.setTextSize(10);
		return tv;
	}
}
