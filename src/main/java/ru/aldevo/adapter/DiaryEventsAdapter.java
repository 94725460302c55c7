/*
 * Binds DiaryEvent records to list rows, reusing a recycled row when one is given. Each row shows
 * the action text, the month number, an optional date turned from year-month-day into day, month
 * name and year, and an optional description. The background, check mark and menu icon follow the
 * event's kind and checked flag. Only rows of kind 0 show the menu icon, whose single delete
 * choice asks DiaryEventsActivity to confirm removal by id, so the context must be that activity.
 */
package ru.aldevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.diary.DiaryEventsActivity;
import ru.aldevo.model.DiaryEvent;

public class DiaryEventsAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<DiaryEvent> events;

	public DiaryEventsAdapter(Context context, ArrayList<DiaryEvent> events) {
		this.context = context;
		this.events = events;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not event ids; the real id is read from the event when deleting.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View v;
		if(convertView==null)
        {
            convertView = inflater.inflate(R.layout.item_event, parent,false);
        }
        v=convertView;
        DiaryEvent e = (DiaryEvent) getItem(position);
		// Parsing expects year-month-day; the output spells the month out in full in the device
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
		SimpleDateFormat sdfn = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

			String d="";
			// A null, empty or unreadable date leaves d empty, which hides tvDate below.
			if (e.date!=null && !e.date.equals("")) {
				try {
					Date date = sdf.parse(e.date);
					d = sdfn.format(date);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			TextView tvAction = (TextView) v.findViewById(R.id.tvAction);
			tvAction.setText(e.action);
			
			TextView tvMonth = (TextView) v.findViewById(R.id.tvMonth);
			// month is an int shown as plain digits, so 3 shows as "3".
			tvMonth.setText(Integer.toString(e.month));
			
			TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
			tvDate.setText(d);
			tvDate.setVisibility(!d.equals("")?View.VISIBLE:View.GONE);
			
			TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);
			tvDescription.setText(e.description);
			tvDescription.setVisibility(e.description!=null && !e.description.equals("")?View.VISIBLE:View.GONE);
			
			RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout1);
			// Kind 1 gets rounded_corners and every other kind gets rounded_corners2.
			if(e.kind==1)
				relativeLayout.setBackgroundResource(R.drawable.rounded_corners);
			else
				relativeLayout.setBackgroundResource(R.drawable.rounded_corners2);
			
			ImageView iv = (ImageView) v.findViewById(R.id.ivChecked);
			// Only isChecked equal to 1 shows the check mark; any other value hides it.
			iv.setVisibility(e.isChecked==1?View.VISIBLE:View.GONE);
			
			// The iv variable is reused for the menu icon, which is shown only for kind 0, so
			// events of any other kind cannot reach the delete menu.
			iv = (ImageView) v.findViewById(R.id.ivMenu);
			iv.setVisibility(e.kind==0?View.VISIBLE:View.GONE);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.ivMenu:
						PopupMenu popup = new PopupMenu(context, v);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.context_event, popup.getMenu());
						popup.show();
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// The event is fetched again by the captured position at click
								// time, and its int id goes to the activity as a string.
								DiaryEvent d = (DiaryEvent) getItem(position);
								switch (item.getItemId()) {
								case R.id.delete_item:
									((DiaryEventsActivity) context)
											.showDeleteConfirmation(Integer
													.toString(d.id));
									break;
								}
								return true;
							};
						});
						break;
					}
				}
			});
		
		return v;
	}
}
