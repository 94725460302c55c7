/*
 * Binds each chat message (a Profile) to a recycled item_chat row and wires the row's buttons to
 * the hosting ChatActivity, to ChatUserActivity, to FeedbackActivity, or to a ChatLikeRequest sent
 * on a new thread. getView inflates or reuses a row through MessageViewHolder. It fills the name,
 * avatar, attached image, children slots, counters and role-gated buttons, then ends by calling
 * applyHighlight on the menu button. Listeners close over the Profile being bound, so a like
 * changes that object and the same row is redrawn in place. searchQuery, set by setSearchQuery,
 * affects only later getView calls, and collapsed is one flag shared by every row.
 */
package ru.aldevo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.aldevo.aldevoII.R;
import ru.aldevo.chat.ChatActivity;
import ru.aldevo.chat.ChatUserActivity;
import ru.aldevo.feedback.FeedbackActivity;
import ru.aldevo.model.Config;
import ru.aldevo.model.Measure;
import ru.aldevo.model.Profile;
import ru.aldevo.sync.ChatLikeRequest;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.DateUtils;
import ru.aldevo.util.ViewAnimations;

/**
 * One row per chat message.
 */
public class ChatMessageAdapter extends ArrayAdapter<Profile> {
	/**
	 * Hosting activity; the reply, delete, edit and ban handlers cast it to ChatActivity, so those
	 * buttons only work when the adapter lives inside one.
	 */
	private Activity activity;
	/**
	 * Topic id put into every intent this adapter starts and into the slideshow data.
	 */
	private Integer topicId;
	/**
	 * Empty means no highlighting; any other value is split on spaces and highlighted in text-only
	 * messages. It must not be null, since getView calls equals on it.
	 */
	private String searchQuery = "";
	/**
	 * One flag for the whole adapter, not per row: an admin tap on any row flips it and animates
	 * only that row's menu button.
	 */
	private Boolean collapsed = false;

	public ChatMessageAdapter(Activity activity, int resource, int textViewResourceId, List<Profile> profiles, Integer topicId) {
		super(activity, resource, textViewResourceId, profiles);
		this.activity = activity;
		this.topicId = topicId;
	}

	/**
	 * Views looked up once when a row is inflated, stored as the row's tag and fetched again when
	 * the list reuses the row.
	 */
	private static class MessageViewHolder {
		private RelativeLayout root;
		private ImageView avatar, sourceImage, menuButton, presentIcon, proIcon, onlineIcon;
		private ImageButton heartButton, answersButton, replyButton, editButton, deleteButton, copyButton, banButton;
		private TextView name, locality, dateEdit, message, likesCount, answersCount;
		private RelativeLayout childrenLayout;

		public MessageViewHolder(View view) {
			this.root = (RelativeLayout) view.findViewById(R.id.rlRoot);
			this.name = (TextView) view.findViewById(R.id.tvName);
			this.locality = (TextView) view.findViewById(R.id.tvLocality);
			this.message = (TextView) view.findViewById(R.id.tvMessage);
			this.dateEdit = (TextView) view.findViewById(R.id.tvDateEdit);
			this.avatar = (ImageView) view.findViewById(R.id.ivAvatar);
			this.sourceImage = (ImageView) view.findViewById(R.id.ivSrc);
			this.heartButton = (ImageButton) view.findViewById(R.id.ibHeart);
			this.likesCount = (TextView) view.findViewById(R.id.tvLikes);
			this.answersButton = (ImageButton) view.findViewById(R.id.ibAnswers);
			this.answersCount = (TextView) view.findViewById(R.id.tvAnswers);
			this.replyButton = (ImageButton) view.findViewById(R.id.ibReply);
			this.childrenLayout = (RelativeLayout) view.findViewById(R.id.rlChildren);
			this.proIcon = (ImageView) view.findViewById(R.id.ivPro);
			this.deleteButton = (ImageButton) view.findViewById(R.id.ibDelete);
			this.copyButton = (ImageButton) view.findViewById(R.id.ibCopy);
			this.editButton = (ImageButton) view.findViewById(R.id.ibEdit);
			this.onlineIcon = (ImageView) view.findViewById(R.id.ivOnline);
			this.presentIcon = (ImageView) view.findViewById(R.id.ivPresent);
			this.banButton = (ImageButton) view.findViewById(R.id.ibBan);
			this.menuButton = (ImageView) view.findViewById(R.id.ivMenu);
		}
	}

	// type 2 is the author's avatar, type 1 the image attached to the message
	private void bindAvatar(final ImageView imageView, final int type, final Profile profile) {
		final String imageUrl = (type == 2) ? profile.getAvatar() : profile.getImage();
		// A null URL puts back the layout's picture and clears the tap action a recycled row may
		// still hold.
		if (imageUrl == null) {
			Picasso.with(activity).cancelRequest(imageView);
			imageView.setImageResource(R.drawable.bl_icon_baby);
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
		// The tap action follows type: 2 opens ChatUserActivity with the avatar URL, author name,
		// user id and topic id; 1 opens a one-image slideshow built from this message.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == 2) {
					Intent intent = new Intent();
					intent.putExtra("image_url", imageUrl);
					intent.putExtra("title", profile.getUserName());
					intent.setClass(activity, ChatUserActivity.class);
					intent.putExtra("id_user", profile.getUserId());
					intent.putExtra("id_topic", topicId);
					activity.startActivity(intent);
				}
				if (type == 1)
				{
					// Packs this single message into a Config so the slideshow, opened at index 0,
					// carries its id, text, image, date, like and answer data and the topic id.
					Config config = new Config();
					config.setId(profile.getId());
					config.setMessage(AppUtils.firstNonNull(profile.getMessage(), ""));
					config.setImage(imageUrl);
					config.setDate(DateUtils.reformatDate(profile.getDateEdit(), "dd MMM HH:mm"));
					config.setLiked(profile.isLiked());
					config.setLikes(profile.getLikes());
					config.setAnswerCount(profile.getAnswerCount());
					config.setTopicId(topicId);
					ArrayList<Config> images = new ArrayList<Config>();
					images.add(config);
					AppUtils.openSlideshow(activity, v, profile.getUserName(), 0, false, images, 3);
				}
			}
		});
	}

	/**
	 * Fades the menu button out; getView passes false on every bind and the admin root tap passes
	 * true.
	 */
	private void applyHighlight(MessageViewHolder holder, Boolean isSelected) {
		ViewAnimations.fadeOut(holder.menuButton, isSelected);
	}

	/**
	 * Fades the menu button back in; only the admin root tap calls it.
	 */
	private void removeHighlight(MessageViewHolder holder, Boolean isSelected) {
		ViewAnimations.fadeIn(holder.menuButton, isSelected);
	}

	/**
	 * Liked picks heart_02, otherwise heart_01; e.g. liked with 4 likes shows heart_02 and "4".
	 * Both arguments are unboxed, so neither may be null.
	 */
	private void updateLikes(MessageViewHolder holder, Boolean isLiked, Integer likesCount) {
		holder.heartButton.setImageResource((isLiked == true) ? R.drawable.bl_icon_chat_heart_02 : R.drawable.bl_icon_chat_heart_01);
		holder.likesCount.setText(Integer.toString(likesCount));
	}

	/**
	 * Zero hides both the button and the count with GONE, so they take no space; any other count
	 * shows both with its number.
	 */
	private void updateAnswers(MessageViewHolder holder, Integer answersCount) {
		if (answersCount == 0) {
			holder.answersButton.setVisibility(View.GONE);
			holder.answersCount.setVisibility(View.GONE);
		}
		else {
			holder.answersButton.setVisibility(View.VISIBLE);
			holder.answersCount.setVisibility(View.VISIBLE);
			holder.answersCount.setText(Integer.toString(answersCount));
		}
	}

	/**
	 * Opens the message as its own thread: id_parent is the message id, which must parse as an
	 * int, and last_id and count_unread start at 0.
	 */
	private void openChat(Profile profile) {
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra("id_topic", topicId);
		intent.putExtra("id_parent", Integer.parseInt(profile.getId()));
		intent.putExtra("name_topic", profile.getMessage());
		intent.putExtra("name_user", profile.getUserName());
		intent.putExtra("last_id", 0);
		intent.putExtra("count_unread", 0);
		activity.startActivity(intent);
	}

	/**
	 * Opens feedback about the message's author, passing the admin flag, account and paid flag.
	 */
	private void openFeedback(Profile profile) {
		Intent intent = new Intent(activity, FeedbackActivity.class);
		intent.putExtra("is_admin", AppUtils.isAdmin);
		// getUserId must parse as an int here, while bindAvatar passes it on as a string.
		intent.putExtra("id_user", Integer.parseInt(profile.getUserId()));
		intent.putExtra("account", profile.getAccount());
		intent.putExtra("is_payed", profile.getPayed());
		activity.startActivity(intent);
	}

	/**
	 * Only rows bound after this call use the new query; the list has to be redrawn for visible
	 * rows to change.
	 */
	public void setSearchQuery(String query) {
		searchQuery = query;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Profile profile = getItem(position);

		MessageViewHolder viewHolder = null;
		final View view;

		// A row is inflated only when the list has none to reuse; the font is applied once here
		// because it stays on the reused view.
		if (convertView == null) {
			view = vi.inflate(R.layout.item_chat, parent, false);
			viewHolder = new MessageViewHolder(view);
			AppUtils.applyFont(activity, viewHolder.message, "trebuc.ttf");
			view.setTag(viewHolder);
		} else {
			viewHolder = (MessageViewHolder) convertView.getTag();
			view = convertView;
		}

		// Final copy of the holder for the listeners below, which redraw this same row.
		final MessageViewHolder current = viewHolder;

		// Age is appended only above 10; e.g. age 25 shows "name, 25", while age 8 shows the name
		// alone.
		viewHolder.name.setText((profile.getAge() > 10) ? profile.getUserName() + ", " + profile.getAge() : profile.getUserName());
		viewHolder.locality.setText(profile.getLocality());
		viewHolder.dateEdit.setText(DateUtils.reformatDate(profile.getDateEdit(), "dd.MM HH:mm"));
		bindAvatar(viewHolder.avatar, 2, profile);

		ImageView kidIcon;
		TextView kidName;

		// A reused row may still show another message's children, so all four tagged slots are
		// hidden and cleared first.
		for (int i = 1; i <= 4; i++ ) {
			kidIcon = (ImageView) viewHolder.childrenLayout.findViewWithTag("ivKid" + Integer.toString(i));
			if (kidIcon != null)
				kidIcon.setVisibility(View.GONE);
			kidName = (TextView) viewHolder.childrenLayout.findViewWithTag("tvKid" + Integer.toString(i));
			if (kidName != null) {
				kidName.setVisibility(View.GONE);
				kidName.setText("");
			}
		}

		ArrayList<Measure> children = profile.getChildren();
		Measure child;

		// Child i fills slot i+1; sex 1 draws the boy icon and any other value the girl icon. A
		// fifth or later child has no tagged view, so findViewWithTag gives null and the child is
		// skipped.
		for (int i = 0; i < children.size(); i++) {
			child = children.get(i);
			kidIcon = (ImageView) viewHolder.childrenLayout.findViewWithTag("ivKid" + Integer.toString(i + 1));
			if (kidIcon != null) {
				kidIcon.setVisibility(View.VISIBLE);
				kidIcon.setImageResource((child.getSex() == 1) ? R.drawable.bl_icon_chat_babyboy : R.drawable.bl_icon_chat_babygirl);
			}
			kidName = (TextView) viewHolder.childrenLayout.findViewWithTag("tvKid" + Integer.toString(i + 1));
			if (kidName != null) {
				kidName.setVisibility(View.VISIBLE);
				kidName.setText(child.getAge());
			}
		}

		// Reset here because an earlier image message with empty text may have hidden it on this
		// reused view.
		viewHolder.message.setVisibility(View.VISIBLE);
		// equals is called on getImage, so it must be non-null. An empty value marks a text-only
		// message.
		if (profile.getImage().equals("")) {
			viewHolder.sourceImage.setVisibility(View.GONE);
			if (searchQuery.equals("")) {
				viewHolder.message.setText(profile.getMessage());
			}
			else {
				// Highlight every word of the search query in the message text
				String[] keywords = searchQuery.split(" ");
				Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(profile.getMessage());
				for (String keyword : keywords) {
					// Quoting makes characters such as '.' match literally, and matching runs over
					// the original message so offsets line up with the spannable copy. E.g. the
					// query "red car" on "Red Car" gets yellow spans 0–3 and 4–7.
					Pattern pattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(profile.getMessage());
					while (matcher.find()) {
						wordToSpan.setSpan(new BackgroundColorSpan(0xFFFFFF00), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				viewHolder.message.setText(wordToSpan);
			}
		}
		else
		{
			// Image messages show the image; empty text hides the message view, and a tap on the
			// image opens the slideshow.
			viewHolder.sourceImage.setVisibility(View.VISIBLE);
			if (profile.getMessage().equals(""))
				viewHolder.message.setVisibility(View.GONE);
			else
				viewHolder.message.setText(profile.getMessage());
			bindAvatar(viewHolder.sourceImage, 1, profile);
		}

		updateLikes(viewHolder, profile.isLiked(), profile.getLikes());
		viewHolder.heartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle the like locally, then send it in the background
				profile.setLiked(!profile.isLiked());
				// The count follows the new state: liked false with 3 likes becomes liked true
				// with 4, and a second tap returns to false with 3.
				profile.setLikes(profile.getLikes() + ((profile.isLiked() == false) ? -1 : 1));
				ViewAnimations.pulse(v, profile.isLiked());
				updateLikes(current, profile.isLiked(), profile.getLikes());
				// The request runs off the UI thread and its result is not read, so the row keeps
				// the local state whatever the request does.
				new Thread(new Runnable() {
					public void run() {
						new ChatLikeRequest(profile.getId(), profile.isLiked()).send(activity);
					}
				}).start();
			}
		});

		updateAnswers(viewHolder, profile.getAnswerCount());
		viewHolder.answersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChat(profile);
			}
		});
		// The count opens the same thread as the answers button, so either target works.
		viewHolder.answersCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChat(profile);
			}
		});
		// Each bind replaces every listener, so on a reused row they act on the message now bound.
		viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatActivity)activity).replyTo(profile);
			}
		});

		// Each flag is compared with 1; any other value hides its icon.
		viewHolder.proIcon.setVisibility((profile.getPayed() == 1) ? View.VISIBLE : View.GONE);
		viewHolder.onlineIcon.setVisibility((profile.getOnline() == 1) ? View.VISIBLE : View.GONE);
		viewHolder.presentIcon.setVisibility((profile.getBirthday() == 1) ? View.VISIBLE : View.GONE);

		// Delete shows for getMine 1, admins or moderators. Edit, below, leaves out moderators.
		viewHolder.deleteButton.setVisibility((profile.getMine() == 1 || AppUtils.isAdmin || AppUtils.isModerator) ? View.VISIBLE : View.GONE);
		// position is the one captured at bind time and goes to the activity with the message id.
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatActivity)activity).confirmDelete(profile.getId(), position);
			}
		});

		viewHolder.editButton.setVisibility((profile.getMine() == 1 || AppUtils.isAdmin) ? View.VISIBLE : View.GONE);
		viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatActivity)activity).confirmEdit(profile.getId(), profile.getMessage(), position);
			}
		});

		// Copy shows only for non-null, non-empty text, so image messages without text hide it.
		viewHolder.copyButton.setVisibility((profile.getMessage() != null) && (!profile.getMessage().equals("")) ? View.VISIBLE : View.GONE);
		viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.copyToClipboard(activity, profile.getMessage());
			}
		});

		viewHolder.banButton.setVisibility((AppUtils.isAdmin) ? View.VISIBLE : View.GONE);
		// getBanned 0 shows the ban_on icon and asks to ban (true); any other value shows ban_off
		// and asks to lift it (false).
		viewHolder.banButton.setImageResource((profile.getBanned() == 0) ? R.drawable.bl_icon_chat_ban_on : R.drawable.bl_icon_chat_ban_off);
		viewHolder.banButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatActivity)activity).confirmBan(profile.getUserId(), (profile.getBanned() == 0) ? true : false);
			}
		});

		viewHolder.menuButton.setVisibility((AppUtils.isAdmin) ? View.VISIBLE : View.GONE);
		viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The popup from context_chat is anchored at the button. Its listener is set right
				// after show on the UI thread, before any item can be tapped, and every item,
				// handled or not, returns true.
				if (v.getId() == R.id.ivMenu) {
					PopupMenu popup = new PopupMenu(activity, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.context_chat, popup.getMenu());
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							int id = item.getItemId();
							switch(id) {
								case R.id.copy_account:
									AppUtils.copyToClipboard(activity, profile.getAccount());
									break;
								case R.id.copy_id:
									AppUtils.copyToClipboard(activity, profile.getUserId());
									break;
								case R.id.write_feedback:
									openFeedback(profile);
									break;
							}
							return true;
						}
					});
				}
			}
		});

		// Only admins get a row tap. It flips the shared collapsed flag: true fades the menu
		// button in, false fades it out.
		if (AppUtils.isAdmin) {
			viewHolder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapsed = (collapsed == true) ? false : true;
					if (collapsed == true)
						removeHighlight(current, true);
					else
						applyHighlight(current, true);
				}
			});
		}

		// Every bind runs the fade-out on the menu button with false, so a reused row does not
		// keep the state left by an earlier tap.
		applyHighlight(viewHolder, false);
		return view;
	}

}
