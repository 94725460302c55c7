/*
 * Sends a topic's delete flag for the current account to the set_topic_del endpoint on a new
 * background thread. The constructor stores the topic id and the Integer flag. send composes the
 * query, posts with an empty body, collects the reply and checks its JSON success field. No result
 * reaches the caller, and all exceptions are caught and printed.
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

public class TopicDeleteRequest {
    String topicId;
    Integer isDeleted;

    public TopicDeleteRequest(String topicId, Integer isDeleted) {
        this.topicId = topicId;
        this.isDeleted = isDeleted;
    }

    public void send(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String parametrs = "account=" + AppUtils.getAccount(context) +
                        "&id_topic=" + topicId +
                        "&is_del=" + isDeleted;
                try {
                    URL url = new URL(AppUtils.getApiUrl(context) + "set_topic_del.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.flush();
                    // An HTTP error status makes getInputStream throw, so the reply is read only
                    // for successful responses.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())); // Основной поток информации от сервера
                    // StringBuffer collects the reply lines; only this worker thread touches it.
                    StringBuffer builder = new StringBuffer();
                    String line = null;
                    while ((line = reader.readLine()) != null) // Пока есть что читать, то читаем
                    {
                        builder.append(line); // собираем данные
                        System.out.println(line);
                    }
                    writer.close();
                    reader.close();
                    String jsonString = builder.toString(); // в переменной хранится строка с json
                    // Empty text skips JSON parsing, and malformed text throws JSONException into
                    // the catch block.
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
