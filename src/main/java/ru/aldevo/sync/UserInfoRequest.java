/*
 * Uploads the user's profile settings to set_user_info on a background thread: nickname, birthday,
 * locality and two notification and display flags. All five values are strings stored by the
 * constructor. send adds the account, encodes the two free-text fields and posts the query with an
 * empty body. The reply is read and its JSON parsed when non-empty; no result is returned, and all
 * errors are caught and printed.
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

public class UserInfoRequest {
    private String nick;
    private String birthday;
    private String locality;
    private String isOnlyMyNotify;
    private String isShowChildrenNames;

    /**
     * The flags arrive as ready-made strings and are sent verbatim, so the caller chooses their
     * format.
     */
    public UserInfoRequest(String nick, String birthday, String locality, String isOnlyMyNotify, String isShowChildrenNames) {
        this.nick = nick;
        this.birthday = birthday;
        this.locality = locality;
        this.isOnlyMyNotify = isOnlyMyNotify;
        this.isShowChildrenNames = isShowChildrenNames;
    }


    public void send(final Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // ник и населённый пункт кодируем через urlEncode, т.к. они могут содержать спецсимволы
                String parametrs = "account=" + AppUtils.getAccount(context) +
                        "&nick=" + AppUtils.urlEncode(nick) +
                        "&birthday=" + birthday +
                        "&is_only_my_notify=" + isOnlyMyNotify +
                        "&is_show_children_names=" + isShowChildrenNames +
                        "&locality=" + AppUtils.urlEncode(locality);
                try {
                    // A malformed URL throws MalformedURLException, which is caught below like any
                    // other failure.
                    URL url = new URL(AppUtils.getApiUrl(context) + "set_user_info.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    // Only connecting is limited by AppUtils.shortDelay; reading the reply uses
                    // the connection's default.
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.flush();
                    // An HTTP error status throws here, so the reading loop runs only for
                    // successful replies.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())); // Основной поток информации от сервера
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) // Пока есть что читать, то читаем
                    {
                        // readLine removes line breaks, so a multi-line reply is concatenated into
                        // a single JSON string.
                        builder.append(line); // собираем данные
                        System.out.println(line);
                    }
                    writer.close();
                    reader.close();
                    String jsonString = builder.toString(); // в переменной хранится строка с json
                    // Empty text skips parsing, while non-JSON text or a missing "success" key
                    // throws and is caught.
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
