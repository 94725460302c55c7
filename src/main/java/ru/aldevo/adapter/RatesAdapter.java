/*
 * Binds a list of Rate records to list rows, one row per record, and reuses any row the list view
 * hands back. Each row shows the record's date changed from "yyyy-MM-dd" to a long day, month and
 * year form, plus its height, head, body and age label. Weight is rounded to a whole number by
 * "%.0f", so 3.6 shows as "4". A menu icon on each row opens a popup that either edits the record
 * or asks to delete it, both through the hosting DiaryRatesActivity. The adapter reads the list it
 * was given directly, not a copy.
 */
package ru.aldevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.diary.DiaryRatesActivity;
import ru.aldevo.model.Rate;

public class RatesAdapter extends BaseAdapter {

    Context context;
    ArrayList<Rate> rates;

    LayoutInflater inflater;

    public RatesAdapter(Context context, ArrayList<Rate> rates) {
        this.context = context;
        this.rates = rates;

        // Fetched once here and reused by every getView call to inflate new rows.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return rates.size();
    }

    @Override
    public Object getItem(int position) {
        Rate item = null;
        // An empty list yields null instead of throwing. Otherwise position must be 0..size-1, or
        // ArrayList.get throws IndexOutOfBoundsException.
        if (rates.size() > 0) {
            item = rates.get(position);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the list position, not the Rate's database id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A row is inflated only when the list view has no old row to recycle.
        if (view == null) {
            view = inflater.inflate(R.layout.item_rate, parent, false);
        }

        Rate i = (Rate) getItem(position);

        // Month names follow the default locale, so "2020-03-05" shows as "5 March 2020" with an
        // English default.
        SimpleDateFormat sdfSource1 = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        SimpleDateFormat sdfSource2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date dateDate;
        try {
            dateDate = sdfSource2.parse(i.date);
            String dateString = sdfSource1.format(dateDate);
            ((TextView) view.findViewById(R.id.textData)).setText(dateString);
            ((TextView) view.findViewById(R.id.textRost)).setText(context.getString(R.string.rost) + ": " + i.height);
            ((TextView) view.findViewById(R.id.textVes)).setText(context.getString(R.string.ves) + ": " + String.format("%.0f", i.weight));
            ((TextView) view.findViewById(R.id.textHead)).setText(context.getString(R.string.head_abbrev) + ": " + i.head);
            ((TextView) view.findViewById(R.id.textBody)).setText(context.getString(R.string.body_abbrev) + ": " + i.body);
            ((TextView) view.findViewById(R.id.tvAge)).setText(i.ageLabel);

            // Adding context menu
            ImageView ivMenu = (ImageView) view.findViewById(R.id.ivMenu);
            // The listener is set again on every bind, so a recycled row drops the listener of the
            // record it showed before.
            ivMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v.getId() == R.id.ivMenu) {
                        PopupMenu popup = new PopupMenu(context, v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.context_diary, popup.getMenu());
                        popup.show();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The record is looked up again by position when the item is
                                // tapped, so it is whatever the list holds at that position at
                                // that moment.
                                Rate i = (Rate) getItem(position);
                                switch (item.getItemId()) {
                                    // Both branches cast the adapter's context to
                                    // DiaryRatesActivity, so any other context throws
                                    // ClassCastException here.
                                    case R.id.edit_item:
                                        ((DiaryRatesActivity) context).showRateDialog(i);
                                        break;
                                    // The delete request carries the record's database id as a
                                    // decimal string, not the row position.
                                    case R.id.delete_item:
                                        ((DiaryRatesActivity) context).confirmDelete(Integer.toString(i.id));
                                        break;
                                }
                                // Returns true for every menu item, including ids neither case
                                // matches.
                                return true;
                            }
                        });
                    }
                }
            });

        } catch (ParseException e) {
            // If the date doesn't match "yyyy-MM-dd", none of the texts or the menu listener are
            // set for this row. A recycled row then keeps what it showed before.
            e.printStackTrace();
        }

        return view;
    }
}
