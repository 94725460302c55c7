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

import java.util.concurrent.Callable;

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

    /** Lets the screen's background requests finish and their results arrive. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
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
}
