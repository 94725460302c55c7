/*
 * Posts a chat message to set_chat_message on a background thread and then notifies listeners
 * through a broadcast. The message text is URL-encoded, while the account and chat id go in as
 * they are. The connection uses the longer AppUtils.longDelay connect timeout plus a ten-second
 * read timeout. A success reply yields status "send_message", and any exception yields
 * "send_message_error".
 */
package ru.aldevo.sync;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.aldevo.util.AppUtils;

/**
 * Sends one chat message and reports the outcome through a broadcast with action
 * "ru.aldevo2.chat".
 */
public class ChatMessageRequest {
    /**
     * These package-private fields are set once by the constructor and read by the worker thread
     * after send starts it.
     */
    String chatId;
    String message;


    public ChatMessageRequest(String chatId, String message) {
        this.chatId = chatId;
        this.message = message;

    }


    public void send(final Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String parametrs = "account=" + AppUtils.getAccount(context) +
                        "&id_chat=" + chatId +
                        "&message=" + AppUtils.urlEncode(message);
                try {
                    URL url = new URL(AppUtils.getApiUrl(context) + "set_chat_message.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(10000 /* milliseconds */);
                    urlConnection.setConnectTimeout(AppUtils.longDelay);
                    urlConnection.setDoOutput(true);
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
                    // An empty reply, or one whose success is not "true", sends no broadcast at
                    // all, so listeners waiting for either status get neither.
                    if (!jsonString.equals("")) { // верный ответ от сервера ил нет
                        JSONObject json = new JSONObject(jsonString); // создаем json объект
                        String success = json.getString("success");
                        if (success.equals("true")) {
                            Intent intent = new Intent("ru.aldevo2.chat");
                            intent.putExtra("status", "send_message");
                            context.sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    // Any failure reaches this branch and is reported with the error status,
                    // whether it is a connect timeout, an HTTP error status or unparseable JSON.
                    Intent intent = new Intent("ru.aldevo2.chat");
                    intent.putExtra("status", "send_message_error");
                    context.sendBroadcast(intent);

                    e.printStackTrace();
                }


            }
        }).start();


    }

}
