/*
 * Binds DoctorItem records to list rows showing a name, an age, a planned date and an actual date,
 * reusing a recycled row when one is given. Both dates arrive as year-month-day and are shown as
 * day, full month name and year in the device locale. A menu icon per row opens a popup whose
 * delete and edit choices call into DiaryDoctorActivity, so the context passed in must be that
 * activity or the cast throws ClassCastException.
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
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.diary.DiaryDoctorActivity;
import ru.aldevo.model.DoctorItem;

public class DoctorAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<DoctorItem> doctors;

	public DoctorAdapter(Context context, ArrayList<DoctorItem> doctors) {
		this.context = context;
		this.doctors = doctors;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return doctors.size();
	}

	@Override
	public Object getItem(int position) {
		return doctors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions; the DoctorItem's own id is read only when deleting.
		return position;
	}

	@Override
	public View getView(final int position, View child, ViewGroup parent) {
		final View v;
		if(child==null)
        {
            child = inflater.inflate(R.layout.item_doctor, parent,false);
        }
        v=child;
		DoctorItem e = (DoctorItem) getItem(position);
		SimpleDateFormat sdfn = new SimpleDateFormat("d MMMM yyyy",
				Locale.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());

		// Each date stays empty when its field is null, so a visit with no dateFact shows the
		// label followed by nothing.
		String dp = "";
		String df = "";
		// Both dates share one try. A bad datePlan skips parsing dateFact, leaving it blank too,
		// while the rest of the row still binds.
		try {
			if (e.datePlan != null) {
				Date d = sdf.parse(e.datePlan);
				dp = sdfn.format(d);
			}
			if (e.dateFact != null) {
				Date d = sdf.parse(e.dateFact);
				df = sdfn.format(d);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		TextView tvName = (TextView) v.findViewById(R.id.textName);
		tvName.setText(e.name);

		TextView tvSrok = (TextView) v.findViewById(R.id.textSrok);
		// Age is appended as it is, after the localized Age label.
		tvSrok.setText(context.getString(R.string.Age) + ": " + e.age);

		TextView tvDataPlan = (TextView) v.findViewById(R.id.textDataPlan);
		tvDataPlan.setText(context.getString(R.string.Date_plan) + ": " + dp);

		TextView tvDataFact = (TextView) v.findViewById(R.id.textDataFact);
		tvDataFact.setText(context.getString(R.string.Date_fact) + ": " + df);

		ImageView ivMenu = (ImageView) v.findViewById(R.id.ivMenu);
		ivMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ivMenu:
					PopupMenu popup = new PopupMenu(context, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.context_doctor, popup.getMenu());
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// The item is read again at click time by the position captured when
							// the row was bound.
							DoctorItem d = (DoctorItem) getItem(position);
							switch (item.getItemId()) {
							// Delete passes only the id as a string; edit passes the whole
							// DoctorItem.
							case R.id.delete_item:
								((DiaryDoctorActivity) context)
										.confirmDelete(Integer.toString(d.id));
								break;
							case R.id.edit_item:
								((DiaryDoctorActivity) context)
										.showEditDialog(d);
								break;
							}
							// Returning true consumes every menu click, whether a case matched or
							// not.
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
