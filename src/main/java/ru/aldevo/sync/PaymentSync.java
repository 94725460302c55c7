/*
 * Fetches the account's status flags from get_payed.php and copies them into the default shared
 * preferences. The request is a POST with an empty body, carrying the account and app variant in
 * the URL. The five flags are stored as strings exactly as received, then AppUtils.loadUserFlags
 * is called. An empty response, a network error or a missing key leaves the stored flags
 * unchanged.
 */
package ru.aldevo.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.aldevo.util.AppUtils;

public class PaymentSync {

    public void syncPayment(Context context) {

        String params = "account=" + AppUtils.getAccount(context);
        params += "&version=" + AppUtils.getAppVariant();

        try {
            String url = AppUtils.getApiUrl(context) + "get_payed.php?" + params;

            URL obj = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
            conn.setConnectTimeout(AppUtils.shortDelay);
            // As in GetNotes, opening the output stream makes this a POST with an empty body and
            // the parameters in the URL.
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                System.out.println(line);
            }

            wr.close();
            reader.close();

            String result = sb.toString();

            // An empty body skips the update entirely, so the previously stored flags remain.
            if (!result.equals("")) {
                JSONObject jsObj = new JSONObject(result);

                // The getString calls throw if any of the five keys is missing, before apply()
                // runs. In that case none of the flags are saved, not even the ones read
                // successfully.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("is_payed", jsObj.getString("is_payed"));
                editor.putString("is_payed2", jsObj.getString("is_payed2"));
                editor.putString("is_admin", jsObj.getString("is_admin"));
                editor.putString("is_moderator", jsObj.getString("is_moderator"));
                editor.putString("is_banned", jsObj.getString("is_banned"));
                editor.apply();

                // Runs only after the new values have been handed to apply(), so it comes after
                // the preferences are updated.
                AppUtils.loadUserFlags(context);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
