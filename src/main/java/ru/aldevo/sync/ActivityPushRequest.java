/*
 * Reports one activity event to a server endpoint on a background thread, sending the account, an
 * optional additional account, the device's Android ID, the breast side and the event type as
 * query parameters. The constructor only stores the two event values, and send reads everything
 * else from the context and preferences when the thread runs. send returns at once without a
 * result. Network, HTTP and JSON errors are all caught and printed, so callers never see a
 * failure.
 */
package ru.aldevo.sync;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.aldevo.util.AppUtils;

public class ActivityPushRequest {
    private String type;
    private String breastSide;

    public ActivityPushRequest(String type, String breastSide) {
        this.type = type;
        this.breastSide = breastSide;
    }

    public void send(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing preference yields an empty string, so the add_account parameter is
                // still sent, just with no value.
                String additionalAccount = PreferenceManager.getDefaultSharedPreferences(context).getString("additional_account", "");
                String parametrs = "account=" + AppUtils.getAccount(context) + "&add_account=" + additionalAccount +
                        "&code=" + AppUtils.getAndroidId(context) + "&breast_side=" + breastSide + "&type=" + type;
                try {
                    // Unlike the other requests in this package, the base address is fixed in code
                    // rather than taken from AppUtils.getApiUrl, so a change of API host does not
                    // reach this call.
                    URL url = new URL("https://service.example/api/push_activity.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(AppUtils.shortDelay);
                    urlConnection.setDoOutput(true);
                    // Opening the output stream switches the connection to POST. Nothing is
                    // written, so the body is empty and every value travels in the query string.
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
