/*
 * Fetches one chat user's info as a JSON object on a background thread and passes it to
 * deliverResult on the UI thread. fetchUserInfo sends the account and user id as URL parameters
 * and returns null when the reply is empty or any step throws, so receivers must handle null.
 */
package ru.aldevo.sync;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.aldevo.util.AppUtils;

public class UserInfoTask extends AsyncTask<Void, Void, JSONObject> {
    private Context context;
    private String userId;

    public UserInfoTask(Context mContext, String idUser) {
        super();

        this.context = mContext;
        this.userId = idUser;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return fetchUserInfo(params);
    }

    protected JSONObject fetchUserInfo(Void... params) {
        String urlParameters = "account=" + AppUtils.getAccount(context) + "&id_user=" + userId;
        JSONObject rezObj = null;

        try {
            String urlStr = AppUtils.getApiUrl(context) + "get_chat_user_info.php?" + urlParameters;
            URL url = new URL(urlStr);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setConnectTimeout(AppUtils.shortDelay);
            // Nothing is written to the body; the parameters travel in the URL.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.flush();

            // Get the server response

            BufferedReader reader = null;
            StringBuffer sb = null;

            // Read Server Response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // Read the server response and attempt to parse it as JSON
            sb = new StringBuffer();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
                System.out.println(line);
            }

            wr.close();
            reader.close();

            String json = sb.toString();
            // A non-empty reply that is not a JSON object throws here and is caught, leaving null.
            if(!json.equals("")) {
                rezObj = new JSONObject(json);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rezObj;
    }

    @Override
    protected void onPreExecute(){
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        deliverResult(result);
    }

    /**
     * By default only calls AsyncTask's onPostExecute; a subclass overriding it receives the
     * parsed object or null.
     */
    protected void deliverResult(JSONObject data){
        super.onPostExecute(data);
    }
}
