/*
 * Binds each top-level topic (a Summary) to an item_chat_topics row: name, description, view and
 * subscriber counts, unread badge, an icon picked by topic id, and a notify bell. getView reuses
 * rows through TopicViewHolder and replaces the bell listener on each bind, so it acts on the
 * Summary now at that position. A bell tap flips the Summary's notify flag in memory, redraws the
 * bell and sends a TopicNotifyRequest on a new thread.
 */
package ru.aldevo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Summary;
import ru.aldevo.sync.TopicNotifyRequest;

/**
 * One row per top-level topic. getId holds the numeric topic id and getNotify the notify flag
 * (1 means on).
 */
public class TopicAdapter extends ArrayAdapter<Summary> {
	/**
	 * Used for the inflater and as the context for the notify request.
	 */
	private Activity activity;
	public TopicAdapter(Activity activity, int resource, List<Summary> summaries) {
		super(activity, resource, summaries);
		this.activity = activity;
	}

	/**
	 * Views looked up once per inflated row and kept as the row's tag for reuse.
	 */
	private static class TopicViewHolder {
		private TextView name, description, viewsAll, subscribers, count;
		private ImageView icon;
		private ImageButton notifyButton;

		public TopicViewHolder(View v) {
			name = (TextView) v.findViewById(R.id.tvName);
			description = (TextView) v.findViewById(R.id.tvDescription);
			count = (TextView) v.findViewById(R.id.tvCount);
			notifyButton = (ImageButton) v.findViewById(R.id.ibNotify);
			viewsAll = (TextView) v.findViewById(R.id.tvViewsAll);
			subscribers = (TextView) v.findViewById(R.id.tvSubscribers);
			icon = (ImageView) v.findViewById(R.id.ivIcon);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TopicViewHolder viewHolder = null;
		View view = null;

		if (convertView == null) {
			view = vi.inflate(R.layout.item_chat_topics, parent, false);
			viewHolder = new TopicViewHolder(view);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (TopicViewHolder) convertView.getTag();
			view = convertView;
		}

		final Summary summary = getItem(position);
		viewHolder.name.setText(summary.getName());
		viewHolder.description.setText(summary.getDescription());
		viewHolder.notifyButton.setBackgroundResource((summary.getNotify() == 1) ? R.drawable.bl_icon_chat_bell_on : R.drawable.bl_icon_chat_bell_off);
		viewHolder.viewsAll.setText(Integer.toString(summary.getViewsAll()));
		viewHolder.subscribers.setText(Integer.toString(summary.getSubscribers()));
		// Zero or less hides the badge with GONE, so it takes no space.
		if (summary.getUnreadCount() > 0) {
			viewHolder.count.setText(Integer.toString(summary.getUnreadCount()));
			viewHolder.count.setVisibility(View.VISIBLE);
		}
		else
			viewHolder.count.setVisibility(View.GONE);
		// Known topic ids get their own icon, others the layout's kid icon
		switch(Integer.parseInt(summary.getId()))
		{
		// getId must parse as an int or the bind throws. E.g. 7 or 230 draw the health icon and 10
		// or 233 the comet, while 12 and 232 draw the same kid icon as the default.
		case 230:
		case 7:
			viewHolder.icon.setImageResource(R.drawable.bl_icon_chat_health);
			break;
		case 231:
		case 9:
			viewHolder.icon.setImageResource(R.drawable.bl_icon_chat_food);
			break;
		case 233:
			viewHolder.icon.setImageResource(R.drawable.bl_icon_chat_comet);
			break;
		case 12:
		case 232:
			viewHolder.icon.setImageResource(R.drawable.bl_icon_chat_kid);
			break;
		case 10:
			viewHolder.icon.setImageResource(R.drawable.bl_icon_chat_comet);
			break;
		case 229:
		case 8:
			viewHolder.icon.setImageResource(R.drawable.bl_icon_chat_hurlybyrly);
			break;
		default:
			viewHolder.icon.setImageResource(R.drawable.bl_icon_chat_kid);
			break;
		}
		viewHolder.notifyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggle notifications locally, then send the new state in the background
				final int titleId = Integer.parseInt(summary.getId());
				// E.g. notify 1 becomes 0 with bell_off, and any other value becomes 1 with
				// bell_on. The new value is copied into a final for the thread, and the request's
				// result is not read, so the bell keeps the local state.
				int value = (summary.getNotify() == 1) ? 0 : 1;
				summary.setNotify(value);
				v.setBackgroundResource((summary.getNotify() == 1) ? R.drawable.bl_icon_chat_bell_on : R.drawable.bl_icon_chat_bell_off);
				final int reserved = value;
				new Thread(new Runnable() {
					public void run() {
						new TopicNotifyRequest(titleId, reserved).send(activity);
					}
				}).start();
			}
		});
		return view;
	}

}
