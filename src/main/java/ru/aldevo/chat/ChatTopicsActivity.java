/*
 * Lists chat topics fetched from the server and lets the user open one or, when launched to pick a
 * topic, return the choice to the caller. loadTopics builds the request URL and hands it to
 * ChatJsonTask, while showTopics takes the raw response text, refills the shared topics list in
 * place and restores the scroll position. The list reloads on resume, on the retry button, when
 * scrolling stops at the top and when a receive_message broadcast arrives. The static active flag
 * is set in onResume, cleared in onPause and reported back to check_active broadcasts.
 */
package ru.aldevo.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.franmontiel.localechanger.LocaleChanger;

import ru.aldevo.MyApp;
import ru.aldevo.adapter.TopicAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.sync.ChatJsonTask;
import ru.aldevo.model.Summary;
import ru.aldevo.util.AppUtils;

public class ChatTopicsActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ListView topicsList;
    private ArrayList<Summary> topics;
    private TopicAdapter topicsAdapter;
    private LinearLayout connectionErrorLayout;
    private Button retryButton;
    private TextView titleView;


    private static final String TAG = "ChatTopicsActivity";
    /**
     * Static, so every instance shares it; it is true only between onResume and onPause of
     * whichever instance ran them last.
     */
    public static Boolean active = false;
    private BroadcastReceiver statusReceiver;
    private Uri sharedImageUri = null;
    /**
     * Non-empty only in picker mode; onCreate reads it from the "id" extra, so it is null when
     * that extra is absent, which is why every check tests null before empty.
     */
    private String parentId = "";       // для выбора темы в родительском  активити
    /**
     * Returned unchanged with the picked topic; it is -1 when the caller passes no "position"
     * extra.
     */
    private int parentPosition = -1;    // для выбора темы в родительском   активити


    /**
     * Handles a topic tap in one of two modes, chosen by whether parentId is set.
     */
    public class TopicClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Summary g = topics.get(position);

            // Picker mode returns the caller's id and position unchanged, plus the chosen topic's
            // id and name, and then falls through to finish.
            if (parentId != null && !parentId.equals("")) {
                // если выбор темы из активити  размещения фото
                Intent intent = new Intent();
                intent.putExtra("id", parentId);
                intent.putExtra("position", parentPosition);
                intent.putExtra("id_parent", g.getId());
                intent.putExtra("name_parent", g.getName());
                setResult(RESULT_OK, intent);

            } else {
                // если просто подтемы темы
                Intent intent = new Intent(getApplicationContext(), ChatSubTopicsActivity.class);
                intent.putExtra("id_parent", g.getId());
                intent.putExtra("name_parent", g.getName());

                // в случае отправки изображения используем этот же intent
                intent.setAction(getIntent().getAction());
                intent.setType(getIntent().getType());
                intent.putExtra(Intent.EXTRA_STREAM, sharedImageUri);

                startActivity(intent);
                // For normal browsing this screen stays open, so Back returns to it; when
                // AppUtils.isSharedImageIntent accepts the launch intent, it falls through to
                // finish instead.
                if(!AppUtils.isSharedImageIntent(getIntent())) {
                    return;
                }
            }

            finish();
        }
    }

    /**
     * showTopics refills this same list object in place rather than replacing it and then notifies
     * the adapter.
     */
    private void setupAdapter() {
        topics = new ArrayList<>();
        topicsAdapter = new TopicAdapter(this, R.layout.item_chat, topics);
        topicsList.setAdapter(topicsAdapter);
    }

    /**
     * Creates a fresh task for each request; earlier requests are not cancelled here.
     */
    private void requestUrl(String link) {
        ChatJsonTask wt = new ChatJsonTask(this, link);
        wt.execute();
    }

    private void loadTopics() {

        String link;
        // The query carries the account, the current language, the app variant and a fixed
        // version_api=2.
        link = AppUtils.getApiUrl(this) + "get_chat_topics.php?account=" + AppUtils.getAccount(this)+ "&locale=" + AppUtils.language+ "&version=" + AppUtils.getAppVariant() + "&version_api=2";
        requestUrl(link);
    }


    /**
     * Меняет загрузку страниц при скроле
     */
    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // если позиция списка = 0
                int threshold = 1;
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (topicsList.getFirstVisiblePosition() < threshold) {
                        loadTopics();
                    }
                }
            }
        };
    }

    /**
     * Проверяет наличие нового сообщения в чате
     */
    public void registerStatusReceiver() {
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("status");

                // getResultExtras(true) creates the bundle if the ordered broadcast has none, so
                // check_active can always send back this screen's active flag.
                Bundle results = getResultExtras(true);

                // Every broadcast to this action needs a status extra, because calling equals on a
                // null status throws.
                if (status.equals("check_active")) {
                    results.putBoolean("active", active);
                }
                if (status.equals("receive_message")) {
                    loadTopics();
                }

            }
        };

        // Registered in onCreate and removed in onDestroy, so the receiver keeps listening while
        // the screen is paused; the active flag lets senders tell whether it is in front.
        IntentFilter statusIntentFilter = new IntentFilter("ru.aldevo2.chat_topics");
        registerReceiver(statusReceiver, statusIntentFilter);
    }


    public void showTopics(String result) {

        // Empty text counts as a connection failure: the error panel appears and the current list
        // stays. result must not be null.
        if (result.equals("")) {
            connectionErrorLayout.setVisibility(View.VISIBLE);
            return;
        } else {
            connectionErrorLayout.setVisibility(View.GONE);
        }

        ArrayList<Summary> newTopics;
        try {
            newTopics = new ArrayList<>();

            JSONObject resultObject;
            resultObject = new JSONObject(result);

            // message is read as text and parsed a second time to get the topic array.
            JSONArray jArray = new JSONArray(resultObject.getString("message"));
            // An empty array leaves the old topics on screen, and a missing field or bad JSON
            // jumps to the catch before topics is touched, which also keeps the old list.
            if (jArray.length() > 0) {
                for (int j = 0; j < jArray.length(); j++) {
                    JSONObject obj = jArray.getJSONObject(j);
                    Summary s = new Summary();
                    s.setId(obj.getString("id"));
                    s.setName(obj.getString("name"));
                    s.setDescription(obj.getString("description"));
                    s.setUnreadCount(obj.getInt("count_unread"));
                    s.setNotify(obj.getInt("is_notify"));
                    s.setViewsAll(obj.getInt("count_views_all"));
                    s.setSubscribers(obj.getInt("count_subscribers"));
                    newTopics.add(s);
                }

                // получаем позицию списка, чтобы вернуть ее после обновления адаптера
                final int firstVisible = topicsList.getFirstVisiblePosition();

                // Pixel offset of the first visible row, or 0 when no row is laid out; for
                // example, first visible 3 with top -20 is restored as row 3 shifted up 20 px.
                View v = topicsList.getChildAt(0);
                final int scrollTop = (v == null) ? 0 : v.getTop();

                // вставляем данные и обновляем адаптер
                // Cleared only once every topic has parsed, so inserting at index 0 leaves the
                // list equal to the new topics, in server order.
                topics.clear();
                topics.addAll(0, newTopics);
                topicsAdapter.notifyDataSetChanged();

                // restore the position of listview
                topicsList.post(new Runnable() {
                    public void run() {
                        topicsList.setSelectionFromTop(firstVisible, scrollTop);
                    }
                });
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleChanger so that resources load in the locale chosen in
        // the app.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            // The result is only logged; nothing is read from data.
            Log.i("TAG", "Nothing happened");
        }
    }

    @Override
    public void onClick(View view) {
        // Retry hides the error panel and sends the request again; showTopics shows the panel
        // again if the response is empty.
        if (view.getId() == R.id.btnConnectionError){
            connectionErrorLayout.setVisibility(View.GONE);
            loadTopics();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_topics);

        MyApp.showInterstitialAd();

        // set up the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        topicsList = (ListView) findViewById(R.id.list);
        setupAdapter();

        // далее загрузка, отоброжение и закрузка новых данных
        loadTopics();

        // добавляем слушатели кликов и скролинга списка
        topicsList.setOnScrollListener(createScrollListener());
        topicsList.setOnItemClickListener(new TopicClickListener());


        // получаем данные, полученные с сервера (ответы в ленте)
        registerStatusReceiver();

        connectionErrorLayout = (LinearLayout) findViewById(R.id.llConnectionError);
        retryButton = (Button) findViewById(R.id.btnConnectionError);
        retryButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tvTitleHeader);


        // если пришла ссылка на отправку картинки
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                sharedImageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                titleView.setText(R.string.choose_topic);
            }
        }


        // если передают параметры для редактирования темы фото
        parentId = intent.getStringExtra("id");
        parentPosition = intent.getIntExtra("position", -1);
        if (parentId != null && !parentId.equals("")) {
            titleView.setText(R.string.choose_topic);
        }


        RelativeLayout rlRoot;
        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

        // The skin background is applied only for app variant 2.
        if (AppUtils.getAppVariant() == 2) {
            AppUtils.applySkinBackground(rlRoot);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_chat_topics, menu);

        return true;
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, so the receiver is released when the
        // activity is destroyed.
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.settings) {
            startActivity(new Intent(getApplicationContext(),UserActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call so that broadcasts see the screen as inactive as soon
        // as pausing starts.
        active = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        active = true;
        // Reloads on every return to the screen, so unread counts are refreshed after visiting
        // subtopics.
        loadTopics();
        super.onResume();
    }
}
