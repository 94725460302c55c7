/*
 * Feeds a ListView from a list of diary notes, one row per note, reusing the row views the list
 * hands back. The adapter keeps the caller's list object itself, so it reads whatever that list
 * holds when the rows are drawn.
 */
package ru.aldevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.model.DiaryNote;
import ru.aldevo.util.DateUtils;

/**
 * List adapter for diary notes: the note's date and time, then its text. Edit and delete come from
 * the list's context menu in the activity.
 */
public class DiaryNotesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<DiaryNote> notes;

    public DiaryNotesAdapter(Context context, ArrayList<DiaryNote> notes) {
        this.notes = notes;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an id is not tied to a note if the list's order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a missing row view is inflated. A recycled one is kept, and both text fields are
        // overwritten below, so no old note's text remains.
        if (view == null) {
            view = inflater.inflate(R.layout.item_note, parent, false);
        }
        // The stored date is shown in the dd.MM.yyyy HH:mm pattern by DateUtils.reformatDate.
        DiaryNote note = notes.get(position);
        ((TextView) view.findViewById(R.id.textDate)).setText(DateUtils.reformatDate(note.date, "dd.MM.yyyy HH:mm"));
        ((TextView) view.findViewById(R.id.textDescription)).setText(note.description);
        return view;
    }
}
