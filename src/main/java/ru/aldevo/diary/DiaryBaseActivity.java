/*
 * Shared base for diary screens that opens the baby database in onCreate, takes the main child
 * from it, and gives subclasses the database, the current child id and the stored child name. A
 * subclass calls setupViews after setting its content view; that wires the toolbar, the photo and
 * the child spinner, fills the spinner and loads the photo. Picking a child in the spinner, or
 * returning from the children screen, updates the current child, reloads the photo and calls the
 * onChildChanged hook. Helpers cover date fields, delete confirmation and saving rows for the
 * current child.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.franmontiel.localechanger.LocaleChanger;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import ru.aldevo.MyApp;
import ru.aldevo.aldevoII.R;
import ru.aldevo.children.ChildrenActivity;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.ChildItem;

public abstract class DiaryBaseActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
    /**
     * The request codes tell the children-screen and photo-screen results apart in
     * onActivityResult; as constant finals they can serve as switch case labels.
     */
    protected final int childRequestCode = 111;
    protected final int photoRequestCode = 112;

    private Spinner childSpinner;
    private CircleImageView photoView;

    /**
     * An empty string means no main child: populateChildSpinner and loadPhoto both test for it.
     */
    private String childId;
	private String childName;
	private SQLiteDatabase database;

	private BabyDatabase repository;
	
	/**
	 * The second argument is stored as childName; every caller here passes the repository's
	 * main-child birthday.
	 */
	private void setChild(String _id, String _birthday){
		childId = _id;
		childName = _birthday;
	}
	
	/**
	 * Builds a fresh adapter from the repository on every call and selects the entry whose id
	 * equals childId. When no child is set, it opens ChildrenActivity for a result, which
	 * onActivityResult handles under childRequestCode.
	 */
	private void populateChildSpinner(){
        List<ChildItem> childItems = this.repository.getChildren();
        ArrayAdapter<ChildItem> spinnerArrayAdapter = new ArrayAdapter<>(
                this, R.layout.item_spinner, childItems);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.childSpinner.setAdapter(spinnerArrayAdapter);

        // The search stops at the first match; if nothing matches, the spinner keeps its default
        // position.
        if (!childId.equals("")) {
            for (int i = 0; i < spinnerArrayAdapter.getCount(); i++){
                ChildItem ci = spinnerArrayAdapter.getItem(i);
                if (ci != null){
                    if (childId.equals(ci.getChildId())) {
                        childSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
        else{
			startActivityForResult(new Intent(this, ChildrenActivity.class), childRequestCode);
		}
    }

    /**
     * Uses findViewById, so it must run after the subclass's setContentView. The spinner is filled
     * before loadPhoto runs.
     */
    protected void setupViews(){
	    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowTitleEnabled(false);
	    this.photoView = (CircleImageView) findViewById(R.id.circle_image);
	    this.photoView.setOnClickListener(this);
		this.childSpinner = (Spinner) findViewById(R.id.spinner);
		this.childSpinner.setOnItemSelectedListener(this);
		populateChildSpinner();
        loadPhoto();
    }

    @Override
    protected void attachBaseContext(Context newBase){
		// Wrapping the base context with LocaleChanger makes this screen's resources use the
		// locale chosen in the app.
		super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }
    
    /**
     * Does nothing when no child is set; an empty stored path shows the default baby icon,
     * otherwise Picasso loads the path into the view.
     */
    protected void loadPhoto(){
    	if (!childId.equals("")){
			String path = repository.getMainPhotoPath(childId);
            if (!path.equals("")) {
                Picasso.with(getApplicationContext())
                        .load(path)
                        .into(photoView);
			}
			else{
                photoView.setImageResource(R.drawable.bl_icon_baby);
			}
        }
    }

	/**
	 * A date field that opens a date picker instead of the keyboard and shows the picked date in
	 * format.
	 */
	protected void bindDateField(final EditText dateEdit, final SimpleDateFormat format) {
		// TYPE_NULL stops the soft keyboard from opening. The picker opens on today's date, and
		// its zero-based month goes straight into Calendar.set, so picking 5 March gives
		// c.set(year, 2, 5).
		dateEdit.setInputType(InputType.TYPE_NULL);
		dateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				new DatePickerDialog(DiaryBaseActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						Calendar c = Calendar.getInstance();
						c.set(year, month, day);
						dateEdit.setText(format.format(c.getTime()));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	/**
	 * Asks whether to delete a record; the answer yes runs delete.
	 */
	protected void askToDelete(DialogInterface.OnClickListener delete) {
		// Cancel has a null listener, so it only closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.action_delete_item).setMessage(R.string.confirm_delete_record)
				.setIcon(R.drawable.ic_delete_black_24dp).setPositiveButton(R.string.action_delete_item, delete)
				.setNegativeButton(R.string.Cancel, null).show();
	}

	/**
	 * Marks a row of table as edited, then inserts it for the current child (id null) or updates it.
	 */
	protected void saveRow(String table, String id, ContentValues values) {
		// date_edit is cleared to NULL on every save. Only new rows get id_children; updates match
		// the row by its id column.
		values.putNull("date_edit");
		if (id == null) {
			values.put("id_children", getChildId());
			getDatabase().insert(table, null, values);
		} else {
			getDatabase().update(table, values, "id=?", new String[]{id});
		}
	}

	protected String getChildId(){
		return childId;
	}

	protected String getChildName(){
		return childName;
	}

	protected SQLiteDatabase getDatabase(){
		return database;
	}

	/**
	 * Hook run after the current child changes; empty by default.
	 */
	protected void onChildChanged(){
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Non-OK results are ignored, so backing out of the children screen keeps the previous
		// child.
		if (resultCode == RESULT_OK){
			switch (requestCode) {
				case childRequestCode:{
					// Re-reads the main child from the repository, because the children screen may
					// have changed it.
					setChild(this.repository.getMainChildId(), this.repository.getMainChildBirthday());
                    populateChildSpinner();
                    loadPhoto();
					onChildChanged();
					break;
				}
				case photoRequestCode:{
                    loadPhoto();
					break;
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the photo is handled here; subclasses pass other clicks on through super.onClick.
		switch(v.getId()){
			case R.id.circle_image:{
				Intent i = new Intent(this, DiaryPhotosActivity.class);
				startActivityForResult(i, photoRequestCode);
				break;
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

	    MyApp.showInterstitialAd();
		// The repository must be opened before its db handle and main child are read; the shared
		// database handle is closed with it in onDestroy.
		this.repository = new BabyDatabase(this);
		this.repository.open();
		this.database = this.repository.db;
		setChild(this.repository.getMainChildId(), this.repository.getMainChildBirthday());
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.repository.close();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
		// Uses the spinner's selected item rather than position, and ignores a null item.
		ChildItem childItem = (ChildItem) this.childSpinner.getSelectedItem();
		if (childItem != null){
			String tmpId = childItem.getChildId();
			// Skips empty ids and the child already current, so a reselection, or the setSelection
			// in populateChildSpinner, does not re-save the main child or fire onChildChanged
			// again.
			if (!tmpId.equals("") & !tmpId.equals(childId)){
                this.repository.setMainChild(tmpId);
				setChild(tmpId, this.repository.getMainChildBirthday());
                loadPhoto();
				onChildChanged();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent){
	}
}
