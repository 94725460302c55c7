/*
 * Sends one topic's fields to the server's set_topic endpoint on a background thread and parses
 * the reply as JSON. Every value travels in the URL query string, and only name and description
 * are URL-encoded. Any failure is printed and gives a null result, as does an empty reply.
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

public class SetTopicTask extends AsyncTask<Void, Void, JSONObject> {
	private String id;
	private String parentId;
	private String name;
	private String description;
	private int isPro;
	private int isV1;
	private int isV2;
	
	private Context context;
	
	public SetTopicTask(Context context, String id, String parentId, String name, String descr, int isPro, int isV1, int isV2) {
		this.context = context;
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.description = descr;
		
		this.isPro = isPro;
		this.isV1 = isV1;
		this.isV2 = isV2;
	}
	
	@Override
	protected void onPreExecute() {
		
	}
	
	/**
	 * Combines the constructor fields with the account and the app variant; the flag fields are
	 * sent as their integer text.
	 */
	protected JSONObject requestTopic(Void... params) {
		String query = "account="+AppUtils.getAccount(context);
		query += "&id="+id;
		query += "&id_parent="+parentId;
		query += "&name="+AppUtils.urlEncode(name);
		query += "&description="+AppUtils.urlEncode(description);
		query += "&version="+Integer.toString(AppUtils.getAppVariant());
		query += "&is_pro="+Integer.toString(isPro);
		query += "&is_v1="+Integer.toString(isV1);
		query += "&is_v2="+Integer.toString(isV2);
		
		JSONObject jo = null;
		
		try {
			String route = "set_topic.php?";
			
			URL url = new URL(AppUtils.getApiUrl(context)+route+query);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(AppUtils.shortDelay);
			// With doOutput set the connection is sent as a POST, but no body is written; the
			// writer is only opened and flushed.
			connection.setDoOutput(true);
			
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.flush();
			
			// Lines are joined without separators, which does not change how the JSON parses.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			wr.close();
			reader.close();
			
			String json = sb.toString();
			if (!json.equals(""))
			{
				jo = new JSONObject(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jo;
	}
	
	/**
	 * Hands the result to the base AsyncTask method; a subclass can override this to act on the
	 * reply.
	 */
	protected void handleResult(JSONObject result) {
		super.onPostExecute(result);
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		return requestTopic(params);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		handleResult(result);
	}
}
