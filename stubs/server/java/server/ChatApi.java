package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat and feedback part of the web API stand-in: topics (the top ones from data/chat.json,
 * sub-topics made by users), messages with likes and hidden photos, bans, user profiles, and each
 * user's feedback thread with the developers. Shared by every account, unlike the diaries. It
 * also keeps the newest message each account has loaded of each topic, and each account's latest
 * request.
 */
final class ChatApi {
    private final ApiServer server;
    private final List<JSONObject> topics = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Set<String> likes = new HashSet<>();
    private final Set<String> notify = new HashSet<>();
    private final Map<String, Integer> seen = new HashMap<>();
    private final Map<String, Long> lastRequest = new java.util.concurrent.ConcurrentHashMap<>();

    ChatApi(ApiServer server, JSONArray ownTopics) throws JSONException {
        this.server = server;
        for (int i = 0; i < ownTopics.length(); i++)
            topics.add(ownTopics.getJSONObject(i).put("id_parent", "0"));
    }

    /** The account's profile, made on its first call; id_user is its number. */
    private JSONObject user(String account) throws JSONException {
        JSONObject user = users.get(account);
        if (user == null) {
            user = new JSONObject().put("id_user", server.nextId()).put("account", account)
                    .put("nick", account.contains("@") ? account.substring(0, account.indexOf('@')) : account)
                    .put("birthday", "").put("locality", "").put("is_only_my_notify", "0").put("is_show_children_names", "0")
                    .put("is_banned", "0");
            users.put(account, user);
        }
        return user;
    }

    void touch(String account) {
        lastRequest.put(account, System.currentTimeMillis());
    }

    boolean isBanned(String account) {
        JSONObject user = users.get(account);
        return user != null && "1".equals(user.optString("is_banned"));
    }

    private JSONObject userById(String idUser) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("id_user").equals(idUser))
                return user;
        }
        return null;
    }

    private static JSONObject find(List<JSONObject> rows, String id) {
        for (JSONObject row : rows) {
            if (row.optString("id").equals(id))
                return row;
        }
        return null;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", "true");
    }

    Object call(String name, Map<String, String> q, String apiUrl) throws JSONException {
        String account = q.getOrDefault("account", "");
        JSONObject me = user(account);
        switch (name) {
            case "get_chat_topics":
            case "get_chat_subtopics":
                return new JSONObject().put("message", topicList(me, q.getOrDefault("id_parent", "0"), q.get("sorting"), apiUrl));
            case "set_topic": {
                JSONObject topic = find(topics, q.getOrDefault("id", ""));
                if (topic == null) {
                    topic = new JSONObject().put("id", server.nextId()).put("id_user", me.getString("id_user")).put("del", "0");
                    topics.add(topic);
                }
                topic.put("id_parent", q.get("id_parent")).put("name", q.get("name")).put("description", q.get("description"))
                        .put("is_pro", q.getOrDefault("is_pro", "0")).put("v1", q.getOrDefault("is_v1", "1")).put("v2", q.getOrDefault("is_v2", "1")).put("date_edit", server.stamp());
                return new JSONObject().put("id", topic.getString("id"));
            }
            case "set_topic_del":
                find(topics, q.get("id_topic")).put("del", q.get("is_del"));
                return success();
            case "set_topic_move":
                find(topics, q.get("id")).put("id_parent", q.get("id_parent"));
                return success();
            case "set_topic_notify":
                if ("1".equals(q.get("is_notify")))
                    notify.add(account + "/" + q.get("id_topic"));
                else
                    notify.remove(account + "/" + q.get("id_topic"));
                return success();
            case "reg_message":
                if (isBanned(account))
                    return new JSONObject().put("success", "false");
                addMessage(me, q.get("id_topic"), q.getOrDefault("id_parent", ""), q.get("message"), "");
                return success();
            case "set_chat_message":
                find(messages, q.get("id_chat")).put("message", q.get("message")).put("date_edit", server.stamp());
                return success();
            case "set_chat_del":
                find(messages, q.get("id_chat")).put("del", q.get("is_del"));
                return success();
            case "set_chat_like":
                if ("1".equals(q.get("is_checked")))
                    likes.add(account + "/" + q.get("id_chat"));
                else
                    likes.remove(account + "/" + q.get("id_chat"));
                return success();
            case "set_chat_hidden":
                find(messages, q.get("id_chat")).put("is_hidden", q.get("is_checked"));
                return success();
            case "set_user_banned":
                userById(q.get("id_user")).put("is_banned", q.get("is_banned"));
                return success();
            case "get_chat":
                return chat(me, q, apiUrl);
            case "get_chat_photos":
                return photos(me, q);
            case "get_chat_user_info": {
                JSONObject user = userById(q.getOrDefault("id_user", ""));
                return user == null ? null : new JSONObject().put("nick", user.getString("nick")).put("birthday", user.getString("birthday"))
                        .put("locality", user.getString("locality")).put("children", children(user, true));
            }
            case "get_user_info":
                return new JSONObject(me.toString()).put("avatar", apiUrl + "images/avatars/" + account + ".jpg");
            case "set_user_info":
                for (String key : new String[]{"nick", "birthday", "locality", "is_only_my_notify", "is_show_children_names"})
                    me.put(key, q.getOrDefault(key, ""));
                return success();
            case "reg_feedback": {
                String thread = "1".equals(q.get("is_admin")) ? q.get("id_user") : me.getString("id_user");
                JSONObject row = new JSONObject().put("id", server.nextId()).put("id_user", thread).put("message", q.get("message"))
                        .put("is_admin", q.getOrDefault("is_admin", "0")).put("src", "").put("from", account).put("date_edit", server.stamp());
                feedback.add(row);
                return new JSONObject().put("id", q.get("id")).put("id_user", thread).put("date_edit", row.getString("date_edit"))
                        .put("id_server", row.getString("id"));
            }
            case "get_feedback":
                return feedbackFor(me, account, q.getOrDefault("last_edit", ""));
            case "set_feedback_del":
                userById(q.get("id_user")).put("is_feedback_del", q.get("is_feedback_del")).put("feedback_edit", server.stamp());
                return success();
            default:
                return null;
        }
    }

    private void addMessage(JSONObject author, String topic, String parent, String text, String src) throws JSONException {
        JSONObject t = find(topics, topic);
        if (t != null)
            t.put("date_edit", server.stamp());
        messages.add(new JSONObject().put("id", server.nextId()).put("id_topic", topic).put("id_parent", parent == null || parent.equals("null") ? "" : parent)
                .put("id_user", author.getString("id_user")).put("account", author.getString("account")).put("message", text)
                .put("src", src).put("del", "0").put("is_hidden", "0").put("date_edit", server.stamp()));
    }

    /** A topic's messages newer than the id after (of one parent, or all of them). */
    private int count(String topic, String parent, int after) throws JSONException {
        int count = 0;
        for (JSONObject m : messages) {
            if (m.getString("id_topic").equals(topic) && m.getString("del").equals("0") && (parent == null || m.getString("id_parent").equals(parent))
                    && m.getInt("id") > after)
                count++;
        }
        return count;
    }

    /** How many of the "account/id" keys name the id. */
    private static int tally(Collection<String> keys, String id) {
        int count = 0;
        for (String key : keys)
            if (key.endsWith("/" + id))
                count++;
        return count;
    }

    private int answers(String id) throws JSONException {
        int answers = 0;
        for (JSONObject other : messages)
            if (other.getString("id_parent").equals(id) && other.getString("del").equals("0"))
                answers++;
        return answers;
    }

    /** The time from a yyyy-MM-dd date until today; none for an empty or other date. */
    private static Period age(String date) {
        try {
            return Period.between(LocalDate.parse(date), LocalDate.now());
        } catch (java.time.DateTimeException e) {
            return Period.ZERO;
        }
    }

    /** The children the user uploaded, with their age; names only where the profile shows them. */
    private JSONArray children(JSONObject user, boolean named) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : server.rows(user.getString("account"), "children")) {
            if ("1".equals(c.optString("del")))
                continue;
            Period age = age(c.optString("birthday"));
            list.put(new JSONObject().put("id", c.getInt("id")).put("birthday", c.optString("birthday")).put("sex", c.optInt("sex", -1))
                    .put("name", named && "1".equals(user.optString("is_show_children_names")) ? c.optString("name") : "")
                    .put("y", age.getYears()).put("m", age.getMonths()).put("d", age.getDays()));
        }
        return list;
    }

    private JSONArray topicList(JSONObject me, String parent, String sorting, String apiUrl) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(topics);
        if ("name".equals(sorting))
            sorted.sort(Comparator.comparing((JSONObject t) -> t.optString("name")));
        else if ("date_edit desc".equals(sorting))
            sorted.sort(Comparator.comparing((JSONObject t) -> t.optString("date_edit")).reversed());
        else if ("id desc".equals(sorting))
            sorted.sort(Comparator.comparing((JSONObject t) -> Integer.valueOf(t.optString("id"))).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject t : sorted) {
            if (!t.getString("id_parent").equals(parent) || !t.optString("del", "0").equals("0"))
                continue;
            JSONObject owner = userById(t.optString("id_user"));
            String id = t.getString("id");
            int lastSeen = seen.getOrDefault(me.getString("account") + "/" + id, 0);
            // A top topic's messages are in its sub-topics: their unread messages and views count too.
            int unread = 0, views = 0;
            for (JSONObject sub : topics) {
                String subId = sub.getString("id");
                if (sub == t || sub.getString("id_parent").equals(id) && sub.optString("del", "0").equals("0")) {
                    unread += count(subId, null, seen.getOrDefault(me.getString("account") + "/" + subId, 0));
                    views += tally(seen.keySet(), subId);
                }
            }
            list.put(new JSONObject().put("id", id).put("name", t.getString("name")).put("description", t.optString("description"))
                    .put("avatar", owner == null ? "" : apiUrl + "images/avatars/" + owner.getString("account") + ".jpg")
                    .put("nick", owner == null ? "" : owner.getString("nick")).put("cnt", unread).put("count_unread", unread)
                    .put("is_notify", notify.contains(me.getString("account") + "/" + id) ? 1 : 0).put("last_id", lastSeen)
                    .put("count_views_all", views).put("count_subscribers", tally(notify, id)).put("count_all", count(id, null, 0))
                    .put("is_my", owner != null && owner == me ? 1 : 0).put("is_pro", t.optInt("is_pro", 0))
                    .put("id_user", owner == null ? 0 : owner.getInt("id_user")).put("v1", t.optInt("v1", 1)).put("v2", t.optInt("v2", 1)));
        }
        return list;
    }

    private JSONObject item(JSONObject me, JSONObject m, String apiUrl) throws JSONException {
        JSONObject author = users.get(m.getString("account"));
        String id = m.getString("id");
        JSONObject flags = server.flags(author.getString("account"));
        Long lastSeen = lastRequest.get(author.getString("account"));
        String birthday = author.getString("birthday");
        boolean admin = server.isAdmin(author.getString("account"));
        return new JSONObject().put("id", Integer.parseInt(id)).put("id_user", author.getString("id_user")).put("name", author.getString("nick"))
                .put("account", author.getString("account")).put("locality", author.getString("locality")).put("message", m.getString("message"))
                .put("date_edit", m.getString("date_edit")).put("avatar", apiUrl + "images/avatars/" + author.getString("account") + ".jpg")
                .put("src", m.getString("src").isEmpty() ? "" : apiUrl + "images/chat/" + m.getString("src"))
                .put("heart", likes.contains(me.getString("account") + "/" + id) ? 1 : 0).put("likes", tally(likes, id)).put("count_answers", answers(id))
                .put("age", age(birthday).getYears()).put("is_payed", flags.getInt("is_payed")).put("is_payed2", flags.getInt("is_payed2"))
                .put("is_my", author == me ? 1 : 0).put("is_online", lastSeen != null && System.currentTimeMillis() - lastSeen < 5 * 60 * 1000 ? 1 : 0)
                .put("is_birthday", birthday.length() == 10 && birthday.substring(5).equals(LocalDate.now().toString().substring(5)) ? 1 : 0)
                .put("is_admin", admin ? 1 : 0).put("is_banned", author.getInt("is_banned")).put("is_moderator", flags.getInt("is_moderator"))
                .put("children", children(author, false));
    }

    /**
     * A page of a topic's messages (or of one message's answers), older or newer than the ids the
     * app has; a first load is the page that ends with the last message seen (from the start when
     * there is none). The newest message loaded is kept as seen.
     */
    private JSONObject chat(JSONObject me, Map<String, String> q, String apiUrl) throws JSONException {
        String topic = q.getOrDefault("id_topic", "0");
        String parent = "0".equals(q.getOrDefault("id_parent", "0")) ? "" : q.get("id_parent");
        int pageSize = Integer.parseInt(q.getOrDefault("page_size", "20"));
        boolean up = "scroll_up".equals(q.get("direction"));
        int firstId = Integer.parseInt(q.getOrDefault("first_id", "0"));
        int lastId = Integer.parseInt(q.getOrDefault("last_id", "0"));
        String search = q.getOrDefault("search", "");
        boolean around = "1".equals(q.get("is_first_loading")) && lastId > 0;
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject m : messages) {
            int id = m.getInt("id");
            boolean inRange = around ? id <= lastId : up ? id < firstId : id > lastId;
            if (m.getString("id_topic").equals(topic) && m.getString("id_parent").equals(parent) && m.getString("del").equals("0") && inRange
                    && m.getString("message").toLowerCase().contains(search.toLowerCase())
                    && (!"1".equals(q.get("only_likes")) || tally(likes, m.getString("id")) > 0))
                page.add(m);
        }
        List<JSONObject> slice = up || around ? page.subList(Math.max(0, page.size() - pageSize), page.size()) : page.subList(0, Math.min(pageSize, page.size()));
        JSONArray data = new JSONArray();
        for (JSONObject m : slice) {
            data.put(item(me, m, apiUrl));
            seen.merge(me.getString("account") + "/" + topic, m.getInt("id"), Math::max);
        }
        return new JSONObject().put("count_views", tally(seen.keySet(), topic)).put("data", data);
    }

    /** The photos a user posted in a topic; those the user hid only for the user. */
    private JSONObject photos(JSONObject me, Map<String, String> q) throws JSONException {
        JSONArray data = new JSONArray();
        JSONObject user = userById(q.getOrDefault("id_user", ""));
        for (JSONObject m : messages) {
            if (user != null && m.getString("account").equals(user.getString("account")) && !m.getString("src").isEmpty()
                    && m.getString("del").equals("0") && (user == me || m.getString("is_hidden").equals("0")))
                data.put(new JSONObject().put("id", m.getString("id")).put("message", m.getString("message")).put("src", m.getString("src"))
                        .put("date_edit", m.getString("date_edit")).put("heart", likes.contains(me.getString("account") + "/" + m.getString("id")) ? 1 : 0)
                        .put("likes", tally(likes, m.getString("id"))).put("is_hidden", m.getInt("is_hidden")).put("count_answers", answers(m.getString("id"))).put("id_topic", m.getInt("id_topic")));
        }
        return new JSONObject().put("data", data).put("is_my_photos", user == me ? 1 : 0);
    }

    /** New feedback for the account: its own thread, or every thread for an admin. */
    private JSONArray feedbackFor(JSONObject me, String account, String lastEdit) throws JSONException {
        boolean admin = server.isAdmin(account);
        JSONArray list = new JSONArray();
        for (JSONObject row : feedback) {
            boolean mine = row.getString("id_user").equals(me.getString("id_user"));
            if ((admin || mine) && row.getString("date_edit").compareTo(lastEdit) > 0 && !(mine && row.getString("from").equals(account))) {
                JSONObject user = userById(row.getString("id_user"));
                JSONObject flags = server.flags(user.getString("account"));
                list.put(new JSONObject().put("message", row.getString("message")).put("account", user.getString("account"))
                        .put("id_user", user.getInt("id_user")).put("is_payed", flags.getInt("is_payed")).put("is_payed2", flags.getInt("is_payed2"))
                        .put("id", row.getString("id")).put("date_edit", row.getString("date_edit")).put("is_admin", row.getInt("is_admin"))
                        .put("src", row.getString("src"))
                        .put("is_feedback_del", user.optInt("is_feedback_del", 0)));
            }
        }
        return list;
    }

    /** Stores an uploaded chat photo as a message, an avatar, or a feedback message's image. */
    Object upload(String dir, Map<String, String> q, String fileName, byte[] data, Map<String, byte[]> files) throws JSONException {
        JSONObject me = user(q.getOrDefault("account", ""));
        if (dir.equals("images/chat")) {
            String name = server.nextId() + ".jpg";
            files.put(dir + "/" + name, data);
            addMessage(me, q.get("id_topic"), "", q.getOrDefault("message", ""), name);
        } else if (dir.equals("images/feedback")) {
            JSONObject row = find(feedback, q.getOrDefault("id", ""));
            String name = q.getOrDefault("id", "0") + ".jpg";
            files.put(dir + "/" + name, data);
            if (row != null)
                row.put("src", name).put("date_edit", server.stamp());
        } else {
            files.put(dir + "/" + fileName, data);
        }
        return "success";
    }
}
