/*
 * Shows a full-screen, swipeable pager of the images passed in the launching intent, with overlay
 * controls for likes, hiding, sharing and opening answers for the current image. onCreate reads
 * the list, the start position and an own-photos flag, wires the adapter and page listener, then
 * binds the overlay for the start page. Each page selection rebinds the overlay so its listeners
 * act on that page's Config. Like and hide taps change that Config in place, store the whole list
 * as the activity result, and send the matching request on a new thread. The enter transition is
 * postponed in onCreate and started once Picasso finishes loading the image at the current
 * position.
 */
package ru.aldevo.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.franmontiel.localechanger.LocaleChanger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.chat.ChatActivity;
import ru.aldevo.model.Config;
import ru.aldevo.sync.ChatHideRequest;
import ru.aldevo.sync.ChatLikeRequest;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.AssetHelper;
import ru.aldevo.util.ViewAnimations;

public class SlideshowDialogActivity extends AppCompatActivity {
    private String TAG = SlideshowDialogActivity.class.getSimpleName();
    /**
     * Read from the intent's "bundle" extra in onCreate; the same list object, with any like or
     * hide changes made here, is returned through setResultWithImages.
     */
    private ArrayList<Config> images;

    private ExtendedViewPager viewPager;
    private SlideshowPagerAdapter adapter;
    private Toolbar toolbar;
    private TextView titleText;
    private TextView descriptionText;
    private TextView countText;
    private TextView likesText;
    private ImageView shareIcon;
    private ImageView heartIcon;
    private ImageView hiddenIcon;
    private ImageButton answersButton;
    private TextView answersText;

    private Context context;

    /**
     * The two UI modes; a tap on an image switches uiMode between them and fades the overlay
     * controls accordingly.
     */
    private final int modeDefault = 1;
    private final int modeImmersive = 2;
    private int uiMode = modeDefault;

    /**
     * When false the hide toggle stays gone even if a Config carries a hidden flag.
     */
    private boolean isMyPhotos = false;

    /**
     * Index of the page on screen; set from the "position" extra and by onPageSelected, and
     * compared by the Picasso callbacks to decide which load starts the transition.
     */
    private int position = 0;

    static {
        // Runs once when the class loads, letting AppCompat inflate vector drawables from
        // resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void refreshPage(){

    }

    /**
     * Jumps without animation, then binds the overlay using the position field rather than pos.
     */
    private void setPage(int pos) {
        viewPager.setCurrentItem(pos, false);
        bindPage(position);
        refreshPage();
    }

    /**
     * A null flag or a non-owner view hides the icon; otherwise eye_02 marks a hidden image and
     * eye_01 a visible one.
     */
    private void updateHiddenIcon(Boolean checked) {
        if (!isMyPhotos || (checked == null)) {
            hiddenIcon.setVisibility(View.GONE);
            return;
        }
        hiddenIcon.setVisibility(View.VISIBLE);
        if (checked) {
            hiddenIcon.setImageResource(R.drawable.bl_icon_chat_eye_02);
        } else {
            hiddenIcon.setImageResource(R.drawable.bl_icon_chat_eye_01);
        }
    }

    /**
     * A null heartOn hides both heart and count. Otherwise likes is unboxed for the comparison, so
     * it must be non-null; 3 shows "3", while 0 or less shows empty text.
     */
    private void updateHeartAndLikes(Boolean heartOn, Integer likes) {
        if (heartOn == null) {
            heartIcon.setVisibility(View.GONE);
            likesText.setVisibility(View.GONE);
            return;
        }
        heartIcon.setVisibility(View.VISIBLE);
        likesText.setVisibility(View.VISIBLE);
        if (heartOn) {
            heartIcon.setImageResource(R.drawable.bl_icon_chat_heart_02);
        } else {
            heartIcon.setImageResource(R.drawable.bl_icon_chat_heart_01);
        }
        likesText.setText(likes > 0? Integer.toString(likes) : "");
    }

    /**
     * Null hides the button and its count; a count of 0 shows the button with empty text, 7 shows
     * "7".
     */
    private void updateAnswers(Integer count) {
        if ((count == null)) {
            answersButton.setVisibility(View.GONE);
            answersText.setVisibility(View.GONE);
            return;
        }
        answersButton.setVisibility(View.VISIBLE);
        answersText.setVisibility(View.VISIBLE);
        answersText.setText(count > 0? Integer.toString(count) : "");
    }

    /**
     * Uses the same keys onCreate reads, so the caller can unpack the result the same way; called
     * after every change so going back returns the updated flags.
     */
    private void setResultWithImages() {
        // set the new data in result intent
        Intent i = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable("images", images);
        i.putExtra("bundle", extras);
        setResult(RESULT_OK, i);
    }

    private void bindPage(int position) {
        // For position 0 in a list of 5 this reads "1", the localized "of" string, then "5".
        countText.setText((position+1) + " " + getString(R.string.of) + " " + images.size());
        final Config config = images.get(position);
        updateHeartAndLikes(config.isLiked(), config.getLikes());
        updateAnswers(config.getAnswerCount());

        // Listeners are replaced on each bind, so every tap acts on the Config of the page
        // currently bound.
        heartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag first, then adjusts the count by the new state: 4 likes becoming
                // liked gives 5, un-liking gives 4 again. isLiked is unboxed here, so it must be
                // non-null, which holds while the heart is visible.
                config.setLiked(!config.isLiked());
                final int likesDiff = (config.isLiked()? 1 : -1);
                config.setLikes(config.getLikes() + likesDiff);
                ViewAnimations.pulse(v, config.isLiked());
                setResultWithImages();
                updateHeartAndLikes(config.isLiked(), config.getLikes());
                // The screen and the result are updated before the request; the thread reads the
                // liked state when it runs.
                final Thread thread1 = new Thread(new Runnable() {
                    public void run() {
                        ChatLikeRequest request = new ChatLikeRequest(config.getId(), config.isLiked());
                        request.send(SlideshowDialogActivity.this);
                    }
                });
                thread1.start();
            }
        });

        updateHiddenIcon(config.isHidden());

        hiddenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the heart: flip, store result, redraw, toast, then send the new
                // hidden state on its own thread.
                config.setHidden(!config.isHidden());
                setResultWithImages();
                updateHiddenIcon(config.isHidden());
                showHiddenToast(config.isHidden());
                final Thread thread1 = new Thread(new Runnable() {
                    public void run() {
                        ChatHideRequest request = new ChatHideRequest(config.getId(), config.isHidden());
                        request.send(SlideshowDialogActivity.this);
                    }
                });
                thread1.start();
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssetHelper.shareImage(context, config.getImage());
            }
        });

        // The description is shown only when the message is non-null, non-empty and not the
        // literal text "null".
        if ((config.getMessage() != null) && !config.getMessage().equals("") && !config.getMessage().equals("null")) {
            descriptionText.setText(config.getMessage());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        answersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("id_topic", config.getTopicId());
                // The id is parsed as an int, so a non-numeric id throws NumberFormatException
                // here.
                intent.putExtra("id_parent", Integer.parseInt(config.getId()));
                intent.putExtra("name_topic", config.getMessage());
                // The user name passed on is whatever the title view shows, taken from the "title"
                // extra.
                intent.putExtra("name_user", titleText.getText());
                intent.putExtra("last_id", 0);
                intent.putExtra("count_unread", 0);
                context.startActivity(intent);
            }
        });
    }

    private void showHiddenToast(Boolean checked) {
        int resId = checked? R.string.chat_hidden_on : R.string.chat_hidden_off;
        String message = getString(resId);
        AppUtils.showToast(this, message);
    }

    /**
     * Runs when entering immersive mode and applies ViewAnimations.fadeOut to every overlay view;
     * the hide toggle is included only for own photos, matching updateHiddenIcon.
     */
    private void showControls() {
        ViewAnimations.fadeOut(titleText, true);
        ViewAnimations.fadeOut(descriptionText, true);
        ViewAnimations.fadeOut(countText, true);
        ViewAnimations.fadeOut(likesText, true);
        ViewAnimations.fadeOut(heartIcon, true);
        ViewAnimations.fadeOut(shareIcon, true);
        ViewAnimations.fadeOut(answersButton, true);
        ViewAnimations.fadeOut(answersText, true);
        if (isMyPhotos) {
            ViewAnimations.fadeOut(hiddenIcon, true);
        }
    }

    /**
     * Runs when returning to default mode and applies ViewAnimations.fadeIn to the same set of
     * views as showControls.
     */
    private void hideControls() {
        ViewAnimations.fadeIn(titleText, true);
        ViewAnimations.fadeIn(descriptionText, true);
        ViewAnimations.fadeIn(countText, true);
        ViewAnimations.fadeIn(likesText, true);
        ViewAnimations.fadeIn(heartIcon, true);
        ViewAnimations.fadeIn(shareIcon, true);
        ViewAnimations.fadeIn(answersButton, true);
        ViewAnimations.fadeIn(answersText, true);
        if (isMyPhotos) {
            ViewAnimations.fadeIn(hiddenIcon, true);
        }
    }

    //ViewPager
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener () {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            // The field is set before binding so later Picasso callbacks compare against the
            // selected page.
            position = pos;
            bindPage(position);
            refreshPage();
        }
    };

    //Adapter
    public class SlideshowPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Builds one Scrollable per page; its click handler toggles uiMode for the whole
            // activity.
            final Config config = images.get(position);
            final Scrollable content = new Scrollable(container.getContext());
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (uiMode) {
                        case modeDefault:
                            uiMode = modeImmersive;
                            showControls();
                            break;
                        case modeImmersive:
                            uiMode = modeDefault;
                            hideControls();
                            break;
                        default:
                            break;
                    }
                }
            });

            final String path = config.getImage();
            final File file = new File(path);
            RequestCreator c;
            // An existing local file is loaded through a file URI and skips the network cache; any
            // other path is passed to Picasso as is and skips the memory cache.
            if (file.isFile()) {
                c = Picasso.with(context).load(Uri.fromFile(file));
            } else {
                c = Picasso.with(context).load(path);
            }
            if (!file.isFile()) c.memoryPolicy(MemoryPolicy.NO_CACHE);
            else c.networkPolicy(NetworkPolicy.NO_CACHE);
            c.noFade();
            c.into(content, new Callback() {
                @Override
                public void onSuccess() {
                    Log.d("Picasso", "loaded successfully " + path);
                    // Only the page at the current position starts the postponed transition, and
                    // it does so on error too, so a failed load still lets the screen appear.
                    if (position == SlideshowDialogActivity.this.position) supportStartPostponedEnterTransition();
                }

                @Override
                public void onError() {
                    Log.d("Picasso", "loading error " + path);
                    if (position == SlideshowDialogActivity.this.position) supportStartPostponedEnterTransition();
                }
            });

            // The view itself is the page key, which is why isViewFromObject compares by identity
            // and destroyItem removes the object as a View.
            container.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return content;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleChanger so strings load in the locale it manages.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_image_slider);
        // Started again from the Picasso callback for the current page.
        supportPostponeEnterTransition();

        context = this;
        viewPager = (ExtendedViewPager) findViewById(R.id.viewpager);
        titleText = (TextView) findViewById(R.id.tvTitle);
        descriptionText = (TextView) findViewById(R.id.tvDescription);
        countText = (TextView) findViewById(R.id.tvCount);
        likesText = (TextView) findViewById(R.id.tvLikes);
        heartIcon = (ImageView) findViewById(R.id.ivHeart);
        hiddenIcon = (ImageView) findViewById(R.id.ivHidden);
        shareIcon = (ImageView) findViewById(R.id.ivShare);
        answersButton = (ImageButton) findViewById(R.id.ibAnswers);
        answersText = (TextView) findViewById(R.id.tvAnswers);

        // get the title and images from bundle
        Intent intentIn = getIntent();
        titleText.setText(intentIn.getStringExtra("title"));
        // Missing extras fall back to page 0 and a non-owner view; the "bundle" extra itself must
        // be present or the next lines throw.
        position = intentIn.getIntExtra("position", 0);
        isMyPhotos = intentIn.getBooleanExtra("is_my_photos", false);

        Bundle bundle = intentIn.getBundleExtra("bundle");
        images = (ArrayList<Config>) bundle.getSerializable("images");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Drawable iconBack = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeAsUpIndicator(iconBack);

        adapter = new SlideshowPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // On API 21 and later the pager gets the shared transition name so the enter transition
        // can match it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ViewCompat.setTransitionName(viewPager, getString(R.string.image_transition));
        // Binds the overlay for the start page, since the listener is only told about later
        // selections.
        setPage(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closing keeps any result already stored by setResultWithImages; with no changes no
        // result is set here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
