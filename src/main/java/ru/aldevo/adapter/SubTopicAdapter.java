/*
 * Binds each subtopic (a Person) to an item_chat_subtopics row: name, description, counters,
 * unread badge, notify bell, author icon and role-gated delete, edit and move buttons.
 * SubTopicViewHolder caches the views of each row, and getView rebinds them and replaces every
 * listener, so the buttons act on the Person now at that position. The bell flips the Person's
 * notify flag in memory and sends a TopicNotifyRequest on a new thread. The other buttons call
 * into the hosting ChatSubTopicsActivity, which the adapter casts to.
 */
package ru.aldevo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import ru.aldevo.aldevoII.R;
import ru.aldevo.chat.ChatSubTopicsActivity;
import ru.aldevo.chat.ChatUserActivity;
import ru.aldevo.model.Person;
import ru.aldevo.sync.TopicNotifyRequest;
import ru.aldevo.util.AppUtils;

/**
 * One row per subtopic. getNotify is the notify flag (1 means on), and getUnreadCount the badge
 * count.
 */
public class SubTopicAdapter extends ArrayAdapter<Person> {
	/**
	 * Must be a ChatSubTopicsActivity for the delete, edit and move buttons; also the context for
	 * inflating, loading icons and sending requests.
	 */
	private Activity activity;

	public SubTopicAdapter(Activity activity, int resource, List<Person> persons) {
		super(activity, resource, persons);
		this.activity = activity;
	}

	/**
	 * Views looked up once per inflated row and kept as the row's tag for reuse.
	 */
	private static class SubTopicViewHolder {
		private TextView name, description, viewsAll, subscribers, count, countAll;
	  	private ImageView proIcon, icon;
		private ImageButton notifyButton, editButton, deleteButton, moveButton;

		SubTopicViewHolder(View v) {
			name = (TextView) v.findViewById(R.id.tvName);
			description = (TextView) v.findViewById(R.id.tvDescription);
			count = (TextView) v.findViewById(R.id.tvCount);
			notifyButton = (ImageButton) v.findViewById(R.id.ibNotify);
			viewsAll = (TextView) v.findViewById(R.id.tvViewsAll);
			subscribers = (TextView) v.findViewById(R.id.tvSubscribers);
			countAll = (TextView) v.findViewById(R.id.tvCountAll);
			icon = (ImageView) v.findViewById(R.id.ivIcon);
			editButton = (ImageButton) v.findViewById(R.id.ibEdit);
			deleteButton = (ImageButton) v.findViewById(R.id.ibDelete);
			moveButton = (ImageButton) v.findViewById(R.id.ibMove);
			proIcon = (ImageView) v.findViewById(R.id.ivPro);
		}
	}

	/**
	 * A null URL puts back the layout's icon and clears the tap action. All ids are passed to
	 * ChatUserActivity as strings.
	 */
	private void bindIcon(final ImageView imageView, final String imageUrl, final String title, final String userId, final String topicId) {
		if (imageUrl == null) {
			Picasso.with(activity).cancelRequest(imageView);
			imageView.setImageResource(R.drawable.bl_icon_chat_kid);
			imageView.setOnClickListener(null);
			return;
		}
		Picasso.with(activity).load(imageUrl).fit().centerCrop().into(imageView, new Callback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
			}
		});
		// The tap opens ChatUserActivity with the same URL the row shows, plus the title and the
		// ids it was given.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, ChatUserActivity.class);
				intent.putExtra("image_url", imageUrl);
				intent.putExtra("title", title);
				intent.putExtra("id_user", userId);
				intent.putExtra("id_topic", topicId);
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SubTopicViewHolder viewHolder2 = null;
		View view = null;
		if(convertView == null) {
			view = layoutInflater.inflate(R.layout.item_chat_subtopics, parent, false);
			viewHolder2 = new SubTopicViewHolder(view);
			view.setTag(viewHolder2);
		}
		else {
			viewHolder2 = (SubTopicViewHolder) convertView.getTag();
			view = convertView;
		}

		final Person person = getItem(position);
		viewHolder2.name.setText(person.getName());
		viewHolder2.description.setText(person.getDescription());
		viewHolder2.notifyButton.setBackgroundResource((person.getNotify() == 1) ? R.drawable.bl_icon_chat_bell_on : R.drawable.bl_icon_chat_bell_off);
		viewHolder2.viewsAll.setText(Integer.toString(person.getViewsAll()));
		viewHolder2.subscribers.setText(Integer.toString(person.getSubscribers()));
		viewHolder2.countAll.setText(Integer.toString(person.getCountAll()));
		// Zero or less uses INVISIBLE, so the badge keeps its space in the layout.
		if (person.getUnreadCount() > 0) {
			viewHolder2.count.setText(Integer.toString(person.getUnreadCount()));
			viewHolder2.count.setVisibility(View.VISIBLE);
		}
		else
			viewHolder2.count.setVisibility(View.INVISIBLE);
		// The icon is the author's avatar, titled with the nick; the int user id is turned into a
		// string, and the topic id is passed as its string form.
		bindIcon(viewHolder2.icon, person.getAvatar(), person.getNick(), Integer.toString(person.getUserId()), person.getId());
		viewHolder2.notifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle notifications locally, then send the new state in the background
				final int titleId = Integer.parseInt(person.getId());
				// getId must parse as an int. E.g. notify 1 becomes 0 with the bell_off image, and
				// any other value becomes 1 with bell_on; the new value is copied into a final for
				// the thread, and the request's result is not read.
				int value = (person.getNotify() == 1) ? 0 : 1;
				person.setNotify(value);
				v.setBackgroundResource((person.getNotify() == 1) ? R.drawable.bl_icon_chat_bell_on : R.drawable.bl_icon_chat_bell_off);
				final int reserved = value;
				new Thread(new Runnable() {
					public void run() {
						new TopicNotifyRequest(titleId, reserved).send(activity);
					}
				}).start();
			}
		});
		// Delete, edit and move all use the same rule: getMine 1, admin or moderator.
		viewHolder2.deleteButton.setVisibility((person.getMine() == 1 || AppUtils.isAdmin || AppUtils.isModerator) ? View.VISIBLE : View.GONE);
		// position is captured at bind time and passed to the activity with the topic id.
		viewHolder2.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatSubTopicsActivity)activity).showDeleteDialog(person.getId(), position);
			}
		});
		viewHolder2.editButton.setVisibility((person.getMine() == 1 || AppUtils.isAdmin || AppUtils.isModerator) ? View.VISIBLE : View.GONE);
		viewHolder2.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatSubTopicsActivity)activity).openEditTopic(person);
			}
		});
		viewHolder2.moveButton.setVisibility((person.getMine() == 1 || AppUtils.isAdmin || AppUtils.isModerator) ? View.VISIBLE : View.GONE);
		// Move hands the topic id and bound position to openChatTopics.
		viewHolder2.moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatSubTopicsActivity)activity).openChatTopics(person.getId(), position);
			}
		});
		// getPro 1 shows the pro icon.
		viewHolder2.proIcon.setVisibility((person.getPro() == 1)?View.VISIBLE:View.GONE);

		return view;
	}

}
