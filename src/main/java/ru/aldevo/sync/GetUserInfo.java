/*
 * Fetches the account's user information from the server on a background thread. doInBackground
 * builds the request from the stored account, reads the whole body and parses it as one JSON
 * object. An empty body or any failure gives null, and onPostExecute only passes the result to the
 * base class.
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

public class GetUserInfo extends AsyncTask<Void, Void, JSONObject> {

	private Context context;
	
	public GetUserInfo(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject result = null;
		String account = AppUtils.getAccount(this.context);
		String postdata = "account=" + account;
		
		try {
		   
			String endPoint = AppUtils.getApiUrl(this.context) + "get_user_info.php?" + postdata;
			URL url = new URL(endPoint);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(AppUtils.shortDelay);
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
		    
		    String response = sb.toString();
		    // Lines are joined without breaks, so the whole body must form a single JSON object.
		    if(!response.equals("")) {
		    	result = new JSONObject(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	    
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
	}
	
}
