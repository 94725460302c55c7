/*
 * Turns notifications for one topic on or off for the current account via set_topic_notify,
 * running each request on its own thread. Besides the account, the numeric topic id and the flag,
 * the query carries the app variant from AppUtils.getAppVariant. The reply is read and parsed if
 * non-empty, and every error is caught and printed rather than passed back.
 */
package ru.aldevo.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.aldevo.util.AppUtils;

public class TopicNotifyRequest {
    private int topicId;
    private int isNotify;

    public TopicNotifyRequest(int topicId, int isNotify) {
        this.topicId = topicId;
        this.isNotify = isNotify;
    }

    public void send(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both ints print as decimal; for example, topicId 42 and isNotify 1 give
                // "&id_topic=42" and "&is_notify=1". The flag is sent as given, with no check that
                // it is 0 or 1.
                String parametrs = "account=" + AppUtils.getAccount(context) + "&id_topic=" + topicId + "&version=" + AppUtils.getAppVariant() +
                        "&is_notify=" + isNotify;
                try {
                    URL url = new URL(AppUtils.getApiUrl(context) + "set_topic_notify.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.flush();
                    // This throws on an HTTP error status, which skips the read and lands in the
                    // catch block.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())); // Основной поток информации от сервера
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) // Пока есть что читать, то читаем
                    {
                        builder.append(line); // собираем данные
                        System.out.println(line);
                    }
                    writer.close();
                    reader.close();
                    String jsonString = builder.toString(); // в переменной хранится строка с json
                    // Parsing is attempted only for a non-empty reply, and a missing "success" key
                    // throws into the catch block.
                    if (!jsonString.equals("")) { // верный ответ от сервера ил нет
                        JSONObject json = new JSONObject(jsonString); // создаем json объект
                        String success = json.getString("success");
                        if (success.equals("true")) { // можем сохранять данные

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
