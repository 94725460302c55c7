/*
 * Shows the subtopics of one parent chat topic in a list and lets the user open, create, move or
 * delete them. Each load builds a GET URL from the parent id, the page counter and the stored
 * sorting order, and hands it to ChatJsonTask. parseResponse takes a raw reply and refills the
 * shared topics list that backs the adapter. Reloads come from onResume, a broadcast, scrolling to
 * the top, a sorting change and the retry button. The static active flag is true between onResume
 * and onPause, and other components can query it through a broadcast.
 */
package ru.aldevo.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fonts.wrapper.FontContextWrapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldevo.adapter.SubTopicAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Person;
import ru.aldevo.sync.ChatJsonTask;
import ru.aldevo.sync.TopicDeleteRequest;
import ru.aldevo.sync.TopicMoveRequest;
import ru.aldevo.util.AppUtils;
import ru.aldevo.posts.PostContentActivity;

public class ChatSubTopicsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = "ChatSubTopicsActivity";

    private SubTopicAdapter adapter;
    private ArrayList<Person> topics;

    private String parentId;
    private ListView listView;
    private LinearLayout connectionErrorLayout;
    private BroadcastReceiver topicsReceiver;

    /**
     * Sent as the page query parameter; it is advanced only in parseResponse's finally block, and
     * only while loaded is still false.
     */
    private int page;
    /**
     * Set true by the first reply that parses and never reset, so after that the page value stays
     * fixed.
     */
    private boolean loaded;
    /**
     * Static, so one value is shared by every instance; the receiver reports it when the
     * "check_active" status arrives.
     */
    public static Boolean active = false;
    private String sortingOrder;

    /**
     * Request codes that tell apart the two activities started for a result; onActivityResult
     * switches on them.
     */
    private final int requestChooseTopic = 1;
    private final int requestSorting = 2;

    /**
     * Image URI from a share intent; it stays null unless onCreate sees a shared image intent, and
     * it is forwarded to the chat opened from the list.
     */
    private Uri sharedStreamUri = null;

    public ChatSubTopicsActivity() {
        page = 0;
        loaded = false;
    }

    /**
     * Reads the topic id and row position, plus the chosen destination parent, from the topic
     * picker's result, and asks for confirmation naming that destination. On OK the move request
     * runs on a plain background thread so that send does not block the UI. The row is removed
     * only afterwards, on the UI thread, because the adapter and ListView may only be changed
     * there. For example, position 3 drops the fourth row locally without a reload.
     */
    private void showMoveDialog(Intent data) {
        final String id = data.getStringExtra("id");
        final int position = data.getIntExtra("position", -1);

        final String idParent = data.getStringExtra("id_parent");
        final String nameParent = data.getStringExtra("name_parent");

        final Context ctx = this;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.action_movement)
                .setMessage(getString(R.string.confirm_topic_movement) + " ''" + nameParent + "''?")
                .setIcon(R.drawable.bl_icon_chat_move_topic)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        new Thread(new Runnable() {
                            public void run() {
                                new TopicMoveRequest(idParent, id).send(ctx);

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        topics.remove(position);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Binds the adapter to the same list object that parseResponse later clears and refills, so
     * changing that list and then calling notifyDataSetChanged updates the view; listView must
     * already be found.
     */
    private void setupAdapter() {
        topics = new ArrayList<>();
        adapter = new SubTopicAdapter(this, R.layout.item_chat, topics);
        listView.setAdapter(adapter);
    }

    private void fetchJson(String urlAddress) {
        new ChatJsonTask(this, urlAddress).execute();
    }

    private void loadSortingPreference() {
        SharedPreferences sortPref = PreferenceManager.getDefaultSharedPreferences(this);
        // "id desc" is used until the sorting screen stores a value.
        sortingOrder = sortPref.getString("key_posts_sorting", "id desc");
    }

    private void loadSubtopics() {
        // The sorting string is URL-encoded because it can contain a space, as the default "id
        // desc" does.
        String requestUrl = AppUtils.getApiUrl(this) +
                "get_chat_subtopics.php?page=" + page + "&account=" + AppUtils.getAccount(this) +
                "&id_parent=" + parentId + "&sorting=" + AppUtils.urlEncode(sortingOrder) +
                "&version=" + AppUtils.getAppVariant() + "&version_api=2";
        fetchJson(requestUrl);
    }

    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Reloads only once scrolling has stopped with position 0 visible, which means the
                // list is at its top.
                boolean loadMore = scrollState == SCROLL_STATE_IDLE && listView.getFirstVisiblePosition() < 1;

                if (loadMore) {
                    loadSubtopics();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

        };
    }

    /**
     * Listens for the "ru.aldevo2.chat_subtopics" action until onDestroy unregisters it. For
     * "check_active" it writes the active flag into the result extras, which getResultExtras(true)
     * creates if absent, so the sender of an ordered broadcast can read the flag back. For
     * "receive_message" it fetches the list again.
     */
    public void registerUpdateReceiver() {
        topicsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("status");
                Bundle bundle = getResultExtras(true);

                if (status.equals("check_active")) {
                    bundle.putBoolean("active", active);
                }

                if (status.equals("receive_message")) {
                    loadSubtopics();
                }
            }
        };
        IntentFilter topicsFilter = new IntentFilter("ru.aldevo2.chat_subtopics");
        registerReceiver(topicsReceiver, topicsFilter);
    }

    /**
     * An empty reply counts as a connection failure and only shows the error panel; any other
     * reply hides it. The "message" field holds the array as a string, so it is parsed a second
     * time. A non-empty array replaces the whole list, and an empty array leaves the current rows
     * untouched. A JSONException is only printed.
     */
    public void parseResponse(String response) {
        if (response.equals("")) {
            connectionErrorLayout.setVisibility(View.VISIBLE);
            return;
        } else {
            connectionErrorLayout.setVisibility(View.GONE);
        }

        try {
            JSONObject json = new JSONObject(response);

            JSONArray jArray = new JSONArray(json.getString("message"));
            ArrayList<Person> posts = new ArrayList<>();

            if (jArray.length() > 0) {
                topics.clear();

                for (int i = 0; i < jArray.length(); i++) {
                    json = jArray.getJSONObject(i);

                    Person p = new Person();
                    p.setId(json.getString("id"));
                    p.setName(json.getString("name"));
                    p.setDescription(json.getString("description"));
                    p.setAvatar(json.getString("avatar"));
                    p.setNick(json.getString("nick"));
                    p.setUnreadCount(json.getInt("cnt"));
                    p.setNotify(json.getInt("is_notify"));
                    p.setLastId(json.getInt("last_id"));
                    p.setViewsAll(json.getInt("count_views_all"));
                    p.setSubscribers(json.getInt("count_subscribers"));
                    p.setCountAll(json.getInt("count_all"));
                    p.setMine(Integer.valueOf(json.getInt("is_my")));
                    p.setPro(json.getInt("is_pro"));
                    p.setUserId(json.getInt("id_user"));
                    p.setV1(json.getInt("v1"));
                    p.setV2(json.getInt("v2"));

                    posts.add(p);
                }

                // Records the first visible row and its pixel offset before the data changes, so
                // that the restore below can put the list back where it was.
                final int firstVisible = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                final int savedTop = (v == null) ? 0 : v.getTop();

                // topics was cleared above, so inserting at index 0 leaves it holding exactly the
                // new rows.
                topics.addAll(0, posts);
                adapter.notifyDataSetChanged();

                // Keep the current scroll position after inserting items on top
                listView.post(new Runnable() {
                    public void run() {
                        // Posted so that it runs after the ListView has handled the data change;
                        // called directly, it could be overridden by the pending layout pass.
                        listView.setSelectionFromTop(firstVisible, savedTop);
                    }
                });
            }

            loaded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // A failed parse moves on to the next page only while no reply has parsed yet.
            if (!loaded) {
                page = page + 1;
            }
        }
    }

    /**
     * Opens the tapped subtopic. A pro topic opens PostContentActivity with post_id -1 and tip "3"
     * instead of the chat, unless the user is paid, an admin or a moderator. Otherwise
     * ChatActivity receives the topic id parsed as an int, so ids must be numeric strings,
     * together with the name, the last id and the unread count.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Person p = topics.get(position);

            Intent intent;
            if (p.getPro() == 1 && !AppUtils.isPayed && !AppUtils.isAdmin && !AppUtils.isModerator) {
                intent = new Intent(getApplicationContext(), PostContentActivity.class);
                intent.putExtra("post_id", -1);
                intent.putExtra("tip", "3");

                startActivity(intent);
                return;
            }

            intent = new Intent(getApplicationContext(), ChatActivity.class);

            intent.putExtra("id_topic", Integer.parseInt(p.getId()));
            intent.putExtra("name_topic", p.getName());
            intent.putExtra("last_id", p.getLastId());
            intent.putExtra("count_unread", p.getUnreadCount());

            // Sharing
            intent.putExtra(Intent.EXTRA_STREAM, sharedStreamUri);
            // Copies the original action and type along with the stream URI, so ChatActivity
            // receives the same share request; on a normal launch the URI is null.
            intent.setAction(getIntent().getAction());
            intent.setType(getIntent().getType());

            startActivity(intent);

            // When a topic is being picked for a shared image, this screen closes so that Back
            // skips it.
            if (AppUtils.isSharedImageIntent(getIntent())) {
                finish();
            }
        }

    }

    /**
     * The id and position extras go to the topic picker; showMoveDialog reads the same keys back
     * from its result to know which row to remove.
     */
    public void openChatTopics(String id, int position) {
        Intent intent = new Intent(getApplicationContext(), ChatTopicsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("position", position);
        startActivityForResult(intent, requestChooseTopic);
    }

    /**
     * Used both to edit an existing subtopic and, from the FAB, to create one with an empty id; in
     * both cases the topic belongs under parentId.
     */
    public void openEditTopic(Person subTopic) {
        Intent intent = new Intent(getApplicationContext(), EditTopicActivity.class);
        intent.putExtra("id", subTopic.getId());
        intent.putExtra("id_parent", parentId);
        intent.putExtra("name", subTopic.getName());
        intent.putExtra("description", subTopic.getDescription());
        intent.putExtra("is_pro", subTopic.getPro());
        intent.putExtra("v1", subTopic.getV1());
        intent.putExtra("v2", subTopic.getV2());

        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with FontContextWrapper before the activity uses it.
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }

    /**
     * Same flow as showMoveDialog: confirm, send the delete request off the UI thread, then remove
     * the row on the UI thread. The position is captured when the dialog is built, so it assumes
     * the list has not been reloaded in between.
     */
    public void showDeleteDialog(String id_topic, int position) {

        final String topicId = id_topic;
        final int pos = position;
        final Context ctx = this;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete_item)
                .setMessage(R.string.confirm_delete_topic)
                .setIcon(R.drawable.bl_icon_chat_delete)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        new Thread(new Runnable() {
                            public void run() {
                                new TopicDeleteRequest(topicId, 1).send(ctx);

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        topics.remove(pos);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the sorting screen closing without a change, is
        // only logged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case requestChooseTopic:
                    showMoveDialog(data);
                    break;
                case requestSorting:
                    // Reads the preference again before loading, because the URL uses the cached
                    // sortingOrder field.
                    loadSortingPreference();
                    loadSubtopics();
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
            // Retry button on the connection error panel: hides the panel and requests again;
            // parseResponse shows it again if the reply is empty.
            case R.id.btnConnectionError:
                connectionErrorLayout.setVisibility(View.GONE);
                loadSubtopics();

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: listView must exist before setupAdapter runs, and the sorting order
        // must be read before the first loadSubtopics.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_subtopics);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        parentId = intent.getStringExtra("id_parent");
        String nameParent = intent.getStringExtra("name_parent");

        TextView tvTitleHeader = (TextView) findViewById(R.id.tvTitleHeader);
        tvTitleHeader.setText(nameParent);

        listView = (ListView) findViewById(R.id.list);

        setupAdapter();
        loadSortingPreference();
        loadSubtopics();

        listView.setOnScrollListener(createScrollListener());
        listView.setOnItemClickListener(new ItemClickListener());

        registerForContextMenu(listView);
        registerUpdateReceiver();

        // Connection error
        connectionErrorLayout = (LinearLayout) findViewById(R.id.llConnectionError);
        Button connectionErrorButton = (Button) findViewById(R.id.btnConnectionError);
        connectionErrorButton.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Banned users do not get the create button.
        fab.setVisibility(AppUtils.isBanned ? View.GONE : View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank subtopic with an empty id and defaults pro 0, v1 1 and v2 1, passed to
                // the same editor used for existing topics.
                Person subTopic = new Person();
                subTopic.setId("");
                subTopic.setName("");
                subTopic.setDescription("");
                subTopic.setPro(0);
                subTopic.setV1(1);
                subTopic.setV2(1);

                openEditTopic(subTopic);
            }
        });

        // Sharing
        Intent receivedIntent = getIntent();
        // A shared image turns the screen into a topic picker: the stream URI is kept for
        // ItemClickListener and the header becomes a prompt.
        if (AppUtils.isSharedImageIntent(receivedIntent)) {
            sharedStreamUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);

            tvTitleHeader.setText(R.string.choose_topic);
        }

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        // The skin background is applied only for app variant 2.
        if (AppUtils.getAppVariant() == 2) {
            AppUtils.applySkinBackground(mainLayout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_subtopics, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so that the receiver does not outlive the
        // activity.
        unregisterReceiver(topicsReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.settings) {
            startActivity(new Intent(getApplicationContext(), UserActivity.class));
            return true;
        }

        if (id == R.id.sorting) {
            startActivityForResult(new Intent(this, ChatSubTopicsSorting.class), requestSorting);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared while the activity is paused, so check_active replies report false unless this
        // screen is in front.
        active = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        active = true;
        // Refreshes each time the screen comes back to the front, which includes right after
        // onCreate and after returning from the chat or edit screens.
        loadSubtopics();
        super.onResume();
    }

}
