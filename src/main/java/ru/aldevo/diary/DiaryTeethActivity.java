/*
 * Shows a chart of up to 20 teeth on an ImageLayout, backed by the rows of the local teeth table
 * that belong to the main, non-deleted child. reloadTeeth starts a background TeethSync, reloads
 * the rows into the teeth list and redraws the chart: every tooth button is first reset to a small
 * blank, then each recorded tooth is enlarged with its own image and an age label. Tapping a tooth
 * opens a dialog that inserts, updates or soft-deletes (del=1) its row, and each of these paths
 * ends in reloadTeeth. In an unpaid app, onCreate counts visits down in shared preferences and, at
 * zero, stops new teeth from being added.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.images.ImageLayout;
import ru.aldevo.model.TeethRecord;
import ru.aldevo.sync.TeethSync;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.DateUtils;

public class DiaryTeethActivity extends DiaryBaseActivity implements OnClickListener {
	private	Context							context;
	private final String 					TAG = "DiaryTeethActivity";
	/**
	 * In-memory copy of the rows from loadTeeth, replaced as a whole on every reload; findTooth,
	 * refreshViews and clickInfo read it.
	 */
	private ArrayList<TeethRecord> 			teeth;
	/**
	 * Storage format of the date column; the dialog and toasts show dates in displayDateFormat and
	 * convert between the two.
	 */
	private final SimpleDateFormat 			isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private final SimpleDateFormat 			displayDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	/**
	 * Holds the value of getChildName(); when it is empty, tvBirth stays visible and refreshViews
	 * shows no age labels.
	 */
	private String 							birthDate;
	private ImageLayout 					background;
	private ImageButton 					helpButton;
	/**
	 * Set once in onCreate; when true, only teeth without a record are refused, so existing
	 * records stay editable.
	 */
	private Boolean 						editingBlocked;

	/**
	 * Unlike loadTeeth this query has no del filter, so it also finds soft-deleted rows; the
	 * dialog uses this to revive such a row by update instead of inserting a second one. A query
	 * error is only logged, and the result is then false.
	 */
	private Boolean hasTooth(String id){
		Cursor cl = null;
		Boolean rc = false;
		try {
			cl = getDatabase().rawQuery("select t.id from teeth t join children c on c.id=t.id_children and c.is_main=1 and c.del=0 where t.id="+id, null);
			if (cl != null) {
				if (cl.moveToFirst())
					rc = true;
			}
		} catch (SQLiteException e){
			Log.e(getClass().getSimpleName(), "Could not execute the query");
		} finally {
			if (cl != null) {
				if (!cl.isClosed()) cl.close();
			}
		}
		return rc;
	}
	
	/**
	 * Linear scan that keeps the last record with a matching id, or returns null when there is
	 * none.
	 */
	private TeethRecord findTooth(String id){
		TeethRecord rec = null;
		for(int i=0; i < teeth.size(); i++){
			if(teeth.get(i).id.equals(id))
				rec = teeth.get(i);
		}
		return rec;
	}

	private ArrayList<TeethRecord> loadTeeth() {
		ArrayList<TeethRecord> rc = new ArrayList<>();
		Cursor cl = null;
		try {
			// coalesce turns a NULL date into an empty string, so later code can test date with
			// equals("") instead of null.
			cl = getDatabase().rawQuery("select t.*, coalesce(t.date,'') as dt, c.id_server as id_children_server from teeth t join children c on c.id=t.id_children and c.is_main=1 and c.del=0 where t.del=0", null);
			if (cl != null) {
				if (cl.moveToFirst()) {
					do {
						TeethRecord rec = new TeethRecord(cl.getString(cl.getColumnIndex("id")),
							cl.getString(cl.getColumnIndex("dt")),
							cl.getString(cl.getColumnIndex("description")),
							cl.getInt(cl.getColumnIndex("del")),
							cl.getString(cl.getColumnIndex("date_edit")),
							cl.getInt(cl.getColumnIndex("id_children_server")),
							cl.getInt(cl.getColumnIndex("id_server")),
							DateUtils.formatPeriodBetween(this, getChildName(), cl.getString(cl.getColumnIndex("dt"))) );
						rc.add(rec);
					} while (cl.moveToNext());
				}
			}
		} catch (SQLiteException e){
			// On failure the method returns the records read so far, which may be an empty list.
			Log.e(getClass().getSimpleName(), "Could not open the query");
		} finally {
			if (cl != null) {
				if (!cl.isClosed()) cl.close();
			}
		}
		return rc;
	}

	private void reloadTeeth() {
		// The sync runs on its own thread and the load below does not wait for it, so the chart
		// shows the local rows as they are at this moment.
		populateChildSpinner();
		teeth = loadTeeth();
		refreshViews();
	}

	/**
	 * Buttons are tagged "i1" to "i20" and age labels "1" to "20". The first pass resets all 20 to
	 * a blank 60x60 image with a hidden label, so teeth removed since the last draw disappear. The
	 * second pass enlarges each recorded tooth to 150x150 with the drawable teeth_button_<id>.
	 */
	private void refreshViews(){
		TextView tv;
		ImageButton ib;
		for(int i =1; i <= 20; i++) {
			ib = (ImageButton)background.findViewWithTag("i"+Integer.toString(i));
			if(ib != null){
				ib.setImageResource(R.drawable.empty1x1);
				ImageLayout.ImageLayoutParams illp = (ImageLayout.ImageLayoutParams)ib.getLayoutParams();
				illp.width = 60;
				illp.height = 60;
				background.updateViewLayout(ib, illp);
			}
			tv = (TextView)background.findViewWithTag(Integer.toString(i));
			if(tv != null)
				tv.setVisibility(View.GONE);
		}
		for(int i =0; i < teeth.size(); i++){
			TeethRecord rec = findTooth( teeth.get(i).id );
			ib = (ImageButton)background.findViewWithTag("i"+rec.id);
			if(ib != null) {
				ib.setImageResource(getResources().getIdentifier("teeth_button_" + rec.id, "drawable", getPackageName()));
				ImageLayout.ImageLayoutParams illp = (ImageLayout.ImageLayoutParams) ib.getLayoutParams();
				illp.width = 150;
				illp.height = 150;
				background.updateViewLayout(ib, illp);
			}
			// Labels appear only when birthDate is non-empty; otherwise they stay hidden from the
			// first pass.
			if(!birthDate.equals("")) {
				tv = (TextView)background.findViewWithTag(rec.id);
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(teeth.get(i).period);
				}
			}
		}
	}

	/**
	 * Stores how many unpaid visits remain; apply() writes the value in the background without
	 * blocking the UI thread.
	 */
	public void saveVisitCount(int cnt){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("count_visit_teeth", cnt);
		editor.apply();
	}

	/**
	 * id is the tooth number as a string, for example "7", and also indexes R.array.teeth, so
	 * teethNames[7] is the name shown.
	 */
	public void showToothDialog(String id){
		TeethRecord rec = findTooth(id);
		// While editing is blocked, tapping a tooth with no record does nothing.
		if(editingBlocked && rec == null) return;
		LayoutInflater li = LayoutInflater.from(this);
		View focusView = li.inflate(R.layout.dialog_tooth, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(focusView);
		final TextView nameText = (TextView) focusView.findViewById(R.id.tvName);
		String[] teethNames = getResources().getStringArray(R.array.teeth);
		nameText.setText(teethNames[Integer.valueOf(id)]);
		final EditText dateEdit = (EditText) focusView.findViewById(R.id.edittext_date);
		final EditText descEdit = (EditText) focusView.findViewById(R.id.edittext_notes);
		Date foundDate = null;
		Calendar c = Calendar.getInstance();
		// TYPE_NULL keeps the keyboard closed; the date changes only through the picker opened on
		// click.
		dateEdit.setInputType(InputType.TYPE_NULL);
		// A new tooth defaults to today; an existing one shows its stored date, or an empty field
		// when none was stored.
		if(rec == null) {
			dateEdit.setText(displayDateFormat.format(c.getTime()));
		} else {
			try {
				String dt_str = "";
				if(!rec.date.equals("")) {
					foundDate = isoDateFormat.parse(rec.date);
					dt_str = displayDateFormat.format(foundDate);
				}
				dateEdit.setText(dt_str);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			descEdit.setText(rec.description);
		}
		// Final copy for the click listener: the picker opens at the stored date, or at today when
		// there is none.
		final Date dt= foundDate;
		dateEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				if(dt != null)
					c.setTime(dt);
				Integer year = c.get(Calendar.YEAR);
				Integer month = c.get(Calendar.MONTH);
				Integer day = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener(){
					public void onDateSet(DatePicker view, int year, int month, int day){
						Calendar c = Calendar.getInstance();
						// Only the date part of c is formatted, so the current time of day that c
						// keeps has no effect.
						c.set(year, month, day);
						dateEdit.setText(displayDateFormat.format(c.getTime()));
					}
				}, year, month, day);
				dialog.getDatePicker().setCalendarViewShown(false);
				dialog.setTitle(R.string.set_date);
				dialog.show();
			}
		});
		String buttonCaption = rec == null? getString(R.string.action_add_item) : getString(R.string.OK);
		alertDialogBuilder.setCancelable(false).setPositiveButton(buttonCaption, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty field is saved as an empty date; otherwise the dd.MM.yyyy text is
				// converted to yyyy-MM-dd. If parsing fails, nothing is saved.
				try {
					String dt_str = "";
					if (!dateEdit.getText().toString().equals("")) {
						dt_str = dateEdit.getText().toString();
						Date parsedDate = displayDateFormat.parse(dt_str);
						dt_str = isoDateFormat.format(parsedDate);
					}
					String notes = descEdit.getText().toString();
					// Insert only when the tooth is neither in memory nor in the table; a
					// soft-deleted row goes to updateTooth, which resets del to 0.
					if(rec == null && !hasTooth(id))
						insertTooth(id, dt_str, notes);
					else
						updateTooth(id, dt_str, notes);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setNeutralButton(R.string.action_delete_item, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confirmDeleteTooth(rec.id);
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		// The neutral delete button exists only after show(), so it is hidden here for a tooth
		// that has no record yet.
		if(rec == null) alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
	}
	
	/**
	 * Writes the tooth number as an integer key together with the current child id, then reloads
	 * so the new tooth appears.
	 */
	public void insertTooth(String id, String date, String notes){
		ContentValues values = new ContentValues();
		try {
			// put the values to be inserted
			values.put("id", Integer.parseInt(id));
			values.put("date", date);
			values.put("description", notes);
			values.put("id_children", getChildId());
			this.getDatabase().insert("teeth", null, values);
			Log.d(TAG, "insert new tooth id="+id);
			values.clear();
			reloadTeeth();
		} catch (SQLiteException ex) {
			Log.e(getClass().getSimpleName(), "Could not execute the query");
		}		
	}
	
	/**
	 * Soft delete: the row stays in the table with del=1, so loadTeeth skips it while hasTooth
	 * still finds it.
	 */
	public void confirmDeleteTooth(final String id){
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.action_delete_item)
		.setMessage(R.string.confirm_delete_tooth)
		.setIcon(R.drawable.ic_delete_black_24dp)
		.setPositiveButton(R.string.action_delete_item, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			ContentValues values = new ContentValues();
			try {
				// put the values to be updated
				values.put("del", 1);
				values.putNull("date_edit");

				// update the row in the database
				getDatabase().update("teeth", values, "id="+id+" and id_children="+getChildId(), null);
				Log.d(TAG, "delete tooth");
				reloadTeeth();
			} catch (SQLiteException ex) {
				Log.e(getClass().getSimpleName(), "Could not execute the query");
			}
			dialog.dismiss();
		}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		}).create();
		alertDialog.show();
	}
	
	public void updateTooth(String id, String date, String notes){
		ContentValues values = new ContentValues();
		try {
			// put the values to be updated
			values.put("date", date);
			values.put("del", 0);
			values.put("description", notes);
			// date_edit is cleared on every write, the same as in the delete path.
			values.putNull("date_edit");
			// update the row in the database
			this.getDatabase().update("teeth", values, "id="+id+" and id_children="+getChildId(), null);
			Log.d(TAG, "update tooth id="+id);
			values.clear();
			reloadTeeth();
		} catch (SQLiteException ex) {
			Log.e(getClass().getSimpleName(), "Could not execute the query");
		}
	}
	
	public void showToast(String msg){
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Called from an age label whose tag is the bare tooth number. Labels are visible only for
	 * teeth in the list, so a record is found. The toast shows the name, the display date and the
	 * description when it is non-empty.
	 */
	public void clickInfo(View v){
		String[] teethNames = getResources().getStringArray(R.array.teeth);
		int i = Integer.valueOf( v.getTag().toString() );
		TeethRecord rec = findTooth( v.getTag().toString() );
		try{
			String dt_str = "";
			if(!rec.date.equals("")) {
				Date parsedDate = isoDateFormat.parse(rec.date);
				dt_str = displayDateFormat.format(parsedDate);
			}
			showToast( teethNames[ i ] + "\n"+
					dt_str +
					(rec.description.equals("")?"":("\n"+rec.description)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public void clickTooth(View v){
		// Button tags carry an "i" prefix, so "i7" becomes "7" before the dialog looks up tooth 7.
		showToothDialog( v.getTag().toString().replace("i", "") );
	}

	@Override
	protected void onChildChanged() {
		reloadTeeth();
	}

	public void populateChildSpinner (){
		// Each call starts a new thread running TeethSync.sync with the activity as context.
		new Thread(new Runnable() {
			@Override
			public void run() {
				TeethSync sync = new TeethSync();
				sync.sync(context);
			}
		}).start();

	}

	/**
	 * One-off notice shown on the first unpaid visit; the OK button dismisses it.
	 */
	public void showProDialog(){
		LayoutInflater li = LayoutInflater.from(this);
		View dialogView = li.inflate(R.layout.dialog_events_info, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(dialogView);
		final AlertDialog dialog = alertDialogBuilder.create();
		TextView messageText = (TextView) dialogView.findViewById(R.id.tv_message);
		messageText.setText(getString(R.string.teeth_dialog_pro));
		Button btnOk = (Button) dialogView.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void showHelpDialog(){
		LayoutInflater li = LayoutInflater.from(this);
		View dialogView = li.inflate(R.layout.dialog_teeth_help, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(dialogView);
		final AlertDialog dialog = alertDialogBuilder.create();
		Button btnOk = (Button) dialogView.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only the help button is handled here; every click is also passed on to the base class.
		switch(v.getId()) {
			case R.id.ibHelp:
				showHelpDialog();
				break;
		}
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.diary_teeth);
		setupViews();
		// context must be set before reloadTeeth below, because the sync thread and the date
		// picker both use it.
		context = this;
		birthDate = getChildName();
		if (!birthDate.equals(""))
			((TextView) findViewById(R.id.tvBirth)).setVisibility(View.GONE);

		background = (ImageLayout) findViewById(R.id.ilBackground);
		helpButton = (ImageButton) findViewById(R.id.ibHelp);
		helpButton.setOnClickListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 means the key was never written, which is the first visit.
		int cnt_visit = prefs.getInt("count_visit_teeth", -1);
		editingBlocked = false;
		int i = 0;
		// Without a paid version the number of visits is limited; at zero adding teeth is blocked
		if(!AppUtils.isPayed) {
			// Trace: the first visit shows the notice and stores 10; a visit with 10 stored shows
			// 10 and stores 9; a visit with 1 stored stores 0; from then on each visit blocks
			// editing and stores 0 again. In a paid app the counter is left unchanged.
			switch(cnt_visit) {
				case -1:
					i = 10; showProDialog();
					break;
				case 0:
					editingBlocked = true;
					showToast(getString(R.string.teeth_editing_blocked));
					break;
				default:
					i = cnt_visit-1;
					showToast(""+getString(R.string.visit_left)+": "+cnt_visit);
			}
			saveVisitCount(i);
		}
		// Runs after background is assigned, since refreshViews looks up views inside it.
		reloadTeeth();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar home button closes the screen instead of going up to a parent activity.
			case android.R.id.home:
				finish();
				return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}
}
