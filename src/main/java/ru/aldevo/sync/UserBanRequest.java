/*
 * Bans or unbans a user by posting to set_user_banned with the account, the user id and a 1 or 0
 * flag, on a background thread. The constructor converts the Boolean to an Integer once, so send
 * only reads stored values. The reply's JSON is parsed when non-empty, and any exception is caught
 * and printed, so the caller never learns the outcome.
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

public class UserBanRequest {
    private String userId;
    private Integer isBanned;

    public UserBanRequest(String userId, Boolean isBanned) {
        this.userId = userId;
        // Unboxing a null Boolean throws NullPointerException here, at construction, before any
        // request is made.
        this.isBanned = isBanned ? 1 : 0;
    }

    public void send(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String parametrs = "account=" + AppUtils.getAccount(context) +
                        "&id_user=" + userId + "&is_banned=" + String.valueOf(isBanned);
                try {
                    URL url = new URL(AppUtils.getApiUrl(context) + "set_user_banned.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    // Only the connect phase is bounded, by AppUtils.shortDelay; reading uses the
                    // connection's default.
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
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
                    // An empty reply skips parsing, and a malformed one throws JSONException into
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
