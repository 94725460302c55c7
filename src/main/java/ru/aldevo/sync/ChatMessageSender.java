/*
 * Sends one chat message in a blocking HTTPS request and reports the outcome as a
 * "ru.aldevo2.chat" broadcast with status "send_message" or "send_message_error". The constructor
 * only stores the message, topic and parent. send builds the query string from them plus account
 * values from the Context, reads the JSON reply and picks the broadcast.
 */
package ru.aldevo.sync;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.aldevo.util.AppUtils;

/**
 * Posts one chat message to a topic and reports the result through "ru.aldevo2.chat" broadcasts.
 */
public class ChatMessageSender {

	/**
	 * topicId and parentId enter the URL by string concatenation, so a null becomes the text
	 * "null".
	 */
	private Integer topicId;
	private String parentId;
	private String message;
	
	public ChatMessageSender(
			String message,
			Integer topicId,
			String parentId) {
		this.message = message;
		this.topicId = topicId;
		this.parentId = parentId;
	}
	
    public void send(Context context) {
        HttpsURLConnection conn = null;
		String params = "account=" + AppUtils.getAccount(context);
		params = params + "&code=" + AppUtils.getAndroidId(context);
		// Only the message is passed through AppUtils.urlEncode; the other values are appended as
		// they are.
		params = params + "&message=" + AppUtils.urlEncode(message);
		params = params + "&id_topic=" + topicId;
		params = params + "&id_parent=" + parentId;
		params = params.replace(" ", "%20");
    
		try {
			String url = AppUtils.getApiUrl(context) + 
					"reg_message.php?" +
					params;
    		
            URL messageDataUrl = new URL(url);
            conn = (HttpsURLConnection)messageDataUrl.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(AppUtils.longDelay);
			// With doOutput set, getOutputStream makes the request a POST. Nothing is written, so
			// the body is empty and every parameter travels in the URL.
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) 
            {
                sb.append(line);
                System.out.println(line);
            }

            wr.close();
            rd.close();
            
            String response = sb.toString();
        	if (!response.equals("")) {
        		// Malformed JSON throws here and also ends in send_message_error.
        		JSONObject result = new JSONObject(response);
        		// "send_message" is broadcast only when success is "true". An empty body or any
        		// other value goes to the error branch, and so does a missing key.
        		if (result.getString("success").equals("true")) {
        			Intent intent = new Intent("ru.aldevo2.chat");
        			intent.putExtra("status", "send_message");
        			context.sendBroadcast(intent);
        			return;
        		}
        	}
        	// Throwing sends every non-success reply through the one error broadcast in the catch.
        	throw new IOException("message not taken: " + response);
    	}
    	catch (Exception ex) {
    		Intent intent = new Intent("ru.aldevo2.chat");
			intent.putExtra("status", "send_message_error");
			context.sendBroadcast(intent);
			
			ex.printStackTrace();
    	}
    }    
}
