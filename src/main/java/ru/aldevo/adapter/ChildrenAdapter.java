/*
 * Binds a list of Note records, one per child, to rows of a list view, reusing a recycled row when
 * the list supplies one. Each row shows the name, a birthday turned from a year-month-day string
 * into day, month name and year, a sex label with a border chosen by sex, and a marker for the
 * main child. A menu icon on each row opens a popup whose delete and edit choices call back into
 * ChildrenActivity, so the context passed in must be that activity or the cast throws
 * ClassCastException.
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
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.children.ChildrenActivity;
import ru.aldevo.model.Note;

public class ChildrenAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<Note> children;

	public ChildrenAdapter(Context context, ArrayList<Note> children) {
		this.context = context;
		// The caller's list is kept by reference, so the adapter reads whatever that list holds at
		// each call.
		this.children = children;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return children.size();
	}

	@Override
	public Object getItem(int position) {
		return children.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id names a slot in the list rather than a particular Note.
		return position;
	}

	@Override
	public View getView(final int position, View child, ViewGroup parent) {
		final View v;
		if(child==null)
		{
			child = inflater.inflate(R.layout.item_children, parent,false);
		}
		v=child;
		Note e = (Note) getItem(position);
		// Input must match year-month-day; the output spells the month out in full in the device
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		SimpleDateFormat sdfn = new SimpleDateFormat("d MMMM yyyy",
				Locale.getDefault());
		// The whole binding sits in this try, so a birthday that fails to parse skips every setter
		// below and the row is returned as it was inflated or recycled.
		try {
			String d = "";
			if (!e.getBirthday().equals("")) {
				Date date = sdf.parse(e.getBirthday());
				d = sdfn.format(date);
			}
			TextView tvTitle = (TextView) v.findViewById(R.id.textName);
			// An empty name shows as three dashes.
			tvTitle.setText(!e.getName().equals("") ? e.getName() : "---");

			TextView tvName = (TextView) v.findViewById(R.id.textBirthday);
			tvName.setText(context.getString(R.string.birthday) + ": " + d);

			TextView tvSex = (TextView) v.findViewById(R.id.textSex);
			// Sex -1 reads as not set, 1 as boy and any other value as girl.
			String sex = context.getString(R.string.sex)
					+ ": "
					+ (e.getSex() == -1 ? context.getString(R.string.not_set) : e
							.getSex() == 1 ? context.getString(R.string.boy) : context
							.getString(R.string.girl));
			tvSex.setText(sex);

			ImageView ivMain = (ImageView) v.findViewById(R.id.ivMain);
			// Only the main child shows the marker. The same flag is passed to confirmDelete.
			ivMain.setVisibility(e.getMain()==1 ? View.VISIBLE : View.GONE);

			LinearLayout ll = (LinearLayout) v
					.findViewById(R.id.linearLayout1);
			// Only sex 1 gets the boy border; every other value, -1 included, gets the girl
			// border.
			if (e.getSex() == 1)
				ll.setBackgroundResource(R.drawable.dashed_border_boy);
			else
				ll.setBackgroundResource(R.drawable.dashed_border_girl);

			ImageView ivMenu = (ImageView) v.findViewById(R.id.ivMenu);
			ivMenu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.ivMenu:
						PopupMenu popup = new PopupMenu(context, v);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.context_note, popup.getMenu());
						popup.show();
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// The Note is looked up by the captured position when the menu
								// item is clicked, not when the row was bound.
								Note d = (Note) getItem(position);
								switch (item.getItemId()) {
								case R.id.delete_item:
									((ChildrenActivity) context)
											.confirmDelete(
													Integer.toString(d.getId()),
													d.getMain());
									break;
								case R.id.edit_item:
									((ChildrenActivity) context)
											.showChildDialog(d);
									break;
								}
								// Returning true marks every menu click as handled, including ids
								// that match no case.
								return true;
							};
						});
						break;
					}
				}
			});

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		return v;
	}

}
