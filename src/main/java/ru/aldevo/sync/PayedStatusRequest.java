/*
 * Reports the paid status, notification setting, time zone offset and locale to the set_payed
 * endpoint, keeping a preference flag that records whether the server accepted the report. send
 * clears the flag to "0" synchronously, then reads the notify preference and formats the time zone
 * on the caller's thread. A worker then posts the request and sets the flag to "1" only when the
 * reply's success is "true". A failed or rejected request leaves the flag at "0".
 */
package ru.aldevo.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.aldevo.util.AppUtils;

public class PayedStatusRequest {
    private String isPayed;
    private String timezone;
    private String isNotify;

    private Context context;

    public PayedStatusRequest(String isPayed) {
        this.isPayed = isPayed;
    }

    /**
     * SimpleDateFormat formats in its own zone, the device default, not the Calendar's GMT zone,
     * so "Z" yields the local offset; for example, "+0400" becomes "+04:00" and "-0530" becomes
     * "-05:30".
     */
    private static String getTimezoneOffset() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        String timezone = new SimpleDateFormat("Z", Locale.getDefault()).format(cal.getTime()); // получаем значение таймзоны в формате +0400
        // substring(0, 3) keeps the sign and hours, and substring(3, 5) keeps the minutes. The "Z"
        // pattern gives a sign plus four digits, so both index ranges stay within the string.
        String timezone_round = timezone.substring(0, 3) + ":" + timezone.substring(3, 5); // приводим значение таймзоны к формату +04:00
        return timezone_round;
    }

    public void send(final Context context) {
        this.context = context;

        // The flag is cleared before the request starts, so a request that fails or is interrupted
        // cannot leave an earlier "1" in place.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putString("is_send_payed_server", "0");
        editor.apply();

        // Preference "chb3" defaults to false. It is read here on the calling thread, as is the
        // offset, so the worker sends the values as they were at send time.
        isNotify = (PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("chb3", false)) ? "1" : "0";
        timezone = PayedStatusRequest.getTimezoneOffset();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The locale comes from the static AppUtils.language, read when the worker runs
                // rather than when send is called.
                String parametrs = "account=" + AppUtils.getAccount(PayedStatusRequest.this.context) + "&version=" + AppUtils.getAppVariant() + "&is_payed=" + isPayed + "&timezone=" + timezone +
                        "&locale=" + AppUtils.language + "&is_notify=" + isNotify;
                try {
                    URL url = new URL(AppUtils.getApiUrl(PayedStatusRequest.this.context) + "set_payed.php?" + parametrs);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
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
                    if (!jsonString.equals("")) { // верный ответ от сервера ил нет
                        JSONObject json = new JSONObject(jsonString); // создаем json объект
                        String success = json.getString("success");
                        if (success.equals("true")) { // можем сохранять данные
                            // apply writes to disk asynchronously, but the in-memory preference
                            // changes at once.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PayedStatusRequest.this.context).edit();
                            editor.putString("is_send_payed_server", "1");
                            editor.apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
