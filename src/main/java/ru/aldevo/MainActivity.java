/*
 * Runs the app's home screen: twelve image buttons open content, diary, chat, settings, feedback
 * and share screens, and a start-up gate decides what happens first. onCreate opens the database,
 * then either shows the privacy screen, the data-collection dialog, or calls startup. startup
 * applies the skin and builds the progress handler, then either starts an account sync or loads
 * posts. The sync runs (runFullSync, and uploadDiary followed by runInitialLoading) call sync
 * helpers in a fixed order on a worker thread, report each step through progressHandler to the
 * shared LoadingDialog, and finish on the UI thread. Results of child screens return through
 * onActivityResult, which continues that flow.
 */
package ru.aldevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.franmontiel.localechanger.LocaleChanger;
import com.franmontiel.localechanger.utils.ActivityRecreationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import ru.aldevo.aldevoII.R;
import ru.aldevo.chat.ChatTopicsActivity;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.diary.DiaryActivity;
import ru.aldevo.dialog.LoadingDialog;
import ru.aldevo.feedback.FeedbackActivity;
import ru.aldevo.feedback.FeedbackUsersActivity;
import ru.aldevo.intro.MyIntroActivity;
import ru.aldevo.manager.SkinManager;
import ru.aldevo.model.SkinItem;
import ru.aldevo.model.StopwatchManager;
import ru.aldevo.model.Theme;
import ru.aldevo.posts.PostContentActivity;
import ru.aldevo.posts.PostsActivity;
import ru.aldevo.posts.PostsMonthActivity;
import ru.aldevo.posts.PostsSearchActivity;
import ru.aldevo.privacy.PrivacyContentActivity;
import ru.aldevo.settings.SettingsAppActivity;
import ru.aldevo.signin.FirebaseSignInActivity;
import ru.aldevo.sync.ChildSync;
import ru.aldevo.sync.GetChildren;
import ru.aldevo.sync.EventSync;
import ru.aldevo.sync.GetEvents;
import ru.aldevo.sync.GetEventsMy;
import ru.aldevo.sync.GetFeedback;
import ru.aldevo.sync.GetNorms;
import ru.aldevo.sync.NoteSync;
import ru.aldevo.sync.GetNotes;
import ru.aldevo.sync.PaymentSync;
import ru.aldevo.purchase.PayService;
import ru.aldevo.sync.GetPhotos;
import ru.aldevo.sync.PhotoSync;
import ru.aldevo.sync.PostSync;
import ru.aldevo.sync.RateSync;
import ru.aldevo.sync.RegisterDeviceTask;
import ru.aldevo.sync.GetRates;
import ru.aldevo.sync.GetTeeth;
import ru.aldevo.sync.TeethSync;
import ru.aldevo.sync.VaccinationSync;
import ru.aldevo.sync.GetVaccinations;
import ru.aldevo.util.AppUtils;

/**
 * Serves as the click listener for all twelve buttons, so onClick tells them apart by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can inflate
        // vector drawables from resources for every view this screen creates.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Replaced by each initDatabase call; db is the open handle taken from this helper, and both
     * are closed after the reset in runInitialLoading and at the end of runFullSync.
     */
    private BabyDatabase dbHelper;
    private SQLiteDatabase db;

    private ImageButton ib1, ib2, ib3, ib4, ib5, ib6, ib7, ib8, ib9, ib10, ib11, ib12;

    private RelativeLayout mainLayout;
    private ImageView ivBackgroundTop, ivBackgroundBottom, ivLogo;

    /**
     * Shared by both sync runs and the progress handler; uploadDiary always builds a new one,
     * while runFullSync reuses an existing one.
     */
    private LoadingDialog ld;
    private Handler progressHandler;
    /**
     * isPostsLoading is set by startFullSync and cleared when runInitialLoading completes;
     * isFirstLoading comes from the "is_first_loading" preference and decides whether runFullSync
     * shows the dialog.
     */
    private boolean isPostsLoading, isFirstLoading;

    // request codes for startActivityForResult
    private final int
            REQUEST_SETTINGS = 1,
            REQUEST_PRIVACY = 2,
            REQUEST_DIARY = 3,
            REQUEST_CHAT = 4,
            REQUEST_SIGN_IN = 5,
            REQUEST_CONTENT = 6;
    /**
     * Continues the numbering of the private codes, so every request code in onActivityResult's
     * switch stays distinct.
     */
    public final int
            REQUEST_INTRO = 7,
            REQUEST_FEEDBACK = 8;

    /**
     * Holds the request code of the last returning screen, so a sync that started in between can
     * open that screen once it completes.
     */
    private int pendingRequestCode = 0;

    // progress handler messages: -1 closes the dialog, the rest index R.array.statuses_main
    private final int
            STATUS_FINISHED = -1,
            STATUS_PROFILE = 0,
            STATUS_CHILDREN = 1,
            STATUS_PHOTOS = 2,
            STATUS_VACCINATIONS = 3,
            STATUS_NORMS = 4,
            STATUS_RATES = 5,
            STATUS_NOTES = 6,
            STATUS_FEEDBACK = 7,
            STATUS_EVENTS = 8,
            STATUS_TEETH = 9;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before it reaches super, so every resource lookup in this
        // activity uses the locale chosen through LocaleChanger.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.main);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        ivBackgroundTop = (ImageView) findViewById(R.id.ivBackgroundTop);
        ivBackgroundBottom = (ImageView) findViewById(R.id.ivBackgroundBottom);
        ivLogo = (ImageView) findViewById(R.id.ivLogo);

        ib1 = (ImageButton) findViewById(R.id.ib1);
        ib2 = (ImageButton) findViewById(R.id.ib2);
        ib3 = (ImageButton) findViewById(R.id.ib3);
        ib4 = (ImageButton) findViewById(R.id.ib4);
        ib5 = (ImageButton) findViewById(R.id.ib5);
        ib6 = (ImageButton) findViewById(R.id.ib6);
        ib7 = (ImageButton) findViewById(R.id.ib7);
        ib8 = (ImageButton) findViewById(R.id.ib8);
        ib9 = (ImageButton) findViewById(R.id.ib9);
        ib10 = (ImageButton) findViewById(R.id.ib10);
        ib11 = (ImageButton) findViewById(R.id.ib11);
        ib12 = (ImageButton) findViewById(R.id.ib12);

        ib1.setOnClickListener(this);
        ib2.setOnClickListener(this);
        ib3.setOnClickListener(this);
        ib4.setOnClickListener(this);
        ib5.setOnClickListener(this);
        ib6.setOnClickListener(this);
        ib7.setOnClickListener(this);
        ib8.setOnClickListener(this);
        ib9.setOnClickListener(this);
        ib10.setOnClickListener(this);
        ib11.setOnClickListener(this);
        ib12.setOnClickListener(this);

        // Shortcut codes 1 to 7 are consecutive but the buttons are not: codes 3 to 7 go to ib4,
        // ib5, ib9, ib10 and ib12. The registrations live in the SkinManager singleton until
        // onDestroy clears them.
        setupShortcut(1, ib1);
        setupShortcut(2, ib2);
        setupShortcut(3, ib4);
        setupShortcut(4, ib5);
        setupShortcut(5, ib9);
        setupShortcut(6, ib10);
        setupShortcut(7, ib12);

        ImageView ivPro = (ImageView) findViewById(R.id.ivPro);
        // Both badges start hidden; updateProBadges shows them only after the account flags are
        // known.
        ivPro.setVisibility(View.GONE);
        ImageView ivAdmin = (ImageView) findViewById(R.id.ivAdmin);
        ivAdmin.setVisibility(View.GONE);

        // Opens the database and creates missing tables before any branch below can start a sync.
        resetDatabase();

        // The order is privacy first, then data collection, then startup; each refusal path ends
        // in finish, so startup runs only after both consents.
        boolean privacyAccepted = AppUtils.isPrivacyAccepted(this);
        if (privacyAccepted) {
            Log.d("MainActivity", "privacyAccepted");
            boolean userDataCollectionAccepted = AppUtils.isUserDataCollectionAccepted(this);
            if (userDataCollectionAccepted)
                startup();
            else
                showUserDataDialog();
        } else {
            Log.d("MainActivity", "not privacyAccepted");
            openPrivacyScreen();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Event groups are fetched before the events themselves in both sync runs.
     */
    private void loadEventGroups() {
        GetEventsMy vs = new GetEventsMy();
        vs.sync(this);
    }

    private void loadEvents() {
        GetEvents es = new GetEvents();
        es.syncEvents(this);
    }

    private void uploadTeeth() {
        TeethSync ss = new TeethSync();
        ss.sync(this);
    }

    private void loadTeeth() {
        GetTeeth ss = new GetTeeth();
        ss.sync(this);
    }

    /**
     * Asynchronous: only the success listener is attached, so on failure no device registration
     * happens. On success the token and this activity go to a RegisterDeviceTask.
     */
    private void fetchPushToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();

                RegisterDeviceTask rdt = new RegisterDeviceTask(MainActivity.this, token);
                rdt.execute();
            }
        });
    }

    private void loadPhotos() {
        GetPhotos ds = new GetPhotos();
        ds.sync(this);
    }

    private void loadNorms() {
        GetNorms ns = new GetNorms();
        ns.syncNorms(this);
    }

    private void initAnalytics() {
        new com.d.a.e_2(this);
        com.d.a.e_2.e();
    }

    private void checkPlayServices() {
        isPlayServicesAvailable();
    }

    /**
     * The shared text is the store URL string with the application id appended; the chooser lets
     * the user pick the target app.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.url_play_market) + getPackageName());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_via)));
    }

    /**
     * The no-argument Handler binds to the looper of the creating thread. startup runs on the main
     * thread, so worker threads can post statuses and the dialog is still updated on the UI
     * thread. startup creates it before either sync run can post to it.
     */
    private void createProgressHandler() {
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // STATUS_FINISHED ends the run and closes the dialog; any other value indexes
                // R.array.statuses_main, so every value a sync thread sends must stay below that
                // array's length. Status text is shown only while isFirstLoading or isPostsLoading
                // is set.
                if (msg.what == STATUS_FINISHED) {
                    if (ld != null)
                        ld.dismiss();

                    ld.setMessage("test");
                } else {
                    if (isFirstLoading || isPostsLoading) {
                        // For example, msg.what = 3 (STATUS_VACCINATIONS) shows the fourth entry
                        // of R.array.statuses_main.
                        String message = getResources().getStringArray(R.array.statuses_main)[msg.what];
                        ld.setMessage(message);
                    }
                }
            }
        };
    }

    /**
     * When offline it returns at once, so the skin is not applied, the progress handler is not
     * created and neither posts nor a sync are started.
     */
    private void startup() {
        boolean isOnline = AppUtils.isOnline(this);
        if (!isOnline) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the key has never been written, as on a first launch; runFullSync
        // writes false once its run completes.
        isFirstLoading = preferences.getBoolean("is_first_loading", true);
        applyThemeResources();
        checkPlayServices();
        initAnalytics();
        createProgressHandler();

        // A changed account needs its data fetched again, so it takes the sync path; otherwise
        // only posts are loaded.
        boolean reloadBase = AppUtils.isAccountChangedPref(this);
        if (reloadBase) {
            Log.d("MainActivity", "reloadBase");
            startDataSync();
        } else {
            Log.d("MainActivity", "getPosts");
            loadPosts();
        }
    }

    /**
     * With no current skin the layout's own images stay. Otherwise the skin's normal, active and
     * disabled icons become the top background, bottom background and logo.
     */
    private void applyThemeResources() {
        Theme theme = SkinManager.getInstance().getCurrentSkin();
        if (theme == null)
            return;

        AppUtils.applySkinBackground(mainLayout);

        Drawable icon = theme.getNormalIcon();
        ivBackgroundTop.setImageDrawable(icon);

        icon = theme.getActiveIcon();
        ivBackgroundBottom.setImageDrawable(icon);

        icon = theme.getDisabledIcon();
        if (icon != null)
            ivLogo.setImageDrawable(icon);

        // Each item's label is resolved to a view id in this layout, so every label must name an
        // ImageButton here. Items without an icon keep the button's current image.
        for (SkinItem item : theme.getItems()) {
            int id = AppUtils.getResourceId(this, item.getLabel());
            ImageButton button = (ImageButton) findViewById(id);
            icon = item.getIcon();
            if (icon != null)
                button.setImageDrawable(icon);
        }
    }

    private void openPrivacyScreen() {
        Intent intent = new Intent(this, PrivacyContentActivity.class);
        startActivityForResult(intent, REQUEST_PRIVACY);
    }

    /**
     * The intro's result returns to onActivityResult as REQUEST_INTRO, which calls startup.
     */
    private void openIntro() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, MyIntroActivity.class);
                startActivityForResult(intent, REQUEST_INTRO);
            }
        })).start();
    }

    /**
     * SkinManager keeps the view under the given code until clearSlides runs in onDestroy.
     */
    private void setupShortcut(int code, View view) {
        SkinManager skinManager = SkinManager.getInstance();
        skinManager.registerSlideView(code, view);
    }

    /**
     * Receives the previous and the new language; after the base handling, language-bound content
     * is dropped and posts are fetched again.
     */
    @Override
    protected void onEvent(String lastLanguage, String language) {
        super.onEvent(lastLanguage, language);

        resetAndReload(lastLanguage, language);
    }

    /**
     * The cleared tables are the content stored per language (posts, vaccinations, events), so
     * nothing from the old language remains to be shown.
     */
    private void resetAndReload(String lastLanguage, String language) {
        dbHelper.resetLastPost();

        dbHelper.clearTable("posts");
        dbHelper.clearTable("vaccinations");
        dbHelper.clearTable("vaccinations_users");
        dbHelper.clearTable("events_groups");
        dbHelper.clearTable("events_templates");
        dbHelper.clearTable("events");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        // Both first-loading flags are set back to true, so PostSync and the next startup treat
        // the reload as a first load. last_locale records the language now in use.
        editor.putBoolean("is_first_post_loading", true);
        editor.putBoolean("is_first_loading", true);
        editor.putBoolean("is_locale_changed", false);
        editor.putString("last_locale", AppUtils.language);
        editor.apply();

        // The field must be true before loadPosts, which passes it on to PostSync.
        isFirstLoading = true;
        loadPosts();
    }

    /**
     * Returns false on any result other than SUCCESS: a resolvable problem shows Google's error
     * dialog with request code 9000, and any other problem closes the activity. checkPlayServices
     * ignores the return value, so only the dialog or finish has an effect.
     */
    private boolean isPlayServicesAvailable() {
        int REQUEST_CODE_RECOVER_PLAY_SERVICES = 9000;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,  REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            } else {
                finish();
            }
            return false;
        }

        return true;
    }

    private void openDiary() {
        Intent intent = new Intent();
        intent.setClass(this, DiaryActivity.class);
        startActivity(intent);
    }

    private void openChat() {
        Intent intent = new Intent();
        intent.setClass(this, ChatTopicsActivity.class);
        startActivity(intent);
    }

    /**
     * Each call builds and opens a new helper and takes its db handle; code that closed the
     * previous pair must call this again before using db.
     */
    private void initDatabase() {
        dbHelper = new BabyDatabase(getApplicationContext());
        dbHelper.open();
        db = dbHelper.db;
    }

    /**
     * Table creation is skipped for tables that already exist, so stored data survives a restart.
     */
    private void resetDatabase() {
        initDatabase();
        dbHelper.createTablesIfMissing();
    }

    /**
     * Offline it does nothing, so an account change stays flagged for the next start.
     */
    private void startDataSync() {
        boolean isOnline = AppUtils.isOnline(this);
        if (!isOnline) {
            return;
        }
        startFullSync();
    }

    /**
     * Within this class the step only marks the post load as running and requests the push token;
     * requestTokenIfLoggedIn does nothing without an account.
     */
    private void startFullSync() {
        isPostsLoading = true;
        requestTokenIfLoggedIn();
    }

    /**
     * Must run on the UI thread because it retitles ld, and ld must already exist; uploadDiary's
     * completion step calls it after building the dialog. The tables are reset and the helper is
     * closed before the worker starts, so the worker passes only the context to each step. The
     * worker downloads only, never uploads, and sends STATUS_FINISHED to close the dialog.
     */
    private void runInitialLoading() {
        ld.setTitle(getString(R.string.Initialize_database) + "...");
        initDatabase();
        dbHelper.resetTables();
        db.close();
        dbHelper.close();

        ld.setTitle(getString(R.string.Loading_diary) + "...");
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Each index is sent just before its step, so the dialog shows the step in
                // progress. STATUS_EVENTS covers both the event groups and the events.
                progressHandler.sendEmptyMessage(STATUS_PROFILE);
                syncProfile();

                progressHandler.sendEmptyMessage(STATUS_CHILDREN);
                loadChildren();

                progressHandler.sendEmptyMessage(STATUS_PHOTOS);
                loadPhotos();

                progressHandler.sendEmptyMessage(STATUS_VACCINATIONS);
                loadVaccinations();

                progressHandler.sendEmptyMessage(STATUS_NORMS);
                loadNorms();

                progressHandler.sendEmptyMessage(STATUS_RATES);
                loadRates();

                progressHandler.sendEmptyMessage(STATUS_NOTES);
                loadNotes();

                progressHandler.sendEmptyMessage(STATUS_FEEDBACK);
                loadFeedback();

                progressHandler.sendEmptyMessage(STATUS_EVENTS);
                loadEventGroups();
                loadEvents();

                progressHandler.sendEmptyMessage(STATUS_TEETH);
                loadTeeth();

                progressHandler.sendEmptyMessage(STATUS_FINISHED);

                // do after
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isPostsLoading = false;

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Clearing account_changed makes the next startup load posts instead of
                        // repeating this sync.
                        editor.putBoolean("account_changed", false);
                        editor.apply();

                        updateProBadges();

                        String message = getString(R.string.synchronize_finished_succesfully);
                        AppUtils.showToast(MainActivity.this, message);

                        // For example, signing in from the diary button returns REQUEST_DIARY (3).
                        // If the account changed, 3 stays stored, and when this run completes the
                        // diary opens and the code is reset to 0.
                        if (pendingRequestCode > 0)
                        {
                            switch (pendingRequestCode) {
                                case REQUEST_DIARY:
                                    openDiary();
                                    break;
                                case REQUEST_CHAT:
                                    openChat();
                                    break;
                            }

                            pendingRequestCode = 0;
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * The local Boolean shadows the field: PostSync gets the post-specific "is_first_post_loading"
     * flag first and the field isFirstLoading last.
     */
    private void loadPosts() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean isFirstLoading = preferences.getBoolean("is_first_post_loading", true);

        PostSync ps = new PostSync(this, isFirstLoading, true, this.isFirstLoading);
        ps.loadPosts();
    }

    private void uploadVaccinations() {
        VaccinationSync vs = new VaccinationSync();
        vs.sync(this);
    }

    private void loadVaccinations() {
        GetVaccinations vs = new GetVaccinations();
        vs.sync(this);
    }

    /**
     * Runs on a worker thread in both sync runs. mustSchedule throws if the "job-check-payed" job
     * cannot be scheduled, and that stops the rest of the run. The user flags loaded last are what
     * updateProBadges reads afterwards.
     */
    private void syncProfile() {
        PaymentSync payment = new PaymentSync();
        payment.syncPayment(this);
        startService(new Intent(this, PayService.class));
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(MyJobService.class).setTag("job-check-payed").build());

        MyApp.getInstance();
        AppUtils.loadUserFlags(this);
    }

    private void loadChildren() {
        GetChildren cs = new GetChildren();
        cs.syncChildren(this);
    }

    private void uploadChildren() {
        ChildSync cs = new ChildSync();
        cs.sync(this);
    }

    private void uploadRates() {
        RateSync rs = new RateSync();
        rs.syncRates(this);
    }

    private void loadRates() {
        GetRates rs = new GetRates();
        rs.sync(this);
    }

    private void uploadNotes() {
        NoteSync ls = new NoteSync();
        ls.syncNotes(this);
    }

    private void loadNotes() {
        GetNotes fs = new GetNotes();
        fs.syncNotes(this);
    }

    private void loadFeedback() {
        GetFeedback feedbackSyncer = new GetFeedback();
        feedbackSyncer.loadFeedback(this);
    }

    private void uploadEvents() {
        EventSync ms = new EventSync();
        ms.syncEvents(this);
    }

    /**
     * Uploads local data before runInitialLoading replaces it with the server copy. The dialog is
     * made non-cancelable and is not closed here, because runInitialLoading reuses it and its
     * STATUS_FINISHED closes it.
     */
    public void uploadDiary() {
        String message = getString(R.string.Uploading_diary) + "...";

        ld = new LoadingDialog(this);
        ld.setTitle(message);
        ld.setCancelable(false);
        ld.show();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the kinds that are uploaded send a status, so the dialog text moves through
                // indexes 1, 3, 5, 6, 8 and 9, skipping photos, norms and feedback.
                progressHandler.sendEmptyMessage(STATUS_CHILDREN);
                uploadChildren();

                progressHandler.sendEmptyMessage(STATUS_VACCINATIONS);
                uploadVaccinations();

                progressHandler.sendEmptyMessage(STATUS_RATES);
                uploadRates();

                progressHandler.sendEmptyMessage(STATUS_NOTES);
                uploadNotes();

                progressHandler.sendEmptyMessage(STATUS_EVENTS);
                uploadEvents();

                progressHandler.sendEmptyMessage(STATUS_TEETH);
                uploadTeeth();

                // do after
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runInitialLoading();
                    }
                });
            }
        })).start();
    }

    /**
     * Passes the current first-loading and posts-loading flags to PhotoSync as they are at the
     * moment of the call.
     */
    public void refreshAll() {
        PhotoSync ds = new PhotoSync(this, isFirstLoading, isPostsLoading);
        ds.upload();
    }

    /**
     * An empty account string means nobody is signed in, and no token is fetched; the account
     * value must not be null.
     */
    public void requestTokenIfLoggedIn() {
        String account = AppUtils.getAccount(this);
        if (account.equals(""))
            return;

        fetchPushToken();
    }

    /**
     * Shows the dialog only on a first load. Each kind that is uploaded is sent before it is
     * fetched, so local changes reach the server before the server copy is stored; photos, norms
     * and feedback are only fetched. No STATUS_FINISHED is sent: the completion step closes the
     * dialog itself, and only on a first load.
     */
    public void runFullSync() {
        if (isFirstLoading) {
            if (ld == null)
                ld = new LoadingDialog(this);

            ld.setTitle(getString(R.string.Loading_diary) + "...");
            ld.setCancelable(false);
            ld.show();
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                progressHandler.sendEmptyMessage(STATUS_PROFILE);
                syncProfile();

                progressHandler.sendEmptyMessage(STATUS_CHILDREN);
                uploadChildren();
                loadChildren();

                progressHandler.sendEmptyMessage(STATUS_PHOTOS);
                loadPhotos();

                progressHandler.sendEmptyMessage(STATUS_VACCINATIONS);
                uploadVaccinations();
                loadVaccinations();

                progressHandler.sendEmptyMessage(STATUS_NORMS);
                loadNorms();

                progressHandler.sendEmptyMessage(STATUS_RATES);
                uploadRates();
                loadRates();

                progressHandler.sendEmptyMessage(STATUS_NOTES);
                uploadNotes();
                loadNotes();

                progressHandler.sendEmptyMessage(STATUS_FEEDBACK);
                loadFeedback();

                progressHandler.sendEmptyMessage(STATUS_EVENTS);
                uploadEvents();
                loadEventGroups();

                // Runs under the same STATUS_EVENTS message as the group load, so both appear as
                // one step.
                loadEvents();

                progressHandler.sendEmptyMessage(STATUS_TEETH);
                uploadTeeth();
                loadTeeth();

                // do after
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProBadges();

                        if (isFirstLoading) {
                            if (ld != null)
                                ld.dismiss();

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Writing false means later startups run without the loading dialog.
                            editor.putBoolean("is_first_loading", false);
                            editor.apply();
                        }

                        AppUtils.checkLocaleChange(MainActivity.this);

                        // Closing here leaves db and dbHelper unusable until initDatabase runs
                        // again.
                        db.close();
                        dbHelper.close();
                    }
                });
            }
        })).start();
    }

    /**
     * In variant 1 the pro badge follows the paid flag, and the plans and feedback buttons switch
     * to their highlighted images when their preference flags are set. onClick for ib7 and ib10
     * restores the normal images. In other variants a paid account gets the skin's focused icon as
     * the logo. The admin badge depends only on the admin or moderator flag, in any variant.
     */
    public void updateProBadges() {
        ImageView ivAdmin = (ImageView) findViewById(R.id.ivAdmin);

        int appVariant = AppUtils.getAppVariant();
        if (appVariant == 1) {
            ImageView ivPro = (ImageView) findViewById(R.id.ivPro);
            int visibility = AppUtils.isPayed ? View.VISIBLE : View.GONE;
            ivPro.setVisibility(visibility);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            boolean ourPlansEdited = preferences.getBoolean("is_our_plans_edited", false);
            if (ourPlansEdited)
                ib7.setImageResource(R.drawable.bl_main_button_plans_02);

            boolean newFeedback = preferences.getBoolean("is_new_feedback", false);
            if (newFeedback)
                ib10.setImageResource(R.drawable.bl_main_button_feedback_new);
        } else {
            if (AppUtils.isPayed) {
                Theme theme = SkinManager.getInstance().getCurrentSkin();
                Drawable icon = (theme == null) ? null : theme.getFocusedIcon();
                if (icon != null)
                    ivLogo.setImageDrawable(icon);
            }
        }

        ivAdmin.setVisibility(AppUtils.isAdmin || AppUtils.isModerator ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the button: with the box checked it
     * stores consent and opens the intro, unchecked it closes the activity.
     */
    public void showUserDataDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.user_data_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);

        final Button acceptButton = dialogView.findViewById(R.id.bAccept);
        final CheckBox acceptCheckBox = dialogView.findViewById(R.id.cbAccept);
        WebView wvText = (WebView) dialogView.findViewById(R.id.webView);
        wvText.setLongClickable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            wvText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            wvText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        wvText.getSettings().setDefaultTextEncodingName("utf-8");
        wvText.getSettings().setJavaScriptEnabled(false);
        wvText.getSettings().setDomStorageEnabled(true);
        wvText.getSettings().setBuiltInZoomControls(true);
        wvText.getSettings().setDisplayZoomControls(false);

        wvText.setBackgroundColor(0);
        wvText.setBackgroundResource(R.color.main_screen);

        // Russian uses the asset folder's root page; any other language loads
        // user_data/en/index.html.
        String suffix = AppUtils.language.equals("ru") ? "" : "/en";
        String html_file = "file:///android_asset/user_data" + suffix + "/index.html";
        wvText.loadUrl(html_file);

        final AlertDialog dialog = builder.create();

        // Only changes of the box relabel and recolor the button, so its first look comes from the
        // layout.
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    acceptButton.setText(getString(R.string.Continue));
                    acceptButton.setBackgroundColor(getResources().getColor(R.color.header_green));
                } else {
                    acceptButton.setText(getString(R.string.Exit));
                    acceptButton.setBackgroundColor(getResources().getColor(R.color.header_red));
                }
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (acceptCheckBox.isChecked()) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("is_user_data_collection_accepted", true);
                    editor.apply();

                    // The result is set on this activity, not on the dialog, and matters only if
                    // another activity started this one for a result.
                    setResult(RESULT_OK, MainActivity.this.getIntent());
                    dialog.dismiss();

                    openIntro();
                } else {
                    finish();
                }
            }
        });

        // Returning true consumes the long press, so together with setLongClickable(false) no text
        // selection starts in the page.
        wvText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        dialog.show();
    }

    /**
     * REQUEST_PRIVACY checks consent in the same order as onCreate; REQUEST_INTRO continues with
     * startup. REQUEST_CHAT and REQUEST_DIARY either sync first and leave the code pending, or
     * open the screen at once. REQUEST_SIGN_IN falls through to the badge refresh of
     * REQUEST_CONTENT. REQUEST_SETTINGS reloads the skin in variant 2 and syncs when the account
     * changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyApp.getAuth().getCurrentUser();

        // Every result code is remembered here, but only runInitialLoading's completion step reads
        // it, and only REQUEST_DIARY and REQUEST_CHAT lead to opening a screen there. 0 means
        // nothing is pending; a screen that opens at once below is not left pending.
        pendingRequestCode = requestCode;

        switch (requestCode) {
            case REQUEST_PRIVACY:
                if (resultCode == RESULT_OK) {
                    boolean userDataCollectionAccepted = AppUtils.isUserDataCollectionAccepted(this);
                    if (userDataCollectionAccepted)
                        openIntro();
                    else
                        showUserDataDialog();
                } else {
                    // Refusing the privacy terms closes the home screen.
                    finish();
                }
                break;

            case REQUEST_INTRO:
                startup();
                break;

            case REQUEST_CHAT:
                if (AppUtils.isAccountChangedPref(this))
                    startDataSync();
                else {
                    // Cleared before opening so a later sync completion does not open the same
                    // screen a second time.
                    pendingRequestCode = 0;
                    openChat();
                }
                break;

            case REQUEST_DIARY:
                if (AppUtils.isAccountChangedPref(this))
                    startDataSync();
                else {
                    pendingRequestCode = 0;
                    openDiary();
                }
                break;

            case REQUEST_SIGN_IN:
                // A new account gets its push token registered; the badges are then refreshed by
                // the REQUEST_CONTENT case.
                if (AppUtils.isAccountChangedPref(this))
                    requestTokenIfLoggedIn();
                // falls through

            case REQUEST_CONTENT:
                updateProBadges();
                break;

            case REQUEST_SETTINGS:
                // The skin is read again from preferences because settings may have changed it;
                // only variant 2 applies skins here.
                int appVariant = AppUtils.getAppVariant();
                if (appVariant == 2) {
                    SkinManager skinManager = SkinManager.getInstance();
                    skinManager.setCurrentSkin(AppUtils.getSkinName(this));
                    applyThemeResources();
                    updateProBadges();
                }

                boolean reloadBase = AppUtils.isAccountChangedPref(this);
                if (reloadBase)
                    startDataSync();

                break;
        }
    }

    /**
     * The preference editor and the current Firebase user are taken on every click, but only ib7
     * and ib10 write preferences and only ib4 and ib12 check the user. The "tip" extra is a string
     * for content screens and an int for the sign-in screen.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        FirebaseUser user = MyApp.getAuth().getCurrentUser();

        switch (v.getId()) {
            case R.id.ib1:
                intent = new Intent(this, PostsActivity.class);
                intent.putExtra("tip", "1");
                startActivity(intent);
                break;

            // Variant 1 shows posts grouped by month; other variants use the plain post list with
            // the same extra.
            case R.id.ib2:
                if (AppUtils.getAppVariant() == 1)
                    intent = new Intent(this, PostsMonthActivity.class);
                else
                    intent = new Intent(this, PostsActivity.class);

                intent.putExtra("tip", "2");
                startActivity(intent);
                break;

            case R.id.ib3:
                intent = new Intent(this, PostsActivity.class);
                intent.putExtra("tip", "1");
                intent.putExtra("is_favorites", true);
                startActivity(intent);
                break;

            // Without a signed-in user the sign-in screen opens with REQUEST_DIARY, so
            // onActivityResult can open the diary, or queue it behind a sync, when the user
            // returns.
            case R.id.ib4:
                if (user == null) {
                    intent = new Intent(this, FirebaseSignInActivity.class);
                    intent.putExtra("tip", 2);
                    startActivityForResult(intent, REQUEST_DIARY);
                } else {
                    openDiary();
                }

                break;

            case R.id.ib5:
                intent = new Intent(this, PostContentActivity.class);
                intent.putExtra("tip", "3");
                startActivityForResult(intent, REQUEST_CONTENT);
                break;

            case R.id.ib6:
                intent = new Intent(this, PostsSearchActivity.class);
                intent.putExtra("tip", "1");
                startActivity(intent);
                break;

            // Opening the plans clears their highlight, both in preferences and, in variant 1, on
            // the button image.
            case R.id.ib7:
                editor.putBoolean("is_our_plans_edited", false);
                editor.apply();

                if (AppUtils.getAppVariant() == 1)
                    ib7.setImageResource(R.drawable.bb_2_button_7);

                intent = new Intent(this, PostContentActivity.class);
                intent.putExtra("tip", "5");
                startActivity(intent);
                break;

            case R.id.ib8:
                intent = new Intent(this, PostContentActivity.class);
                intent.putExtra("tip", "4");
                startActivity(intent);
                break;

            case R.id.ib9:
                intent = new Intent(this, SettingsAppActivity.class);
                startActivityForResult(intent, REQUEST_SETTINGS);
                break;

            // Admins open the list of users' feedback and their new-feedback flag is cleared with
            // commit, which writes synchronously; other users open their own feedback thread for
            // their account. Both screens receive the admin flag.
            case R.id.ib10:
                boolean isAdmin = AppUtils.isAdmin;
                if (isAdmin) {
                    editor.putBoolean("is_new_feedback", false);
                    editor.commit();
                    intent = new Intent(this, FeedbackUsersActivity.class);
                } else {
                    intent = new Intent(this, FeedbackActivity.class);
                    String account = AppUtils.getAccount(this);
                    intent.putExtra("account", account);
                }

                if (AppUtils.getAppVariant() == 1)
                    ib10.setImageResource(R.drawable.bb_2_button_10);

                intent.putExtra("is_admin", isAdmin);
                startActivity(intent);
                break;

            case R.id.ib11:
                shareApp();
                break;

            // Same sign-in pattern as the diary button, with REQUEST_CHAT so onActivityResult
            // opens the chat.
            case R.id.ib12:
                if (user == null) {
                    intent = new Intent(this, FirebaseSignInActivity.class);
                    intent.putExtra("tip", 3);
                    startActivityForResult(intent, REQUEST_CHAT);
                } else {
                    openChat();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onDestroy call to LocaleChanger's recreation helper, so a locale change
        // made elsewhere is applied when this screen comes back.
        ActivityRecreationHelper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        ActivityRecreationHelper.onDestroy(this);
        // Drops the views registered by setupShortcut so the SkinManager singleton does not keep
        // views of a destroyed activity.
        SkinManager.getInstance().clearSlides();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        StopwatchManager manager = StopwatchManager.getInstance();
        // Stopwatch notifications are turned on while this screen is visible.
        manager.setNotificationEnabled(true);
    }

    @Override
    protected void onStop() {
        // A configuration change such as rotation stops and restarts the activity at once, so
        // notifications are turned off only on a real stop.
        if (!isChangingConfigurations()) {
            StopwatchManager manager = StopwatchManager.getInstance();
            manager.setNotificationEnabled(false);
        }

        super.onStop();
    }
}
