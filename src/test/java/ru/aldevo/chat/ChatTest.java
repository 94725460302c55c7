/*
 * Drives the chat screens against ApiServer, with a fresh account saved before each test. The
 * tests cover topics and sub-topics with unread badges, bells, sorting, moving and deleting, and
 * messages that are sent, liked, edited, deleted, searched and banned. They also cover profiles,
 * photos and the slideshow, pushes, the likes filter and the avatar upload. Data from another user
 * is put on the server directly through call(), and screens that a screen starts are built by hand
 * from the recorded intents. Loading runs in the background, so each check first waits through
 * await or awaitQueuedTasks and then reads list rows through count, badge and topic.
 */
package ru.aldevo.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import ru.aldevo.AppTestCase;
import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Profile;
import ru.aldevo.model.Summary;
import ru.aldevo.util.AppUtils;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestCase {
    /**
     * Set anew before each test, so the server rows of other tests do not belong to it.
     */
    private String account;

    @Before
    public void signIn() throws Exception {
        ApiServer.start();
        account = "mama" + System.nanoTime() + "@example.com";
        AppUtils.saveAccount(RuntimeEnvironment.getApplication(), account);
    }

    /** Lets the AsyncTasks queued so far finish, and what they post to the main thread run. */
    private static void awaitQueuedTasks() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countDown runs only after
        // every task queued before it has ended.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The wait is capped at ten seconds.
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        // idle then runs the results those tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The unread badge of a topics or sub-topics row: its number, "" when hidden, null before the row is there. */
    private static String badge(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // A position at or past the adapter's count gives null, meaning the rows have not loaded
        // yet, as opposed to "" for a loaded row whose badge is hidden.
        if (count(screen) <= position)
            return null;
        // A new row view is built through the adapter, so the check does not depend on the list
        // having laid out its children.
        android.widget.TextView badge = (android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvCount);
        return badge.getVisibility() == android.view.View.VISIBLE ? badge.getText().toString() : "";
    }

    static int count(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // A list without an adapter counts as zero rows, so a wait for a positive count keeps
        // polling until data arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void topicsListOpensItsSubTopics() throws Exception {
        Activity topics = Robolectric.buildActivity(ChatTopicsActivity.class).setup().get();
        await(() -> count(topics) > 0);
        // ApiServer serves three top-level topics.
        assertEquals(3, count(topics));
        ListView list = (ListView) topics.findViewById(R.id.list);
        assertEquals("Здоровье", ((Summary) list.getAdapter().getItem(0)).getName());
        list.performItemClick(null, 0, 0);
        Intent sub = shadowOf(topics).getNextStartedActivity();
        assertEquals(ChatSubTopicsActivity.class.getName(), sub.getComponent().getClassName());
        // The first topic's id is passed as the string extra id_parent, here "1".
        assertEquals("1", sub.getStringExtra("id_parent"));
    }

    @Test
    public void topicAndSubTopicRowsCountUnreadMessagesKeepTheirBellsAndTakeASharedImage() throws Exception {
        // A second account posts a sub-topic under parent 2 with two messages, so both messages
        // are unread for the test's account.
        String papa = "papa" + System.nanoTime() + "@example.com";
        // set_topic with an empty id creates a topic, and the new topic's id is read from the JSON
        // answer.
        String id = new org.json.JSONObject(call("set_topic.php?account=" + papa + "&id=&id_parent=2&name=" + AppUtils.urlEncode("Прикорм") + "&description=")).getString("id");
        for (String text : new String[]{"Чем кормить?", "С чего начать?"})
            call("reg_message.php?account=" + papa + "&id_topic=" + id + "&message=" + AppUtils.urlEncode(text));
        org.robolectric.android.controller.ActivityController<ChatTopicsActivity> topics = Robolectric.buildActivity(ChatTopicsActivity.class).setup();
        // Row 1 of the topics list has to show 2, the two new messages.
        await(() -> "2".equals(badge(topics.get(), 1)));
        assertEquals("2", badge(topics.get(), 1));
        ListView list = (ListView) topics.get().findViewById(R.id.list);
        // The bell is pressed on a new view of row 1 before the row is opened.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ibNotify).performClick();
        list.performItemClick(null, 1, 1);
        org.robolectric.android.controller.ActivityController<ChatSubTopicsActivity> subTopics = Robolectric.buildActivity(ChatSubTopicsActivity.class,
                shadowOf(topics.get()).getNextStartedActivity()).setup();
        await(() -> "2".equals(badge(subTopics.get(), 0)));
        assertEquals("2", badge(subTopics.get(), 0));
        ((ListView) subTopics.get().findViewById(R.id.list)).performItemClick(null, 0, 0);
        Intent open = shadowOf(subTopics.get()).getNextStartedActivity();
        // The unread count is passed on to the chat as count_unread.
        assertEquals(2, open.getIntExtra("count_unread", 0));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        await(() -> count(chat) == 2);

        // pause then resume makes each list load again after the chat has read its messages, so
        // both badges are expected to hide.
        subTopics.pause().resume();
        await(() -> "".equals(badge(subTopics.get(), 0)));
        assertEquals("", badge(subTopics.get(), 0));
        topics.pause().resume();
        await(() -> "".equals(badge(topics.get(), 1)));
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("", badge(topics.get(), 1));
        assertEquals("1", ((android.widget.TextView) row.findViewById(R.id.tvViewsAll)).getText().toString());
        // The bell pressed earlier must still be on after the reload, and tvViewsAll must read 1.
        assertEquals(R.drawable.bl_icon_chat_bell_on, shadowOf(row.findViewById(R.id.ibNotify).getBackground()).getCreatedFromResId());

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/1"));
        // The share intent must resolve to ChatTopicsActivity and to no other activity.
        java.util.List<android.content.pm.ResolveInfo> takers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0);
        assertEquals(1, takers.size());
        assertEquals(ChatTopicsActivity.class.getName(), takers.get(0).activityInfo.name);
        Activity choose = Robolectric.buildActivity(ChatTopicsActivity.class, share).setup().get();
        await(() -> count(choose) == 3);
        ((ListView) choose.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Picking a topic passes the shared stream on to the next screen under EXTRA_STREAM.
        assertEquals(android.net.Uri.parse("content://media/1"), shadowOf(choose).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void subTopicsAreListedInTheOrderChosen() throws Exception {
        for (String name : new String[]{"Весенние прогулки", "Прогулки зимой"})
            call("set_topic.php?account=" + account + "&id=&id_parent=26&name=" + AppUtils.urlEncode(name) + "&description=");
        // ChatSubTopicsSorting shows its choices in a dialog; choosing row 2 finishes the screen
        // with RESULT_OK.
        Activity sorting = Robolectric.buildActivity(ChatSubTopicsSorting.class).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(sorting).getResultCode());
        Activity subTopics = Robolectric.buildActivity(ChatSubTopicsActivity.class, new Intent().putExtra("id_parent", "26")
                .putExtra("name_parent", "Прогулки")).setup().get();
        await(() -> count(subTopics) == 2);
        // Under the order chosen at row 2, the sub-topic created first is listed first.
        assertEquals("Весенние прогулки", topic(subTopics, 0).getName());
    }

    @Test
    public void newTopicOpensItsChatWhereAMessageIsSentAndIsListedUnderItsParent() throws Exception {
        // An empty id makes the editor create a new topic under parent 3.
        Activity editor = Robolectric.buildActivity(EditTopicActivity.class, new Intent().putExtra("id", "")
                .putExtra("id_parent", "3").putExtra("name", "").putExtra("description", "")).setup().get();
        ((EditText) editor.findViewById(R.id.etName)).setText("Первые зубки");
        editor.findViewById(R.id.ibOk).performClick();
        // The editor finishes once the topic is saved and starts the new topic's chat with a
        // positive id_topic.
        await(editor::isFinishing);
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertTrue(open.getIntExtra("id_topic", 0) > 0);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.eetMessage)).setText("Когда режется первый зуб?");
        chat.findViewById(R.id.btnSend).performClick();
        await(() -> count(chat) == 1);
        ListView rows = (ListView) chat.findViewById(R.id.list);
        // The list is measured and laid out at 480 by 800 so that it creates child views; one
        // child shows for the one message.
        rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        assertEquals(1, rows.getChildCount());
        Profile sent = (Profile) rows.getAdapter().getItem(0);
        assertEquals("Когда режется первый зуб?", sent.getMessage());

        Activity subTopics = Robolectric.buildActivity(ChatSubTopicsActivity.class, new Intent()
                .putExtra("id_parent", "3").putExtra("name_parent", "Болталка")).setup().get();
        await(() -> count(subTopics) > 0);
        // Parent 3's sub-topic list must then hold the new topic first.
        assertEquals("Первые зубки", ((ru.aldevo.model.Person) ((ListView) subTopics.findViewById(R.id.list)).getAdapter().getItem(0)).getName());
    }

    private static ChatActivity openChat(int topic) {
        // Passes id_topic as an int, the same type the topic editor puts in its intent, together
        // with a fixed topic name.
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id_topic", topic)
                .putExtra("name_topic", "Болталка")).setup().get();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.eetMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    private static void pressRowButton(ChatActivity chat, int button) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        // The button is clicked on a newly built view of row 0, and idle runs what the click
        // posted.
        list.getAdapter().getView(0, null, list).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownMessageIsLikedEditedAndDeletedForEveryone() throws Exception {
        // Each chat test uses its own topic id, from 31 to 37, so a chat starts without messages
        // and counts are exact.
        ChatActivity chat = openChat(34);
        send(chat, "Чем кормить в полгода?");
        await(() -> count(chat) == 1);
        pressRowButton(chat, R.id.ibHeart);
        // After confirmation, edit puts the message back into the input; the next send then
        // replaces its text instead of adding a row.
        pressRowButton(chat, R.id.ibEdit);
        confirm();
        send(chat, "Чем кормить в семь месяцев?");
        await(() -> "Чем кормить в семь месяцев?".equals(((Profile) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(0)).getMessage()));

        // A new screen reads from the server again: one message, with the edited text and one
        // like.
        ChatActivity again = openChat(34);
        await(() -> count(again) == 1);
        Profile message = (Profile) ((ListView) again.findViewById(R.id.list)).getAdapter().getItem(0);
        assertEquals("Чем кормить в семь месяцев?", message.getMessage());
        assertEquals(Integer.valueOf(1), message.getLikes());
        pressRowButton(again, R.id.ibDelete);
        confirm();
        ChatActivity third = openChat(34);
        // The third screen is awaited on its views line, because a count of zero would hold before
        // loading as well.
        await(() -> ((android.widget.TextView) third.findViewById(R.id.tvViews)).length() > 0);
        assertEquals(0, count(third));
    }

    @Test
    public void profilesShowNickPlaceAndChildren() throws Exception {
        ru.aldevo.database.BabyDatabase diary = new ru.aldevo.database.BabyDatabase(RuntimeEnvironment.getApplication());
        // A main child is written into the local diary and ChildSync sends it, so the profile can
        // list the child's name.
        diary.open();
        diary.createTablesIfMissing();
        android.content.ContentValues child = new android.content.ContentValues();
        child.put("name", "Аня");
        child.put("birthday", "2020-05-01");
        child.put("sex", 0);
        child.put("is_main", 1);
        diary.db.insert("children", null, child);
        new ru.aldevo.sync.ChildSync().sync(RuntimeEnvironment.getApplication());
        Activity settings = Robolectric.buildActivity(UserActivity.class).setup().get();
        ((android.widget.CheckBox) settings.findViewById(R.id.cbShowChildrenNames)).setChecked(true);
        ((EditText) settings.findViewById(R.id.etNick)).setText("Мама Ани");
        ((EditText) settings.findViewById(R.id.etLocality)).setText("Казань");
        // Home in UserActivity's menu saves the nick, the locality and the children flag to the
        // server.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // The wait polls the server's user info until it holds the new locality.
        await(() -> call("get_user_info.php?account=" + account).contains("Казань"));
        ChatActivity chat = openChat(31);
        send(chat, "Привет всем");
        await(() -> count(chat) == 1);
        Profile mine = (Profile) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(0);
        assertEquals("Мама Ани", mine.getUserName());
        // The author's profile is opened with the user id taken from the sent message.
        Activity user = Robolectric.buildActivity(ChatUserActivity.class, new Intent().putExtra("id_user", mine.getUserId())
                .putExtra("id_topic", "31")).setup().get();
        await(() -> "Мама Ани".equals(((android.widget.TextView) user.findViewById(R.id.tvNick2)).getText().toString()));
        assertTrue(((android.widget.TextView) user.findViewById(R.id.tvLocality)).getText().toString().contains("Казань"));
        // The first child row is found by its tag tvKid1 and must start with the child's name
        // followed by a comma.
        assertTrue(((android.widget.TextView) user.getWindow().getDecorView().findViewWithTag("tvKid1")).getText().toString().startsWith("Аня, "));
    }

    @Test
    public void profileThatCouldNotBeReadIsNotSavedOverTheStoredOne() throws Exception {
        // With ApiServer stopped, the screen's profile load fails; awaitQueuedTasks lets that load
        // end before the server comes back.
        ApiServer.stop();
        Activity settings;
        try {
            settings = Robolectric.buildActivity(UserActivity.class).setup().get();
            awaitQueuedTasks();
        } finally {
            ApiServer.start();
        }
        // The stored profile is written on the server directly, after the screen's failed load.
        call("set_user_info.php?account=" + account + "&nick=" + AppUtils.urlEncode("Мама Ани") + "&locality=Казань");
        // Leaving the screen must not save its empty form over the stored profile.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Polls up to 40 times at 25 ms, about one second, and stops early only if the locality
        // disappears; the assert then requires that it is still there.
        for (int i = 0; i < 40 && call("get_user_info.php?account=" + account).contains("Казань"); i++)
            Thread.sleep(25);
        assertTrue(call("get_user_info.php?account=" + account).contains("Казань"));
    }

    @Test
    public void photoIsAttachedShownOnTheProfileAndLikedInTheSlideshow() throws Exception {
        ChatActivity chat = openChat(33);
        chat.findViewById(R.id.btnImg).performClick();
        // The image chooser is not run: its result, a three-byte file and a description, is handed
        // back to the chat.
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ru.aldevo.images.ImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", photo.getPath())
                .putExtra("description", "Наша прогулка"));
        await(() -> count(chat) == 1);
        Profile posted = (Profile) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(0);
        // The posted photo's address lies under the server's chat images path.
        assertTrue(posted.getImage().startsWith("https://service.example/api/images/chat/"));

        Activity user = Robolectric.buildActivity(ChatUserActivity.class, new Intent().putExtra("id_user", posted.getUserId())
                .putExtra("id_topic", "33")).setup().get();
        android.support.v7.widget.RecyclerView strip = (android.support.v7.widget.RecyclerView) user.findViewById(R.id.recycler_view);
        // The author's profile strip lists the one photo.
        await(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 1);
        assertEquals(1, strip.getAdapter().getItemCount());

        ListView list = (ListView) chat.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivSrc).performClick();
        // Clicking the photo starts the slideshow for a result; the slideshow's heart result is
        // passed back to the chat.
        Intent slides = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity slideshow = Robolectric.buildActivity(ru.aldevo.images.SlideshowDialogActivity.class, slides).setup().get();
        slideshow.findViewById(R.id.ivHeart).performClick();
        shadowOf(chat).receiveResult(slides, shadowOf(slideshow).getResultCode(), shadowOf(slideshow).getResultIntent());
        assertTrue(((Profile) list.getAdapter().getItem(0)).isLiked());
        // A chat whose list no longer holds the liked message takes the result as well.
        ChatActivity elsewhere = openChat(36);
        deliverResult(elsewhere, 3, Activity.RESULT_OK, shadowOf(slideshow).getResultIntent());
        ChatActivity again = openChat(33);
        // Reopening topic 33 must show the like that was stored on the server.
        await(() -> count(again) == 1 && ((Profile) ((ListView) again.findViewById(R.id.list)).getAdapter().getItem(0)).isLiked());
        assertTrue(((Profile) ((ListView) again.findViewById(R.id.list)).getAdapter().getItem(0)).isLiked());

        // Another user sees the photo and its like until its owner hides it.
        Intent profile = new Intent().putExtra("id_user", posted.getUserId()).putExtra("id_topic", "33");
        // Saving another account makes the profile open as seen by a different user.
        AppUtils.saveAccount(RuntimeEnvironment.getApplication(), "papa" + System.nanoTime() + "@example.com");
        Activity other = Robolectric.buildActivity(ChatUserActivity.class, profile).setup().get();
        android.support.v7.widget.RecyclerView otherStrip = (android.support.v7.widget.RecyclerView) other.findViewById(R.id.recycler_view);
        await(() -> otherStrip.getAdapter() != null);
        // The screen's photos field is read by reflection to get the like count that the other
        // user sees.
        java.util.List<ru.aldevo.model.Config> seen = org.robolectric.util.ReflectionHelpers.getField(other, "photos");
        assertEquals(1, (int) seen.get(0).getLikes());

        AppUtils.saveAccount(RuntimeEnvironment.getApplication(), account);
        Activity own = Robolectric.buildActivity(ChatUserActivity.class, profile).setup().get();
        android.support.v7.widget.RecyclerView ownStrip = (android.support.v7.widget.RecyclerView) own.findViewById(R.id.recycler_view);
        await(() -> ownStrip.getAdapter() != null);
        // The owner opens their own photos in the slideshow, where the hide button is pressed.
        AppUtils.openSlideshow(own, ownStrip, "", 0, true, org.robolectric.util.ReflectionHelpers.getField(own, "photos"), 1);
        Activity mine = Robolectric.buildActivity(ru.aldevo.images.SlideshowDialogActivity.class,
                shadowOf(own).getNextStartedActivityForResult().intent).setup().get();
        mine.findViewById(R.id.ivHidden).performClick();
        String viewer = "papa" + System.nanoTime() + "@example.com";
        // A new viewer account polls the server until the author's photo list comes back empty, so
        // the hide has reached the server.
        await(() -> call("get_chat_photos.php?account=" + viewer + "&id_user=" + posted.getUserId()).contains("\"data\":[]"));
        AppUtils.saveAccount(RuntimeEnvironment.getApplication(), viewer);
        Activity later = Robolectric.buildActivity(ChatUserActivity.class, profile).setup().get();
        await(() -> ((android.widget.TextView) later.findViewById(R.id.tvNick2)).length() > 0);
        // After the profile screen's queued tasks end, its strip has no adapter for the empty
        // list.
        awaitQueuedTasks();
        assertNull(((android.support.v7.widget.RecyclerView) later.findViewById(R.id.recycler_view)).getAdapter());
    }

    @Test
    public void slideshowPagesShowTheirOwnLikesAndAnswers() throws Exception {
        ChatActivity chat = openChat(37);
        ru.aldevo.model.Config plain = new ru.aldevo.model.Config();
        plain.setImage(java.io.File.createTempFile("plain", ".jpg").getPath());
        ru.aldevo.model.Config liked = new ru.aldevo.model.Config();
        liked.setImage(java.io.File.createTempFile("liked", ".jpg").getPath());
        liked.setLiked(true);
        liked.setLikes(3);
        liked.setAnswerCount(2);
        // Two local photos open in the slideshow at page 0: a plain one, and a liked one with 3
        // likes and 2 answers.
        AppUtils.openSlideshow(chat, chat.findViewById(R.id.list), "", 0, false, new java.util.ArrayList<>(java.util.Arrays.asList(plain, liked)), 3);
        Activity slideshow = Robolectric.buildActivity(ru.aldevo.images.SlideshowDialogActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        // The plain page hides the heart; after the move to page 1, the heart, the likes and the
        // answer count of 2 show.
        assertEquals(android.view.View.GONE, slideshow.findViewById(R.id.ivHeart).getVisibility());
        ((android.support.v4.view.ViewPager) slideshow.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals(android.view.View.VISIBLE, slideshow.findViewById(R.id.ivHeart).getVisibility());
        assertEquals(android.view.View.VISIBLE, slideshow.findViewById(R.id.tvLikes).getVisibility());
        assertEquals(android.view.View.VISIBLE, slideshow.findViewById(R.id.ibAnswers).getVisibility());
        assertEquals("2", ((android.widget.TextView) slideshow.findViewById(R.id.tvAnswers)).getText().toString());
    }

    @Test
    public void pushOfAMessageReloadsTheOpenChat() throws Exception {
        ChatActivity chat = openChat(32);
        // The starting count is only read once the first load has set an adapter.
        await(() -> ((ListView) chat.findViewById(R.id.list)).getAdapter() != null);
        int before = count(chat);
        // ChatMessageSender posts to topic 32 outside the screen, so the open chat learns of the
        // message only through the push.
        new ru.aldevo.sync.ChatMessageSender("Кто сегодня гуляет?", 32, "").send(chat);
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("type", "receive_chat");
        data.put("id_topic", "32");
        data.put("is_notify", "1");
        // A receive_chat push for topic 32 is expected to reload the chat that is open on it.
        Robolectric.buildService(ru.aldevo.fcm.MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("server", "2", data));
        await(() -> count(chat) > before);
        assertTrue(count(chat) > before);
    }

    @Test
    public void likesFilterIsKept() {
        Activity filter = Robolectric.buildActivity(ChatFilterActivity.class).setup().get();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Item 0 of the filter dialog, followed by OK, stores chat_filter_likes as true.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(filter).getBoolean("chat_filter_likes", false));
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
    }

    private static ru.aldevo.model.Person topic(Activity screen, int position) {
        // Casts a row of a sub-topics list to Person, the type its adapter holds.
        return (ru.aldevo.model.Person) ((ListView) screen.findViewById(R.id.list)).getAdapter().getItem(position);
    }

    @Test
    public void subTopicsAreFollowedDeletedAndMoved() throws Exception {
        // Two sub-topics are created under parent 25 for this test.
        for (String name : new String[]{"Ночные кормления", "Коляски"})
            call("set_topic.php?account=" + account + "&id=&id_parent=25&name=" + AppUtils.urlEncode(name) + "&description=");
        Intent open = new Intent().putExtra("id_parent", "25").putExtra("name_parent", "Разное");
        Activity subTopics = Robolectric.buildActivity(ChatSubTopicsActivity.class, open).setup().get();
        await(() -> count(subTopics) == 2);
        ListView list = (ListView) subTopics.findViewById(R.id.list);
        // Row 0 gets its bell; row 1 is deleted after confirmation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ibNotify).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.ibDelete).performClick();
        confirm();
        await(() -> count(subTopics) == 1);

        // Move on the remaining row starts the topics list for a result; picking topic 0 and
        // confirming takes the sub-topic away from parent 25.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ibMove).performClick();
        Intent choose = shadowOf(subTopics).getNextStartedActivityForResult().intent;
        Activity topics = Robolectric.buildActivity(ChatTopicsActivity.class, choose).setup().get();
        await(() -> count(topics) == 3);
        ((ListView) topics.findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(subTopics).receiveResult(choose, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
        confirm();
        await(() -> count(subTopics) == 0);

        // Topic 0 has id 1, so the moved sub-topic has to appear there.
        Activity health = Robolectric.buildActivity(ChatSubTopicsActivity.class, new Intent().putExtra("id_parent", "1")
                .putExtra("name_parent", "Здоровье")).setup().get();
        await(() -> count(health) > 0);
        assertEquals("Коляски", topic(health, 0).getName());
        // The moved sub-topic keeps its bell, with notify still 1.
        assertEquals(1, topic(health, 0).getNotify());
        Activity reopened = Robolectric.buildActivity(ChatSubTopicsActivity.class, open).setup().get();
        // The new screen for parent 25 is awaited on its loaded field, because a count of zero
        // would hold before loading as well.
        await(() -> org.robolectric.util.ReflectionHelpers.getField(reopened, "loaded"));
        assertEquals(0, count(reopened));
    }

    @Test
    public void searchFindsMessagesAndAnAdminBansTheirAuthor() throws Exception {
        ChatActivity chat = openChat(35);
        send(chat, "Где купить слинг?");
        await(() -> count(chat) == 1);
        send(chat, "Спасибо за советы");
        await(() -> count(chat) == 2);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) menu.findItem(R.id.action_search).getActionView();
        // Submitting the query filters the chat down to the one matching message.
        search.setQuery("слинг", true);
        await(() -> count(chat) == 1);
        // The screen loads again while its first page is short: let that end before the search is cleared.
        awaitQueuedTasks();
        // A second pass covers tasks that were queued while the first pass ran the main thread's
        // work.
        awaitQueuedTasks();
        assertEquals("Где купить слинг?", ((Profile) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(0)).getMessage());
        // Clearing the query brings both messages back in the order they were sent.
        search.setQuery("", false);
        await(() -> count(chat) == 2);
        assertEquals("Спасибо за советы", ((Profile) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(1)).getMessage());

        String author = account;
        AppUtils.saveAccount(RuntimeEnvironment.getApplication(), "admin@example.com");
        // Another saved account with AppUtils.isAdmin set opens the chat as an admin.
        AppUtils.isAdmin = true;
        ChatActivity admin = openChat(35);
        await(() -> count(admin) == 2);
        ListView list = (ListView) admin.findViewById(R.id.list);
        // The ban on row 0, the author's first message, is confirmed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ibBan).performClick();
        confirm();

        AppUtils.saveAccount(RuntimeEnvironment.getApplication(), author);
        AppUtils.isAdmin = false;
        // The open chat learns that the server refused the banned author's message.
        send(chat, "Ещё вопрос");
        // The send button is enabled again once the refused send has ended, and the error toast is
        // expected.
        await(() -> chat.findViewById(R.id.btnSend).isEnabled());
        assertEquals(chat.getString(R.string.send_message_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        await(() -> {
            // PaymentSync runs on each poll until it reports the ban in AppUtils.isBanned.
            new ru.aldevo.sync.PaymentSync().syncPayment(RuntimeEnvironment.getApplication());
            return AppUtils.isBanned;
        });
        ChatActivity banned = openChat(35);
        // A banned user's chat hides the send area.
        assertEquals(android.view.View.GONE, banned.findViewById(R.id.rlSend).getVisibility());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void newAvatarIsPickedCroppedAndUploaded() throws Exception {
        Activity settings = Robolectric.buildActivity(UserActivity.class).setup().get();
        settings.findViewById(R.id.ivAvatar).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        java.io.File picked = java.io.File.createTempFile("avatar", ".jpg");
        // A real 64 by 64 JPEG is written with ImageIO, so the cropper has an image it can load.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked);
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", picked.getPath()));
        // The picked file goes on to uCrop's activity for a result.
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(com.yalantis.ucrop.UCropActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, crop).setup().get();
        com.yalantis.ucrop.view.UCropView view = (com.yalantis.ucrop.view.UCropView) cropper.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // Cropping is only started once the image has loaded into the crop view.
        await(() -> view.getCropImageView().getDrawable() != null);
        shadowOf(cropper).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        await(() -> cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropped image lands in the cache folder under the account's name.
        java.io.File cropped = new java.io.File(settings.getCacheDir(), account + ".jpg");
        assertTrue(cropped.length() > 0);
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // Handing the crop result back queues the upload, and awaitQueuedTasks lets it finish.
        awaitQueuedTasks();
        byte[] avatar = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(AppUtils.getApiUrl(settings)
                + "images/avatars/" + account + ".jpg").build()).execute().body().bytes();
        // The bytes the server serves under images/avatars for the account must equal the cropped
        // file.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(cropped.toPath()), avatar));
    }
}
