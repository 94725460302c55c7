/*
 * Shows a table of age-based norm ranges for one measure, with the main child's own value filled
 * in for each month that has a measurement. loadNorms reads the min and max of the chosen measure
 * from the norms table, filtered by the child's sex and the app variant. It then walks the child's
 * measurements in date order and writes each value into the norm for that month. setMeasure
 * switches the column, rebuilds the header and reloads the data. The database stays open from
 * onCreateView until onDestroyView.
 */
package ru.aldevo.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Months;
import org.joda.time.format.DateTimeFormat;

import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import ru.aldevo.adapter.NormTableAdapter;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.Norm;
import ru.aldevo.aldevoII.R;
import ru.aldevo.util.AppUtils;
import ru.aldevo.tables.SortableRateTableView;

public class RateTableFragment extends Fragment {
	
	/**
	 * Serves both as a column prefix in the norms query (ves_min, ves_max) and as a column name in
	 * rates, so it must be one of the four listed names.
	 */
	private String measure="ves"; //rost, ves, head, body
	SQLiteDatabase database;
	BabyDatabase dbHelper;
	List<Norm> norms;
	Context context;
	NormTableAdapter adapter;

	SortableRateTableView table;
	
	public RateTableFragment() {
		
	}

	private List<Norm> loadNorms() {
		
		norms = new ArrayList<Norm>();
		
		// Version filter: variant 2 with showDataBeforeYear matches versions 1 and 2; otherwise
		// only the current variant matches, for example "and version=3 ".
		String t2 = "and version";
		if (AppUtils.getAppVariant() == 2 && AppUtils.showDataBeforeYear)
			t2 += " in(1,2)";
		else
			t2 += "="+AppUtils.getAppVariant();
		
		t2 += " ";
		
		String t3 = "and sex = "+Integer.toString(dbHelper.getMainChildSex())+" ";
		
		// With measure ves and sex 1 this reads: SELECT month, ves_min as norm_min, ves_max as
		// norm_max FROM norms WHERE del=0 and sex = 1 and version... ORDER BY month.
		Cursor cursor = database.rawQuery("SELECT month, "+measure+"_min as norm_min, "+measure+"_max as norm_max FROM norms WHERE del=0 "+t3+t2+"ORDER BY month", null);
		if (cursor.moveToFirst()){
			do {
				String a = cursor.getString(cursor.getColumnIndex("month"));
				float n_min = cursor.getFloat(cursor.getColumnIndex("norm_min"));
				float n_max = cursor.getFloat(cursor.getColumnIndex("norm_max"));
				
				// Each value starts at 0.0 and changes only if a measurement falls in that month.
				Norm n = new Norm(a, n_min, n_max, 0.0);
				norms.add(n);
				
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		
		
		String birthday = dbHelper.getMainChildBirthday();
		
		// Values are matched only when a birthday is stored and there are norms to fill; otherwise
		// every row keeps 0.0.
		if (!birthday.equals("") && norms.size()>0) {
			
			DateTime b = DateTime.parse(birthday, DateTimeFormat.forPattern("yyyy-MM-dd"));
			int prev_age = -1;
			
			Cursor cursor2 = database.rawQuery("SELECT r.* FROM rates r JOIN children c on c.is_main=1 and c.del=0 and c.id=r.id_children WHERE r.del = 0 ORDER BY r.data", null);
			if (cursor2.moveToFirst()){
				do {
					
					float d = cursor2.getFloat(cursor2.getColumnIndex(measure)); 
					
					DateTime b2 = DateTime.parse(cursor2.getString(cursor2.getColumnIndex("data")), DateTimeFormat.forPattern("yyyy-MM-dd"));
					// Counts whole months only, so a measurement one day short of two full months
					// after birth counts as month 1.
					int d_age = Months.monthsBetween(b, b2).getMonths();
					
					
					// only the first measurement of each age is applied
					if (prev_age != d_age) {
						// Rows come in ascending date order, so the earliest measurement in each
						// month wins; a month with no norm row is skipped.
						Norm n2 = findNorm(d_age);
						if (n2 != null)
							n2.setValue(d);
						
						prev_age = d_age;
					}
					
				}while(cursor2.moveToNext());
			}
			cursor2.close();
		}
		
		return norms;
	}
	
	/**
	 * Linear search that matches when the norm's age text equals the decimal form of m, such as
	 * "3"; returns null if none matches.
	 */
	private Norm findNorm(int m) {
		Norm n = null;
		for (int i = 0; i < norms.size(); i++) {
			if (norms.get(i).getAge().equals(Integer.toString(m))) {
				n = norms.get(i);
				break;
			}
		}
		
		return n;
	}
	
	/**
	 * The measure is stored even without a view, so a later onCreateView loads with it; the header
	 * and data are rebuilt only while attached with a view.
	 */
	public void setMeasure(String measure) {
		this.measure = measure;
		
		FragmentActivity activity = getActivity();
		if (isAdded() && activity != null && getView() != null) {
			String age = getString(R.string.Age);
			String measure_str = "";
			String measure_label = getString(R.string.Your_baby);
			
			// An unknown measure leaves the middle header column empty.
			switch (this.measure) {
				case "rost":
					measure_str = getString(R.string.rost);
					break;
				case "ves":
					measure_str = getString(R.string.ves);
					break;
				case "head":
					measure_str = getString(R.string.head_abbrev);
					break;
				case "body":
					measure_str = getString(R.string.body_abbrev);
					break;
			}
			
			SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(context, age, measure_str, measure_label);
			simpleTableHeaderAdapter.setTextColor(context.getResources().getColor(R.color.table_header_text));
			simpleTableHeaderAdapter.setTextSize(14);
			table.setHeaderAdapter(simpleTableHeaderAdapter);
			
			table.setDataAdapter(new NormTableAdapter(context, loadNorms()));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Opened here to pair with the close in onDestroyView.
		dbHelper = new BabyDatabase(context);
		
		dbHelper.open();
		database = dbHelper.db;
		
		View view = inflater.inflate(R.layout.fragment_rate_table, container, false);
		
		table = (SortableRateTableView) view.findViewById(R.id.tableView);
		
		// Called for its side effect of filling the norms field, which the adapter then wraps.
		loadNorms();
		adapter = new NormTableAdapter(context, norms);
		table.setDataAdapter(adapter);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (database.isOpen()) {
			database.close();
		}
		dbHelper.close();
	}
}
