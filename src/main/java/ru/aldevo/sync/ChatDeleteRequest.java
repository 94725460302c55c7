/*
 * Sends a chat's delete flag to the set_chat_del endpoint of the configured API on a fresh
 * background thread. The constructor holds the chat id and flag. send builds the query from them
 * plus the account, issues the request, reads the whole reply and checks its JSON success field.
 * Each call starts its own thread and returns immediately, and any network, HTTP or JSON error is
 * caught and only printed.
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

public class ChatDeleteRequest {
    private String chatId;
    private Integer isDeleted;

    public ChatDeleteRequest(String chatId, Integer isDeleted) {
        this.chatId = chatId;
        this.isDeleted = isDeleted;
    }


    public void send(final Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String parametrs = "account=" + AppUtils.getAccount(context) +
                        "&id_chat=" + chatId +
                        "&is_del=" + String.valueOf(isDeleted);
                try {
                    URL url = new URL(AppUtils.getApiUrl(context) + "set_chat_del.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
                    // With doOutput set, getOutputStream turns the request into a POST with an
                    // empty body, and the parameters ride in the URL.
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.flush();
                    // getInputStream throws for an HTTP error status, which lands in the catch
                    // block below instead of being read as a reply.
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
