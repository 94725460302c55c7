/*
 * Binds FeedbackUser records to list rows showing the account, a message, the last edit time, a
 * count badge, and icons for paid and deleted users, reusing a recycled row when one is given. A
 * menu icon per row offers one choice that asks FeedbackUsersActivity to delete or restore the
 * user, depending on the row's current deleted flag, so the context must be that activity.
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
import ru.aldevo.feedback.FeedbackUsersActivity;
import ru.aldevo.model.FeedbackUser;

public class FeedbackUsersAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	ArrayList<FeedbackUser> users;

	public FeedbackUsersAdapter(Context context, ArrayList<FeedbackUser> users) {
		this.context = context;
		this.users = users;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions; the user's own id and idUser are read only when the menu is used.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FeedbackUser e = (FeedbackUser) getItem(position);
		final View v;
		if(convertView==null)
		{
			convertView = inflater.inflate(R.layout.item_feedback_users, parent,false);
		}
		v=convertView;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
		SimpleDateFormat sdfn = new SimpleDateFormat("d MMM yyyy HH:mm",Locale.getDefault());

			String d;
			// lastEdit arrives as "yyyy-MM-dd HH:mm" and shows as "d MMM yyyy HH:mm" with an
			// abbreviated month. When it is missing or unreadable, tvLastEdit is left untouched.
			if(e.lastEdit!=null && !e.lastEdit.equals("")) {
				try {
					Date date = sdf.parse(e.lastEdit);
					d = sdfn.format(date);

					TextView tvLastEdit = (TextView) v.findViewById(R.id.tvLastEdit);
					tvLastEdit.setText(d);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			TextView tvAccount = (TextView) v.findViewById(R.id.tvAccount);
			tvAccount.setText(e.account);

			TextView tvMessage = (TextView) v.findViewById(R.id.tvMessage);
			tvMessage.setText(e.message);

			TextView tvCount = (TextView) v.findViewById(R.id.tvCount);
			// Made visible first because a recycled row may have hidden it; a count of 0 or less
			// hides it again, while 5 shows "5".
			tvCount.setVisibility(View.VISIBLE);
			if(e.count>0)
				tvCount.setText(Integer.toString(e.count));
			else
				tvCount.setVisibility(View.GONE);

			ImageView iv = (ImageView)v.findViewById(R.id.ivPro);
			// Both flags are compared with 1 only, so any other value hides the icon.
			iv.setVisibility(e.isPayed==1?View.VISIBLE:View.GONE);

			iv = (ImageView)v.findViewById(R.id.ivDel);
			iv.setVisibility(e.deleted==1?View.VISIBLE:View.GONE);

			iv= (ImageView) v.findViewById(R.id.ivMenu);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.ivMenu:
						PopupMenu popup = new PopupMenu(context, v);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.context_feedback_users, popup.getMenu());
						popup.show();
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// The item is read again at click time, and the last argument is
								// the opposite of its deleted flag: deleted 1 sends 0, any other
								// value sends 1.
								FeedbackUser d = (FeedbackUser) getItem(position);
								switch (item.getItemId()) {
								case R.id.delete_item:
									((FeedbackUsersActivity) context).showDeleteRestoreDialog(d.id, d.idUser, d.deleted==1?0:1);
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
