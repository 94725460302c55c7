/*
 * Shows a chat user's profile in a collapsing header, with a horizontal strip of that user's
 * photos from one topic. onCreate reads the user, topic, avatar URL and title from the intent,
 * loads the avatar into two image views and starts UserInfoTask, whose deliverResult hands the
 * profile JSON to loadKids. loadKids fills the nick, birthday, locality and up to four child
 * slots, then requests the photos through ChatJsonTask. parsePhotos turns the photo response into
 * the strip, and onActivityResult can replace that list later. App bar offsets drive fades of the
 * title block and the toolbar nick.
 */
package ru.aldevo.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.franmontiel.localechanger.LocaleChanger;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldevo.adapter.HorizontalPhotoAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.sync.ChatJsonTask;
import ru.aldevo.sync.UserInfoTask;
import ru.aldevo.model.Config;
import ru.aldevo.model.Measure;
import ru.aldevo.util.AppUtils;

public class ChatUserActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Kept so that the anonymous listeners can pass the activity to AppUtils.openSlideshow.
     */
    Context context;

    private Toolbar toolbar;
    private TextView nickTitleView;
    private TextView nickView;
    private CircleImageView avatarView;
    private ImageView coverView;
    private AppBarLayout appBar;
    private LinearLayout titleLayout;

    private TextView birthView;
    private TextView localityView;

    private String userId;
    private String topicId;
    private RecyclerView photosRecycler;
    private HorizontalPhotoAdapter photosAdapter;
    private ArrayList<Config> photos;
    public final int type = 1;
    /**
     * The birthday arrives as yyyy-MM-dd and is shown as dd.MM.yyyy; for example, 2015-03-07
     * becomes 07.03.2015.
     */
    final SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy",Locale.getDefault());
    final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
    private TextView photosHeaderView;

    /**
     * Both flags record the last fade applied, so each fade runs once per threshold crossing
     * rather than on every offset callback.
     */
    private boolean headerCollapsed = false;
    /**
     * Starts true while the title block is shown and becomes false once the block has faded out.
     */
    private boolean titleHidden = true;
    /**
     * Set from each photo response and passed to the slideshow when a strip photo is tapped.
     */
    private Boolean isMyPhotos = false;

    private void bindViews() {
        nickTitleView = (TextView) findViewById(R.id.tvNick);
        nickView = (TextView) findViewById(R.id.tvNick2);
        birthView = (TextView) findViewById(R.id.tvBirth);
        localityView = (TextView) findViewById(R.id.tvLocality);
        photosHeaderView = (TextView) findViewById(R.id.tvHeaderPhotos);


        avatarView = (CircleImageView) findViewById(R.id.circle_image);
        coverView = (ImageView) findViewById(R.id.main_imageview_placeholder);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleLayout = (LinearLayout) findViewById(R.id.main_linearlayout_title);
        appBar = (AppBarLayout) findViewById(R.id.main_appbar);
    }

    /**
     * Fades the title block out once the bar is at least 30% collapsed and back in below that.
     */
    private void updateTitleVisibility(float percentage) {
        if(percentage >= 0.3f){
            if (titleHidden) {
                fadeView(titleLayout, 200, View.INVISIBLE);
                titleHidden = false;
            }
        }
        else {
            if (!titleHidden) {
                fadeView(titleLayout, 200, View.VISIBLE);
                titleHidden = true;
            }
        }

    }

    /**
     * Fades the toolbar nick in at 90% collapse or more and out below that, so between 30% and 90%
     * neither title is shown.
     */
    private void updateHeader(float percentage) {
        if(percentage >= 0.9f){
            if (!headerCollapsed) {
                fadeView(nickTitleView, 200, View.VISIBLE);
                headerCollapsed = true;
            }
        }
        else {
            if (headerCollapsed) {
                fadeView(nickTitleView, 200, View.INVISIBLE);
                headerCollapsed = false;
            }
        }

    }

    /**
     * Changes only alpha: fill-after keeps the final alpha while the view's visibility flag stays
     * as it was, so a faded view still takes up space. Any value other than VISIBLE fades out.
     */
    public static void fadeView(View view, long duration, int visibility){
        AlphaAnimation anim;
        if (visibility == View.VISIBLE) {
            anim = new AlphaAnimation(0.0f, 1.0f);
        }
        else {
            anim = new AlphaAnimation(1.0f, 0.0f);
        }
        anim.setDuration(duration);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // i runs from 0 when expanded to minus the scroll range when collapsed, which gives 0 to
        // 1; for example, range 400 and offset -120 give 0.3, enough to hide the title block. A
        // range of 0 with offset 0 gives NaN, which fails both thresholds and counts as expanded.
        float percentage = (float)Math.abs(i) / (float)maxScroll;
        updateTitleVisibility(percentage);
        updateHeader(percentage);
    }

    /**
     * Gets the user info task's result. If the task failed, o is null, the profile fields stay
     * unfilled, and only the photos load.
     */
    private void loadKids(JSONObject o) {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlChildren);

        // спрячем все
        for (int i = 1; i <= 4; i++) {
            ImageView iv = (ImageView) rl.findViewWithTag("ivKid" + Integer.toString(i));
            if (iv != null) {
                iv.setVisibility(View.GONE);
            }

            TextView tv = (TextView) rl.findViewWithTag("tvKid" + Integer.toString(i));
            if (tv != null) {
                tv.setVisibility(View.GONE);
                tv.setText("");
            }
        }


        if (o != null) {
            try {
                // основные данные:
                nickTitleView.setText(o.getString("nick"));
                nickView.setText(o.getString("nick"));
                String d = "";
                String ds = o.getString("birthday");
                // An empty string or the text "null" leaves the date blank after its label.
                if (!ds.equals("")&&!ds.equals("null")) {
                    Date date = isoDateFormat.parse(ds);
                    d = dayFormat.format(date);
                }
                birthView.setText(getString(R.string.birthday) + ": " + d);
                localityView.setText(getString(R.string.locality) + ": " + o.getString("locality"));

                // массив детей
                JSONArray jArray;
                ArrayList<Measure> children = new ArrayList<>();
                // children is read as text first so that an empty string skips the list; any other
                // value must parse as an array, and "[]" gives no children.
                if (!o.getString("children").equals("")) {
                    jArray = o.getJSONArray("children");
                    for (int j = 0; j < jArray.length(); j++) {
                        JSONObject obj = jArray.getJSONObject(j);
                        // Each part is dropped when its value is "0"; otherwise it gets a leading
                        // space and its unit, and years above 4 use the y5 unit. For example, y=2,
                        // m=3, d=0 gives " 2<y> 3<m>", which is trimmed to "2<y> 3<m>".
                        String y = obj.getString("y")
                                .equals("0") ? "" : " " + obj.getString("y") + (obj.getInt("y") > 4 ? getString(R.string.y5)
                                : getString(R.string.y));
                        String m = obj.getString("m")
                                .equals("0") ? "" : " " + obj.getString("m") + getString(R.string.m);
                        String d_ = obj.getString("d")
                                .equals("0") ? "" : " " + obj.getString("d") + getString(R.string.d);

                        String s = y
                                + m
                                + d_;
                        s = s.trim();

                        Measure child = new Measure();
                        child.setId(obj.getInt("id"));
                        child.setBirthday(obj.getString("birthday"));
                        child.setSex(obj.getInt("sex"));
                        child.setName(obj.getString("name"));
                        child.setAge(s);
                        children.add(child);
                    }
                }

                // пишем данные детей в их участки
                int k = 0;
                // Children fill the slots in server order starting at 1; a child with no tagged
                // views for its slot is skipped by the null checks.
                for (Measure ch : children) {
                    k = k + 1;

                    ImageView iv = (ImageView) rl.findViewWithTag("ivKid" + Integer.toString(k));
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                        int image_id = R.drawable.bl_icon_chat_babyboy;
                        // sex 1 shows the boy icon, and every other value shows the girl icon.
                        if (ch.getSex() != 1) {
                            image_id = R.drawable.bl_icon_chat_babygirl;
                        }
                        iv.setImageResource(image_id);
                    }

                    TextView tv = (TextView) rl.findViewWithTag("tvKid" + Integer.toString(k));
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                        // Shows the name alone when the age string is empty, and otherwise the
                        // name, a comma and the age.
                        String kidInfo = ch.getName() + (ch.getAge().equals("") ? "" : ", " + ch.getAge());
                        tv.setText(kidInfo);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } // if o != null


        // Runs whether or not the profile parsed, so the photos load even when o is null.
        loadPhotos(AppUtils.getApiUrl(this)+"get_chat_photos.php");

    }


    // Загружаем фото
    public void loadPhotos(String link) {
        //Call AsynTask to perform network operation on separate thread
        link += "?account=" + AppUtils.getAccount(this) + "&id_user=" + userId + "&id_topic=" + topicId;

        ChatJsonTask wt = new ChatJsonTask(this, link);
        wt.execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //noinspection ResourceType
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    public void parsePhotos(String result) {

        // An empty response leaves the strip unchanged.
        if (result.equals("")) {
            return;
        }

        try {
            JSONObject resultObject;
            resultObject = new JSONObject(result);

            // data is read as text and parsed again into the photo array.
            JSONArray jArray = new JSONArray(resultObject.getString("data"));
            // Updated even when the array turns out to be empty.
            isMyPhotos = (resultObject.getInt("is_my_photos") == 1);
            if (jArray.length() > 0) {

                // The recycler gets its layout manager and adapter only here, with a fresh list
                // each time, so it stays blank until a non-empty response arrives, and each such
                // response replaces the previous photos.
                photos = new ArrayList< >();
                photosAdapter = new HorizontalPhotoAdapter(this, photos);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                photosRecycler.setLayoutManager(mLayoutManager);
                photosRecycler.setAdapter(photosAdapter);
                photosAdapter.notifyDataSetChanged();

                for (int j = 0; j < jArray.length(); j++) {
                    JSONObject obj = jArray.getJSONObject(j);

                    Config c = new Config();

                    // src is a relative path; the full image URL is the API base plus images/chat/
                    // plus src.
                    String imageUrl =   AppUtils.getApiUrl(this) + "images/chat/" + obj.getString("src");

                    c.setId(obj.getString("id")); // id
                    c.setMessage(AppUtils.firstNonNull(obj.getString("message"), "")); //comment
                    c.setImage(imageUrl); // small image
                    c.setDate(obj.getString("date_edit")); // date
                    c.setLiked(obj.getInt("heart") == 1); // is_like
                    c.setLikes(obj.getInt("likes")); // count_like
                    c.setHidden(obj.getInt("is_hidden") == 1); // is hidden
                    c.setAnswerCount(obj.getInt("count_answers")); // count_answers
                    c.setTopicId(obj.getInt("id_topic")); // id_topic

                    photos.add(c);

                }


                photosAdapter.notifyDataSetChanged();

                // The header shows the photo count; for example, three photos give the label
                // followed by 3.
                photosHeaderView.setText(getString(R.string.diary_photos) + " " + photos.size());

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 1 matches the last argument that the strip tap passes to openSlideshow,
        // while the avatar passes -1. data must carry a "bundle" extra holding an "images" list,
        // which replaces photos and gets a new adapter on the existing layout manager.
        if(resultCode == Activity.RESULT_OK && requestCode == 1){
            Bundle bundle = data.getBundleExtra("bundle");
            photos = (ArrayList<Config>) bundle.getSerializable("images");
            photosAdapter = new HorizontalPhotoAdapter(this, photos);
            photosRecycler.setAdapter(photosAdapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_user);

        context = this;

        bindViews();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        Intent intent = getIntent();
        final String imageUrl = intent.getStringExtra("image_url");
        final String title = intent.getStringExtra("title");
        userId = intent.getStringExtra("id_user");
        topicId = intent.getStringExtra("id_topic");


        appBar.addOnOffsetChangedListener(this);

        // A zero-length fade hides the toolbar nick at once, which matches headerCollapsed
        // starting false.
        fadeView(nickTitleView, 0, View.INVISIBLE);

        Picasso.with(getApplicationContext())
                .load(imageUrl)
                .into(avatarView);

        // The avatar slideshow gets a one-item list holding only the image URL and starts at index
        // 0.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config c = new Config();
                c.setImage(imageUrl);
                ArrayList<Config> data = new ArrayList<>();
                data.add(c);
                AppUtils.openSlideshow((Activity) context, view, title, 0, false, data, -1);
            }
        });

        Picasso.with(getApplicationContext())
                .load(imageUrl)
                .into(coverView);




        photos = new ArrayList<>();
        photosAdapter = new HorizontalPhotoAdapter(this, photos);
        // Must be found before the touch listener below is attached and before parsePhotos runs.
        photosRecycler = (RecyclerView) findViewById(R.id.recycler_view);


        photosRecycler.addOnItemTouchListener(new HorizontalPhotoAdapter.RecyclerItemClickListener(getApplicationContext(), photosRecycler, new HorizontalPhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // перехватывается в onClick
            }

            @Override
            public void onClick(View view, int position) {
                // Reads photos and isMyPhotos at tap time, so it uses whichever list parsePhotos
                // or onActivityResult set last.
                AppUtils.openSlideshow((Activity) context, view, title, position, isMyPhotos, photos, 1);
            }

        }));


        // The anonymous subclass routes the task's result into loadKids; the profile is fetched
        // once each time the activity is created.
        new UserInfoTask(this, userId) {
            @Override
            protected void deliverResult(JSONObject data) {
                loadKids(data);
            }
        }.execute();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }




}
