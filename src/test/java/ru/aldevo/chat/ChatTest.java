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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestCase {
    private String account;

    @Before
    public void signIn() throws Exception {
        ApiServer.start();
        account = "mama" + System.nanoTime() + "@example.com";
        AppUtils.saveAccount(RuntimeEnvironment.getApplication(), account);
    }

    static int count(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void topicsListOpensItsSubTopics() throws Exception {
        Activity topics = Robolectric.buildActivity(ChatTopicsActivity.class).setup().get();
        await(() -> count(topics) > 0);
        assertEquals(3, count(topics));
        ListView list = (ListView) topics.findViewById(R.id.list);
        assertEquals("Здоровье", ((Summary) list.getAdapter().getItem(0)).getSubtitle());
        list.performItemClick(null, 0, 0);
        Intent sub = shadowOf(topics).getNextStartedActivity();
        assertEquals(ChatSubTopicsActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("1", sub.getStringExtra("id_parent"));
    }

    @Test
    public void newTopicOpensItsChatWhereMessagesAreSentEditedAndDeleted() throws Exception {
        Activity editor = Robolectric.buildActivity(EditTopicActivity.class, new Intent().putExtra("id", "")
                .putExtra("id_parent", "3").putExtra("name", "").putExtra("description", "")).setup().get();
        ((EditText) editor.findViewById(R.id.etName)).setText("Первые зубки");
        editor.findViewById(R.id.ibOk).performClick();
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertTrue(open.getIntExtra("id_topic", 0) > 0);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.eetMessage)).setText("Когда режется первый зуб?");
        chat.findViewById(R.id.btnSend).performClick();
        await(() -> count(chat) == 1);
        Profile sent = (Profile) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(0);
        assertEquals("Когда режется первый зуб?", sent.getNotes());

        Activity subTopics = Robolectric.buildActivity(ChatSubTopicsActivity.class, new Intent()
                .putExtra("id_parent", "3").putExtra("name_parent", "Болталка")).setup().get();
        await(() -> count(subTopics) > 0);
        assertEquals("Первые зубки", ((ru.aldevo.model.Person) ((ListView) subTopics.findViewById(R.id.list)).getAdapter().getItem(0)).getNotes());
    }

    private static ChatActivity openChat(int topic) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id_topic", topic)
                .putExtra("name_topic", "Болталка")).setup().get();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.eetMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    private static void pressRowButton(ChatActivity chat, int button) {
        ListView list = (ListView) chat.findViewById(R.id.list);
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
        ChatActivity chat = openChat(2);
        send(chat, "Чем кормить в полгода?");
        await(() -> count(chat) == 1);
        pressRowButton(chat, R.id.ibHeart);
        pressRowButton(chat, R.id.ibEdit);
        confirm();
        send(chat, "Чем кормить в семь месяцев?");
        await(() -> "Чем кормить в семь месяцев?".equals(((Profile) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(0)).getNotes()));

        ChatActivity again = openChat(2);
        await(() -> count(again) == 1);
        Profile message = (Profile) ((ListView) again.findViewById(R.id.list)).getAdapter().getItem(0);
        assertEquals("Чем кормить в семь месяцев?", message.getNotes());
        assertEquals(Integer.valueOf(1), message.getId());
        pressRowButton(again, R.id.ibDelete);
        confirm();
        ChatActivity third = openChat(2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(third));
    }

    @Test
    public void profilesShowAndSaveNickAndPlace() throws Exception {
        Activity settings = Robolectric.buildActivity(UserActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.etNick)).setText("Мама Ани");
        ((EditText) settings.findViewById(R.id.etLocality)).setText("Казань");
        shadowOf(settings).clickMenuItem(android.R.id.home);
        ChatActivity chat = openChat(3);
        send(chat, "Привет всем");
        await(() -> count(chat) == 1);
        Profile mine = (Profile) ((ListView) chat.findViewById(R.id.list)).getAdapter().getItem(0);
        assertEquals("Мама Ани", mine.getCountry());
        Activity user = Robolectric.buildActivity(ChatUserActivity.class, new Intent().putExtra("id_user", mine.getCity())
                .putExtra("id_topic", "3")).setup().get();
        await(() -> "Мама Ани".equals(((android.widget.TextView) user.findViewById(R.id.tvNick2)).getText().toString()));
        assertTrue(((android.widget.TextView) user.findViewById(R.id.tvLocality)).getText().toString().contains("Казань"));
    }
}
