/*
 * Shows the vaccination list for the main child in a list fragment. onCreate opens the database
 * and calls reload, which refills the shared vaccinations list from one query and then wraps it in
 * a DoctorAdapter. The connection is closed again in onDestroyView.
 */
package ru.aldevo.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.aldevo.adapter.DoctorAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.DoctorItem;

public class VaccinationListFragment extends ListFragment {

    private BabyDatabase dbHelper;
    private SQLiteDatabase database;
    private Context context;

    /**
     * Reused between reloads: it is cleared at the start of each load and handed to the adapter.
     */
    private ArrayList<DoctorItem> vaccinations = new ArrayList<DoctorItem>();

    private void setupAdapter() {
        // With no rows no adapter is set, so whatever adapter the list already had stays in place.
        if (vaccinations.size() > 0) {
            setListAdapter(new DoctorAdapter(context, vaccinations));
        }
    }

    private void loadVaccinations() {
        Cursor c = null;
        try {
            vaccinations.clear();
            // The left join keeps every non-deleted vaccination even without a record for the main
            // child; a vaccination with several such records yields one row per record.
            c = database.rawQuery("select v.id, v.name, v.tip, v.age, v.days, v.lang, vu.id_children, vu.date_plan, vu.date_fact, vu.del, vu.date_edit " +
                    "from vaccinations v " +
                    "left join vaccinations_users vu on vu.id_vacc=v.id and vu.del=0 and exists(select * from children where is_main=1 and del=0 and id=vu.id_children)" +
                    "where v.del=0 ", null);
            if (c != null && c.moveToFirst()) {
                do {
                    DoctorItem vaccination = new DoctorItem(
                            c.getInt(c.getColumnIndex("id")),
                            c.getString(c.getColumnIndex("name")),
                            c.getString(c.getColumnIndex("tip")),
                            c.getString(c.getColumnIndex("age")),
                            c.getInt(c.getColumnIndex("days")),
                            c.getString(c.getColumnIndex("date_plan")),
                            c.getString(c.getColumnIndex("date_fact")),
                            c.getInt(c.getColumnIndex("del")),
                            c.getString(c.getColumnIndex("date_edit")),
                            c.getString(c.getColumnIndex("lang")),
                            c.getInt(c.getColumnIndex("id_children")),
                            c.getInt(c.getColumnIndex("id_children")));
                    vaccinations.add(vaccination);
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
            // On a query error the list stays cleared, or holds only the rows read before the
            // failure.
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Public entry for refreshing; the list must be loaded before the adapter is built from it.
     */
    public void reload() {
        loadVaccinations();
        setupAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        dbHelper = new BabyDatabase(context);
        dbHelper.open();
        database = dbHelper.db;
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doctor_list, parent, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the connection opened in onCreate.
        if (database.isOpen()) {
            database.close();
        }
        dbHelper.close();
    }

}
