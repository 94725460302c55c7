/*
 * Shows the main child's non-deleted measurement records as a list, newest first, and passes
 * long-press edit and delete actions to the hosting activity. The database is opened in
 * onViewCreated and closed in onDestroyView, so loading works only between those two calls. Each
 * reload clears the shared rates list, refills it from one joined query and installs a new adapter
 * over it. The context menu looks up rows in that same list by position.
 */
package ru.aldevo.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.aldevo.adapter.RatesAdapter;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.Rate;
import ru.aldevo.aldevoII.R;
import ru.aldevo.diary.DiaryRatesActivity;
import ru.aldevo.util.DateUtils;

public class RateListFragment extends ListFragment {
	private SQLiteDatabase database;
	private BabyDatabase dbHelper;
	
	/**
	 * Set to the host activity in onCreate; used for the database helper, the adapter and period
	 * formatting.
	 */
	Context context;
	/**
	 * Shared by loadRates, updateAdapter and onContextItemSelected; positions match list rows
	 * because the adapter is built over this list.
	 */
	private ArrayList<Rate> rates = new ArrayList<Rate>();

	public RateListFragment() {
		
	}
	
	/**
	 * Builds a fresh adapter on each call instead of notifying the old one, so the view shows
	 * whatever loadRates left in rates.
	 */
	private void updateAdapter() {
		if (rates != null) {
			RatesAdapter adapter = new RatesAdapter(context, rates);
			setListAdapter(adapter);
		}
	}

	/**
	 * Requires openDatabase to have run. The join keeps only rows of the one non-deleted child
	 * with is_main=1. On a query error rates stays empty, because it was cleared first.
	 */
	private void loadRates() {
			
			rates.clear();
			
			try {
				Cursor cursor = database.rawQuery("select r.*, c.id_server from rates r join children c on c.is_main=1 and c.del=0 and c.id=r.id_children where r.del = 0 order by r.data desc", null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// The age label for each row is the period from the main child's
							// birthday to the row's date; the birthday is fetched again for every
							// row.
							Rate rate = new Rate(cursor.getInt(cursor.getColumnIndex("id")),
									cursor.getString(cursor.getColumnIndex("data")),
									cursor.getFloat(cursor.getColumnIndex("rost")),
									cursor.getFloat(cursor.getColumnIndex("ves")),
									cursor.getFloat(cursor.getColumnIndex("head")),
									cursor.getFloat(cursor.getColumnIndex("body")),
									cursor.getInt(cursor.getColumnIndex("del")),
									cursor.getString(cursor.getColumnIndex("date_edit")),
									cursor.getInt(cursor.getColumnIndex("id_children")),
									cursor.getInt(cursor.getColumnIndex("id_server")),
									DateUtils.formatPeriodBetween(context, dbHelper.getMainChildBirthday(), cursor.getString(cursor.getColumnIndex("data"))));
							
							rates.add(rate);
						} while (cursor.moveToNext());
					}
					
					cursor.close();
				}
			} catch (SQLiteException e) {
				Log.e(getClass().getSimpleName(), "Could not execute the query");
			}
	}
	
	public void openDatabase() {
		dbHelper = new BabyDatabase(context);
		dbHelper.open();
		database = dbHelper.db;
	}
	
	public void reload() {
		loadRates();
		updateAdapter();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Long presses on rows open the menu inflated in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  Rate m = rates.get(info.position);
	  switch (item.getItemId()) {
			// Both actions cast the host to DiaryRatesActivity, so the fragment must be hosted
			// there.
			case R.id.edit_item:
				((DiaryRatesActivity) getActivity()).showRateDialog(m);
					return true;
			case R.id.delete_item:
				((DiaryRatesActivity) getActivity()).confirmDelete(Integer.toString(m.id));
					return true;
	  }
	  
	  return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host activity is captured before super.onCreate and kept for the fragment's
		// lifetime.
		context = getActivity();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      
      getActivity().getMenuInflater().inflate(R.menu.context_diary, menu);
  }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rate_list, container, false);
		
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
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The database must be open before reload queries it; this runs again whenever the view is
		// recreated.
		openDatabase();
		reload();
	}
}
