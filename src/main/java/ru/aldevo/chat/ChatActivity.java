/*
 * Runs one chat topic screen: it pages messages from the server's get_chat.php into a ListView,
 * and it sends, edits, deletes and likes messages, bans users and uploads images. loadChat builds
 * each request from shared paging state (firstId, lastId, firstLoad, scrollDirection,
 * searchQuery), and parseMessages merges the JSON reply into the list and restores the scroll
 * position. Newer messages are fetched when the list is scrolled to its end or a sync broadcast
 * arrives, and older ones when it reaches the top. Sending runs on worker threads; the broadcast
 * receiver then clears the input and either patches an edited row or reloads newer messages.
 */
package ru.aldevo.chat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fonts.wrapper.FontContextWrapper;
import com.scalified.fab.ActionButton;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldevo.adapter.ChatMessageAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Config;
import ru.aldevo.model.Measure;
import ru.aldevo.model.Profile;
import ru.aldevo.sync.ChatDeleteRequest;
import ru.aldevo.sync.ChatJsonTask;
import ru.aldevo.sync.ChatMessageRequest;
import ru.aldevo.sync.ChatMessageSender;
import ru.aldevo.sync.FileUploadTask;
import ru.aldevo.sync.UserBanRequest;
import ru.aldevo.images.ImageChooserActivity;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.ViewAnimations;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {
	public final int kind = 1;
	
	/**
	 * Static so the broadcast receiver can answer "check_active" from it; onResume/onPause and
	 * onCreate keep it in step with the screen.
	 */
	public static Boolean isVisible = false;
	/**
	 * Either "scroll_up" (older page) or "scroll_down" (newer page). loadChat sends it, and
	 * parseMessages reads its current value when a reply arrives to pick where rows go and how to
	 * scroll.
	 */
	public static String scrollDirection = "scroll_down";
	private static String uploadPath = "images/chat/upload_file.php";

	private final static String TAG = "ChatActivity";
	
	private Context context;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	
	private ListView listView;
	private ChatMessageAdapter adapter;
	private ArrayList<Profile> messages;
	/**
	 * firstLoad stays true until the initial fill in parseMessages' finally block ends; historyEnd
	 * blocks further top-of-list loads once an older page comes back empty.
	 */
	private boolean firstLoad = true, historyEnd = false;
	/**
	 * firstId and lastId are the lowest and highest message ids merged so far; startId follows
	 * lastId so resetList can restart from the newest id seen. emptyLoads counts responses handled
	 * while firstLoad is true.
	 */
	private int lastId = 0, firstId = 0, startId = 0, emptyLoads = 0;
	/**
	 * Starts from the "count_unread" extra and drops as new messages arrive off screen; showUnread
	 * displays it only while positive.
	 */
	private int unreadCount;
	
	private ActionButton scrollFab;
	private Button retryButton;
	private LinearLayout errorLayout;
	private RelativeLayout childrenLayout;
	private ProgressBar sendProgress;
	
	private EmojIconActions emojiKeyboard;
	private EmojiconEditText messageInput;
	private ImageButton sendButton, smileButton, imageButton;
	
	private BroadcastReceiver syncReceiver;
	
	/**
	 * Message id sent as the reply target with the next new message; the worker in sendMessage
	 * resets it to "" after sending.
	 */
	private String replyToId = "";
	/**
	 * Non-empty while an edit is pending. sendMessage then sends a ChatMessageRequest instead of a
	 * new message, and the receiver uses editingPosition to patch the visible row.
	 */
	private String editingId = "";
	private int editingPosition = -1;
	
	private String topicName, userName;
	private Integer topicId, parentId;
	private TextView viewsText, unreadText;
	private Handler handler;
	private Runnable hideUnreadRunnable;
	
	private Boolean filterLikes;
	private Boolean awaitingSend = false;
	
	/**
	 * Fixed when the activity is constructed, so the offset sent with every request ignores any
	 * zone change made while the screen is open.
	 */
	private final String timezoneOffset = getTimezoneOffset();

    private String searchQuery = "";


	/**
	 * Rebinds only the on-screen row showing the item at position, by comparing object identity,
	 * instead of rebuilding the whole list. If the row is scrolled off, nothing is drawn now and
	 * the adapter shows the new data when the row returns.
	 */
	private void refreshItem(int position) {
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		for (int i = first; i <= last; i++)
			if (adapter.getItem(position) == listView.getItemAtPosition(i)) {
				View view = this.listView.getChildAt(i - first);
				adapter.getView(i, view, this.listView);
				break;
			}
	}

	private void updateMessageText(int position, String message) {
		messages.get(position).setMessage(message);
		refreshItem(position);
	}

	private void setSending(boolean sending) {
		if (sending) {
			sendProgress.setVisibility(View.VISIBLE);
			sendButton.setImageResource(R.drawable.bl_icon_chat_sending);			
			sendButton.setEnabled(false);
		} else {
			sendProgress.setVisibility(View.GONE);
			sendButton.setImageResource(R.drawable.bl_icon_chat_send);				
			sendButton.setEnabled(true);
		}
	}

	/**
	 * The calendar is in GMT, but SimpleDateFormat formats in the default zone, so "Z" yields the
	 * device offset such as "+0530", and the substrings turn it into "+05:30".
	 */
	public static String getTimezoneOffset() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());  
        String timezoneName = new SimpleDateFormat("Z", Locale.getDefault()).format(cal.getTime());
        return timezoneName.substring(0, 3) + ":" + timezoneName.substring(3, 5);
    }

	/**
	 * Linear scan comparing getName(). A null list counts as not found.
	 */
	private boolean hasMessage(String messageID) {
		if (messages == null) return false;
		for (int i = 0; i < messages.size(); i++)
		    if (messages.get(i).getId().equals(messageID)) 
		        return true;
		return false;
	}

	/**
	 * Same linear id scan as hasMessage, but returns the position, or -1 when the list is null or
	 * holds no such id.
	 */
	private int indexOfMessage(String messageID) {
		if (messages == null) return -1;
		for (int i = 0; i < messages.size(); i++)
		    if (messages.get(i).getId().equals(messageID)) 
		        return i;
		return -1;
	}
	
	/**
	 * Shows the image button only while the input is empty, so a typed message hides the attach
	 * option.
	 */
	private void addInputWatcher() {
		TextWatcher inputWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String mainText = messageInput.getText().toString();
				imageButton.setVisibility(mainText.equals("") ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		
		messageInput.addTextChangedListener(inputWatcher);
	}

	/**
	 * The adapter holds this same list object, so later add, remove and clear calls on messages
	 * plus notifyDataSetChanged update the view.
	 */
	private void setupAdapter() {
		this.messages = new ArrayList<Profile>();
		adapter = new ChatMessageAdapter(this, R.layout.item_chat, R.id.tvName,
				messages, topicId);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The FAB logic uses 20 rows as the threshold. Example: scrolling down with 100 items and
	 * first visible 70 leaves 30 > 20, so a hidden FAB shows; at first visible 85 only 15 remain
	 * and it hides. Any upward scroll hides it.
	 */
	private AbsListView.OnScrollListener createScrollListener() {
		return new AbsListView.OnScrollListener() {
			private int previousFirstVisibleItem = 0;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				int visibleThreshold = 20;

				if (previousFirstVisibleItem < firstVisibleItem) {
					if (scrollFab.isHidden()) {
						if (totalItemCount - firstVisibleItem > visibleThreshold) {
							scrollFab.show();
						}
					} else {
						if (totalItemCount - firstVisibleItem < visibleThreshold) {
							scrollFab.hide();
						}
					}
				}
				if (previousFirstVisibleItem > firstVisibleItem) {
					if (scrollFab.isShown()) {
						scrollFab.hide();
					}
				}

				previousFirstVisibleItem = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads run only when scrolling stops. If the whole list fits on screen, both
				// branches fire: first an older page with "scroll_up", then a newer page with
				// "scroll_down". Each URL is built at call time, so each request carries its own
				// direction.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (listView.getFirstVisiblePosition() < 1) {
						scrollDirection = "scroll_up";
						if (!historyEnd)
							loadChat(AppUtils.getApiUrl(context)
									+ "get_chat.php");
					}
					if (listView.getLastVisiblePosition() + 1 >= listView.getCount()) {
						// Newer messages are not polled while a search is active.
						if (searchQuery.equals("")) {
							scrollDirection = "scroll_down";
							loadChat(AppUtils.getApiUrl(context) + "get_chat.php");
						}
					}
				}
			}
		};
	}

	/**
	 * Empties the list and restarts paging from startId with first-load behaviour, so the next
	 * loadChat acts like the initial fill.
	 */
	private void resetList() {
		messages.clear();
		adapter.notifyDataSetChanged();
		firstId = startId;
		lastId = startId;
		firstLoad = true;
		historyEnd = false;
		emptyLoads = 0;
	}

	/**
	 * Shows the badge with a 1 to 1.25 to 1 pulse. It removes the pending hide before reposting
	 * it, so repeated calls keep the badge up for 1.5 s after the last one.
	 */
	private void showUnread() {
		if (unreadCount <= 0)
			return;
		handler.removeCallbacks(hideUnreadRunnable);
		handler.postDelayed(hideUnreadRunnable, 1500);

		unreadText.setVisibility(View.VISIBLE);
		unreadText.setText(Integer.toString(unreadCount));

		AnimatorSet scaleCountAnimator = new AnimatorSet();
		Animator grow = ViewAnimations.createScaleAnimator(unreadText, 1f, 1.25f, 1f);
		scaleCountAnimator.play(grow);
		scaleCountAnimator.start();
	}

	private void hideUnread() {
		AnimatorSet scaleCountAnimator = new AnimatorSet();
		Animator grow = ViewAnimations.createScaleAnimator(unreadText, 1f, 0f);
		scaleCountAnimator.play(grow);
		scaleCountAnimator.start();
	}

	/**
	 * Drops all loaded rows and requests a page with "scroll_up" and the current lastId.
	 * parseMessages then lowers firstId to the smallest id received, and historyEnd is cleared so
	 * older pages can load again.
	 */
	private void scrollToLatest() {
		scrollFab.hide();
		messages.clear();
		adapter.notifyDataSetChanged();
		firstId = 100000000;
		scrollDirection = "scroll_up";
		historyEnd = false;
		loadChat(AppUtils.getApiUrl(context) + "get_chat.php");
	}

	private void loadFilterPref() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		filterLikes = prefs.getBoolean("chat_filter_likes", false);
	}

	/**
	 * The receiver is registered here and unregistered in onDestroy; each broadcast's "status"
	 * extra selects one of the branches below.
	 */
	public void registerSyncReceiver() {
		syncReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String syncMessage = intent.getStringExtra("status");
				final Bundle resultExtras = getResultExtras(true);
				
				if (syncMessage.equals("check_active")) {
					// Writes into the ordered broadcast's result extras, so the sender learns
					// whether this topic is open on screen. The screen counts as active only when
					// it is visible and the topic ids match.
					resultExtras.putBoolean("active", isVisible && (intent.getIntExtra("id_topic", 0) == topicId));
				}

				if (syncMessage.equals("send_message")) {
					// The edited text is read from the input before it is cleared below; this
					// order matters because the row gets the text from messageInput, not from the
					// server.
					if (editingPosition != -1) {
						updateMessageText(editingPosition, messageInput.getText().toString());
						editingPosition = -1;
					} else {
						// Makes parseMessages jump to the end of the list so the user sees the
						// message they just sent.
						awaitingSend = true;
						scrollDirection = "scroll_down";
						loadChat(AppUtils.getApiUrl(ChatActivity.this.context) + "get_chat.php");
					}
					messageInput.setText("");
					setSending(false);
				}

				if (syncMessage.equals("send_message_error")) {
					setSending(false);
					AppUtils.showToast(ChatActivity.this, getString(R.string.send_message_error));
				}

				if (syncMessage.equals("receive_message")) {
					scrollDirection = "scroll_down";
					loadChat(AppUtils.getApiUrl(ChatActivity.this.context) + "get_chat.php");
				}
			}
		};

		final IntentFilter intentFilter = new IntentFilter("ru.aldevo2.chat");
		registerReceiver(syncReceiver, intentFilter);
	}

	/**
	 * Every request carries the paging state at call time; page_size is 20, the same figure
	 * parseMessages uses to restore the scroll after an older page. Only searchQuery is
	 * URL-encoded.
	 */
	public void loadChat(String urlGET) {
        ChatJsonTask task = new ChatJsonTask(ChatActivity.this, urlGET
            + "?page_size=" + 20
            + "&only_likes=" + ((filterLikes) ? "1" : "0")
            + "&id_topic=" + topicId
            + "&id_parent=" + parentId
            + "&first_id=" + firstId
            + "&last_id=" + lastId
            + "&is_first_loading=" + ((firstLoad) ? "1" : "0")
            + "&direction=" + scrollDirection
            + "&account=" + AppUtils.getAccount(ChatActivity.this)
            + "&timezone=" + timezoneOffset
            + "&search=" + AppUtils.urlEncode(searchQuery));
        task.execute();
	}

	/**
	 * The worker sends the delete request and only then removes the row on the UI thread. position
	 * is the index captured when the dialog opened, not looked up again by id.
	 */
	public void confirmDelete(final String chatId, final int position) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_delete_item)
				.setMessage(R.string.confirm_delete_message)
				.setIcon(R.drawable.bl_icon_chat_delete)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										(new ChatDeleteRequest(chatId, 1))
											.send(getApplicationContext());
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												messages.remove(position);
												adapter.notifyDataSetChanged();
											}
										});
									}
								}).start();
							}
						})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Request code 1 routes the chooser's result to the upload branch of onActivityResult.
	 */
	public void pickImage(String scope, String id) {
		Intent intent = new Intent(this, ImageChooserActivity.class);
		intent.putExtra("tip", scope);
		intent.putExtra("file", id);
		startActivityForResult(intent, 1);
	}

	/**
	 * Confirming only stages the edit: it sets editingId and editingPosition and copies the text
	 * into the input. The change is sent when the user presses send.
	 */
	public void confirmEdit(final String _id, final String text, final int _position) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_edit_item)
				.setMessage(R.string.confirm_edit_message)
				.setIcon(R.drawable.bl_icon_chat_edit)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								editingId = _id;
								editingPosition = _position;
								messageInput.setText(text);
							}
						})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * banned picks both the dialog text and icon and the action the request performs. The request
	 * runs on a worker thread and leaves the list unchanged.
	 */
	public void confirmBan(final String userId, final boolean banned) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_block)
				.setMessage( (banned) ? R.string.confirm_ban_user : R.string.confirm_unban_user )
				.setIcon( (banned) ? R.drawable.bl_icon_chat_ban_on : R.drawable.bl_icon_chat_ban_off )
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										(new UserBanRequest(userId, banned))
											.send(ChatActivity.this);
									}
								}).start();
							}
						})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Inside a reply thread (parentId != 0), replying opens another nested ChatActivity on the
	 * message, with last_id and count_unread at 0 so it loads from scratch. In the top-level chat
	 * it only sets replyToId and prefills "account, " with the cursor at the end.
	 */
	public void replyTo(Profile cm) {
		if (parentId != 0) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("id_topic", topicId);
			intent.putExtra("id_parent", Integer.parseInt(cm.getId()));
			intent.putExtra("name_topic", cm.getDateEdit());
			intent.putExtra("name_user", cm.getAccount());
			intent.putExtra("last_id", 0);
			intent.putExtra("count_unread", 0);
			intent.putExtra("is_reply", true);
			startActivity(intent);
		} else {
			replyToId = cm.getId();
			messageInput.setText(cm.getAccount() + ", ");
			messageInput.setSelection(messageInput.length());
			messageInput.requestFocus();
		}
	}
	
	@Override
	protected void attachBaseContext(final Context newBase) {
		// Wraps the base context so the font wrapper applies to every view this activity inflates.
		super.attachBaseContext(FontContextWrapper.wrap(newBase));
	}

	public void sendMessage() {
		// Offline sends stop here with a toast; setSending(false) also resets the button if the
		// offline check runs mid-send.
		if (!AppUtils.isOnline(this)) {
			setSending(false);
			AppUtils.showToast(this, getString(R.string.connection_error));
			return;
		}
		
		final String text = messageInput.getText().toString();

		// Empty input does nothing; otherwise the button stays in its sending state until the
		// broadcast receiver reports success or error.
		if (!text.equals("")) {
			setSending(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Inside a thread, parentId always replaces replyToId as the reply target.
					// Both fields are cleared on the worker thread after sending.
					if (editingId.equals("")) {
						if (parentId != 0) {
							replyToId = Integer.toString(parentId);
						}
						(new ChatMessageSender(text, topicId, replyToId))
								.send(ChatActivity.this);
						replyToId = "";
					} else {
						(new ChatMessageRequest(editingId, text))
								.send(ChatActivity.this);
						editingId = "";
					}
				}
			}).start();
		}
	}

	/**
	 * An empty reply shows the retry panel. Otherwise rows with ids above lastId are appended,
	 * older ones are collected and inserted at the top, and the scroll position is set. The
	 * finally block chains more loads during the first fill.
	 */
	public void parseMessages(String result) {
		if (result.equals("")) { 
        	errorLayout.setVisibility(View.VISIBLE);
        	setSending(false);
        	return; 
    	}
        errorLayout.setVisibility(View.GONE);

		try {
			ArrayList<Profile> newItems = new ArrayList<Profile>();

			JSONObject parent = new JSONObject(result);
			viewsText.setText(parent.getString("count_views"));

			JSONArray members = new JSONArray(parent.getString("data"));
			int count = 0;

			if (members.length() != 0) {
				
				for (int i = 0; i < members.length(); i++) {
					JSONObject jobject = members.getJSONObject(i);
					Profile messageItem = new Profile();
					
					// Проверяем - нет ли сообщения в списке
					if (hasMessage(jobject.getString("id"))) {
						// Stops at the first id already in the list, so the rest of this page is
						// not merged.
						break;
					} 
					
					messageItem.setId(jobject.getString("id")); 		// id сообщения
					messageItem.setUserId(jobject.getString("id_user")); 	// id пользователя, который оставил сообщение
					messageItem.setUserName(jobject.getString("name")); 	// имя пользователя
					messageItem.setAccount(jobject.getString("account")); // аккаунт пользователя
					messageItem.setLocality(jobject.getString("locality"));// город пользователя
					messageItem.setMessage(jobject.getString("message")); // сообщение
					messageItem.setDateEdit(jobject.getString("date_edit")); // редактировано
					messageItem.setAvatar(jobject.getString("avatar"));     // avatar
					messageItem.setImage(jobject.getString("src"));        // картинка в сообщении
					messageItem.setLiked(jobject.getInt("heart") == 1);   // heart
					messageItem.setLikes(jobject.getInt("likes"));            // количество лайков у сообщения
					messageItem.setAnswerCount(jobject.getInt("count_answers")); // количество ответов на сообщение
					messageItem.setAge(jobject.getInt("age")); 
					// Variant 1 reads the paid flag from "is_payed", all others from "is_payed2".
					if (AppUtils.getAppVariant() == 1) {
						messageItem.setPayed(jobject.getInt("is_payed"));
					} else {
						messageItem.setPayed(jobject.getInt("is_payed2"));
					}
					messageItem.setMine(jobject.getInt("is_my")); 
					messageItem.setOnline(jobject.getInt("is_online"));  
					messageItem.setBirthday(jobject.getInt("is_birthday"));
					messageItem.setAdmin(jobject.getInt("is_admin"));
					messageItem.setBanned(jobject.getInt("is_banned"));
					messageItem.setModerator(jobject.getInt("is_moderator"));
					
					ArrayList<Measure> mm = new ArrayList<Measure>();
					if (!jobject.getString("children").equals("")) { 
						JSONArray childrenArray = jobject.getJSONArray("children");
						
						for (int ci = 0; ci < childrenArray.length(); ci++) {
							JSONObject mobject = childrenArray.getJSONObject(ci);
							
							// age
							String ageString = "";
							// Builds text like "5<y5> 2<m>" for y=5, m=2, d=0. Zero parts are
							// skipped, years above 4 use the y5 string instead of y, and trim
							// removes the leading space.
							ageString += (!mobject.getString("y").equals("0")) ? (" " + mobject.getString("y") + ((mobject.getInt("y") > 4) ? getString(R.string.y5) : getString(R.string.y) )) : ""; 
							ageString += (!mobject.getString("m").equals("0")) ? (" " + mobject.getString("m") + getString(R.string.m)) : "";
							ageString += (!mobject.getString("d").equals("0")) ? (" " + mobject.getString("d") + getString(R.string.d)) : "";
							ageString = ageString.trim();
							
							Measure m = new Measure();
							m.setId(mobject.getInt("id")); 				// id
							m.setBirthday(mobject.getString("birthday"));	// date_birth
							m.setSex(mobject.getInt("sex")); 			// sex
							m.setAge(ageString); 						// age
							
							mm.add(m);
						}
					}
					messageItem.setChildren(mm);

					int cid = jobject.getInt("id");
					
					// Ids above lastId go straight to the end and advance lastId and startId, and
					// count tallies them. Other ids are held in newItems and inserted at the front
					// in one call, keeping server order.
					if (cid > lastId) {
						lastId = jobject.getInt("id");
						startId = lastId;
						
						messages.add(messageItem);
						count++;
					} else {
						newItems.add(messageItem);
					}
					if (cid < firstId) {
						firstId = cid;
					}
				}
                                
                int tappedItem, top;
                // After an older page the view moves 20 rows down, the page size, so the row that
                // was on top stays in place once the prepended rows push it down.
                if (scrollDirection.equals("scroll_up")) {
        			tappedItem = listView.getFirstVisiblePosition() + 20;
        		} else {
        			if (awaitingSend) {
        				tappedItem = listView.getCount();
        			} else {
        				// If the user is within 6 rows of the end and fewer than 6 messages
        				// arrived, the list follows to the end. Otherwise the position is kept and
        				// the new messages reduce the unread badge, which hides once the count is
        				// not positive.
        				if ((listView.getFirstVisiblePosition() > listView.getCount() - 6) && (count < 6)) {
        					tappedItem = listView.getCount();
        				} else {
        					tappedItem = listView.getFirstVisiblePosition();
        					unreadCount -= count;
        					showUnread();
        				}
        			}
        		}
        		// Pixel offset of the top row, restored with the position so the view does not
        		// jump by a fraction of a row.
        		View view = listView.getChildAt(0);
        		top = (view == null) ? 0 : view.getTop();
        		messages.addAll(0, newItems);
        		adapter.notifyDataSetChanged();
   
        		final int positionToRestore = tappedItem;
        		final int topToRestore = top;
        		// Posted so the selection is applied after the ListView lays out the changed data;
        		// setting it right away would use the old layout.
        		listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectionFromTop(positionToRestore, topToRestore);
                    }
                });
        		
        	} else {
        		if (scrollDirection.equals("scroll_up")) {
        			// An empty older page marks the start of history, so the top-of-list listener
        			// stops requesting more.
        			historyEnd = true;
        		}
        	}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {

			// Runs even after a JSON error, so a failed reply still clears the send flag and can
			// continue the first-load chain.
			if (awaitingSend) {
				awaitingSend = false;
			}
			if (firstLoad) {
				 emptyLoads++;
				// The URL is built before firstLoad is cleared, so the chained request still
				// reports is_first_loading=1. Example: an empty topic makes three requests, and
				// emptyLoads reaches 2 on the second, which ends the first fill. A topic with 5
				// messages chains one older-page request.
				if (messages.size() < 20) {
					scrollDirection = "scroll_up";
					loadChat(AppUtils.getApiUrl(context) + "get_chat.php");
				}
				if ( messages.size() > 0 || emptyLoads >= 2 ) {
					firstLoad = false;
				}
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				String path = data.getStringExtra("file");
				String description = data.getStringExtra("description");
				// An empty path means no file was picked, so nothing is uploaded. The description
				// goes URL-encoded as the message text.
				if (!path.equals("")) {
					FileUploadTask uploader = new FileUploadTask(this,
							path,
							AppUtils.getApiUrl(this) + uploadPath + "?account="
									+ AppUtils.getAccount(this) + "&code="
									+ AppUtils.getLicenseKey(this)
									+ "&id_topic=" + topicId + "&message="
									+ AppUtils.urlEncode(description),
							"new.jpg");
					uploader.execute();					
				}
				break;
			case 2:
				// The filter result may change filterLikes, so the list is emptied and refilled
				// with the new only_likes value.
				loadFilterPref();
				resetList();
				scrollDirection = "scroll_up";
				loadChat(AppUtils.getApiUrl(context) + "get_chat.php");
				break;
				
			// The first Config carries the message's id, heart and like count.
			case 3:
				Bundle bundle = data.getBundleExtra("bundle");
				ArrayList<Config> itemsList = (ArrayList<Config>) bundle.getSerializable("images");
				Config photo = itemsList.get(0);
				
				int content_id = indexOfMessage(photo.getId());
				// The message may have left the list, e.g. after a new search.
				if (content_id < 0)
					break;
				Profile message = messages.get(content_id);
				message.setLiked( photo.isLiked() );
				message.setLikes( photo.getLikes() );
				
				refreshItem(content_id);
				
				break;
				
			default:
				break;
			}
		} else {
			Log.i("TAG", "Nothing happened");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			sendMessage();
			break;
		case R.id.btnImg:
			pickImage("1", "");
			break;
		// Hides the retry panel before reloading; parseMessages shows it again if the reply is
		// empty.
		case R.id.btnConnectionError: 
			errorLayout.setVisibility(View.GONE);
			loadChat(AppUtils.getApiUrl(this) + "get_chat.php");
			break;
		case R.id.btnSmile:
		    emojiKeyboard.ShowEmojIcon();
		    break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		context = this;

		sendProgress = (ProgressBar) findViewById(R.id.pbSend);
		
		sendButton = (ImageButton) findViewById(R.id.btnSend);
		sendButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.btnImg);
		imageButton.setOnClickListener(this);
		smileButton = (ImageButton) findViewById(R.id.btnSmile);
		smileButton.setOnClickListener(this);
		
		messageInput = (EmojiconEditText) findViewById(R.id.eetMessage);
		messageInput.setUseSystemDefault(true);
		
		// Watcher for messageInput text change
		addInputWatcher();

		errorLayout = (LinearLayout) findViewById(R.id.llConnectionError);
		retryButton = (Button) findViewById(R.id.btnConnectionError);
		retryButton.setOnClickListener(this);
		
		childrenLayout = (RelativeLayout) findViewById(R.id.rlChildren);

		listView = (ListView) findViewById(R.id.list);

		scrollFab = (ActionButton) findViewById(R.id.fab);
		scrollFab.setImageResource(R.drawable.bl_icon_scroll_down);
		scrollFab.setImageSize(48);
		scrollFab.setHideAnimation(ActionButton.Animations.ROLL_TO_DOWN);
		scrollFab.setShowAnimation(ActionButton.Animations.ROLL_FROM_DOWN);
        scrollFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	ChatActivity.this.scrollToLatest();
            }
        });

		unreadText = (TextView) findViewById(R.id.tvCountUnread);
		unreadText.setText("");
		unreadText.setVisibility(View.GONE);

		handler = new Handler();
		hideUnreadRunnable = new Runnable() {
			@Override
			public void run() {
				hideUnread();
			}
		};

		Intent caller = getIntent();
		// last_id seeds startId, firstId and lastId, so the first request asks around that
		// message.
		topicId = caller.getIntExtra("id_topic", 0);
		topicName = caller.getStringExtra("name_topic");
		userName = caller.getStringExtra("name_user");
		parentId = caller.getIntExtra("id_parent", 0);
		startId = caller.getIntExtra("last_id", 0);
		unreadCount = caller.getIntExtra("count_unread", 0);
		firstId = startId;
		lastId = startId;

		// Removes any notification for this topic once it is opened.
		AppUtils.cancelNotification(this, topicId);

		// A reply launch prefills "name, " with the cursor at the end, the same format replyTo
		// uses within a screen.
		if ((userName != null)
				&& caller.getBooleanExtra("is_reply", false)) {
			messageInput.setText(userName + ", ");
			messageInput.setSelection(messageInput.length());
			messageInput.requestFocus();
		}

		setupAdapter();

		Intent intent = getIntent();
		// A shared image is forwarded to the chooser with tip "4" under request code 1, so its
		// result goes through the same upload branch. The stream extra on the launch intent is
		// blanked after being read.
		if (AppUtils.isSharedImageIntent(intent)) {
			Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			intent.putExtra(Intent.EXTRA_STREAM, "");
			Intent imageIntent = new Intent(this, ImageChooserActivity.class);
			imageIntent.putExtra("tip", "4");
			imageIntent.setType(intent.getType());
			imageIntent.setAction(intent.getAction());
			imageIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
			startActivityForResult(imageIntent, 1);
		}

		TextView title = (TextView) findViewById(R.id.tvTitleHeader);
		title.setText(topicName);

		viewsText = (TextView) findViewById(R.id.tvViews);
		viewsText.setText("...");

		// The filter must be loaded before the first loadChat, which reads filterLikes when it
		// builds the URL.
		loadFilterPref();
		scrollDirection = "scroll_down";
		loadChat(AppUtils.getApiUrl(this) + "get_chat.php");

		listView.setOnScrollListener(createScrollListener());

		// Register syncReceiver to receive messages.
		registerSyncReceiver();
		isVisible = true;

		RelativeLayout _layout = (RelativeLayout) findViewById(R.id.rlRoot);
		
		if (AppUtils.getAppVariant() == 2) { 
			AppUtils.applySkinBackground(_layout);
			messageInput.getBackground().setColorFilter(getResources().getColor(R.color.text_menu), PorterDuff.Mode.SRC_ATOP);
		}
		
		// Banned users get no emoji keyboard and no send panel.
		if (! AppUtils.isBanned) {				
		    // Give the topmost layout of your view layout here 
		    emojiKeyboard = new EmojIconActions(this, _layout, messageInput, smileButton, 
		    		"#495C66", "#DCE1E2", "#E6EBEF");        		
		    
		    emojiKeyboard.setIconsIds(R.drawable.ic_action_keyboard, R.drawable.bl_icon_chat_smile);
		    emojiKeyboard.setUseSystemEmoji(true);
		} else {
			RelativeLayout rlSend = (RelativeLayout) findViewById(R.id.rlSend);
			rlSend.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chat, menu);		
		
	    searchMenuItem = menu.findItem(R.id.action_search);
	    searchView = (SearchView)searchMenuItem.getActionView();
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    if (null!=searchManager ) {
	        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    }
	    searchView.setIconifiedByDefault(true);
	    
	    // Returning true consumes the close event.
	    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				return true;
			}
		});
	    
	    // SearchView Listener
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // searchQuery has been updated by onQueryTextChange on each keystroke, so at submit it
            // already holds the typed text. The list is reset and reloaded with it, and false lets
            // SearchView carry out its default submit action.
            @Override
            public boolean onQueryTextSubmit(String queryText) {
            	
            	// Handle query text submission
            	scrollDirection = "scroll_up";
            	
            	adapter.setSearchQuery(searchQuery);
            	resetList();
            	loadChat(AppUtils.getApiUrl(context) + "get_chat.php");
				
				return false;
            }

            /**
             * Called when query text is changed by user
             *
             * @return false if SearchView should perform the default action
             * of showing any suggestions if available, true if the action was
             * handled by the listener.
             */
            @Override
            public boolean onQueryTextChange(String newText) {
            	// Clearing a non-empty query resets the list, reloads without a filter and
            	// collapses the search view. Typing other text only stores it until submit.
            	if (! searchQuery.equals("") && newText.equals("")) {

					searchQuery = newText;

	            	scrollDirection = "scroll_up";	            	
	            	adapter.setSearchQuery(searchQuery);
	            	
	            	resetList();
	            	loadChat(AppUtils.getApiUrl(context) + "get_chat.php");

	            	searchView.setIconified(true);
            	} 
            	
				searchQuery = newText;

				return false;
            }
	    });
	    return true;
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerSyncReceiver in onCreate.
		unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else if (itemId == R.id.settings) {
			Intent config = new Intent(getApplicationContext(),
					UserActivity.class);
			startActivity(config);
			return true;
		} else if (itemId == R.id.filter) {
			// Request code 2 makes onActivityResult reload the list with the new filter.
			startActivityForResult(new Intent(this, ChatFilterActivity.class), 2);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Clearing the flag makes "check_active" report false while the screen is paused.
		isVisible = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		isVisible = true;
		super.onResume();
	}
}
