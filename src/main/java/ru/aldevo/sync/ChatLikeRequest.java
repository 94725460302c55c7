/*
 * Sets or clears the like on a chat for the current account via the set_chat_like endpoint,
 * running the call on a new thread for each send. The flag is turned into "1" or "0" before the
 * thread starts. The worker appends the account and chat id, posts to the API URL from AppUtils
 * and reads back a JSON reply. The caller gets no result, and every exception is caught and
 * printed.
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

public class ChatLikeRequest {
    private String chatId;
    private Boolean isLiked;

    public ChatLikeRequest(String chatId, Boolean isLiked) {
        this.chatId = chatId;
        this.isLiked = isLiked;
    }


    public void send(final Context context) {
        // Unboxing happens on the calling thread, so a null isLiked fails here with
        // NullPointerException instead of inside the worker; for example, true yields
        // "is_checked=1".
        final String value = isLiked ? "1" : "0";
        new Thread(new Runnable() {

            @Override
            public void run() {
                String parametrs = "account=" + AppUtils.getAccount(context) +
                        "&id_chat=" + chatId +
                        "&is_checked=" + value;
                try {
                    URL url = new URL(AppUtils.getApiUrl(context) + "set_chat_like.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    // Only the connect timeout is set, using AppUtils.shortDelay, so reads fall
                    // back to the connection's default timeout.
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.flush();
                    // An HTTP error status makes this call throw, so the reading loop runs only
                    // for successful responses.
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
                    if (!jsonString.equals("")) { // верный ответ от сервера ил нет
                        JSONObject json = new JSONObject(jsonString); // создаем json объект
                        // A missing "success" key makes getString throw, which the catch block
                        // absorbs.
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
