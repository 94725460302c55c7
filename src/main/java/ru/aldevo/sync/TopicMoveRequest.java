/*
 * Moves a topic under a new parent by calling set_topic_move with the account, parent id and topic
 * id, on a background thread for each send. The ids are strings placed into the query exactly as
 * given. The reply is read in full and parsed as JSON when it is non-empty. Any exception is
 * caught and printed, and the caller learns nothing.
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

public class TopicMoveRequest {
    private String parentId;
    private String topicId;

    public TopicMoveRequest(String parentId, String topicId) {
        this.parentId = parentId;
        this.topicId = topicId;
    }

    public void send(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String parametrs = "account=" + AppUtils.getAccount(context) +
                        "&id_parent=" + parentId +
                        "&id=" + topicId;
                try {
                    URL url = new URL(AppUtils.getApiUrl(context) + "set_topic_move.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
                    urlConnection.setDoOutput(true);
                    // getOutputStream switches the method to POST. Nothing is written, so the body
                    // stays empty.
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.flush();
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
                    // An empty reply is skipped. Otherwise, parsing errors or a missing "success"
                    // key throw and are caught.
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
