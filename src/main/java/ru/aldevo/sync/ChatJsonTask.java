/*
 * Fetches a JSON document from a URL on a background thread and passes its text to the chat screen
 * that created the task. doInBackground calls fetchJsonString, which makes a new JsonFetcher for
 * each request, reads the whole response and parses it. onPostExecute then runs deliverResult on
 * the UI thread, which casts the stored activity to one of four chat screens and calls that
 * screen's handler. Any network or parse failure reaches the screen as an empty string.
 */
package ru.aldevo.sync;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.aldevo.chat.ChatActivity;
import ru.aldevo.chat.ChatSubTopicsActivity;
import ru.aldevo.chat.ChatTopicsActivity;
import ru.aldevo.chat.ChatUserActivity;

public class ChatJsonTask extends AsyncTask<Object,Object,String> {
    private Activity activity;
    private String url;

    public ChatJsonTask(Activity act, String url){
        this.activity=act;
        this.url=url;
    }
    @Override
    protected String doInBackground(Object... params) {
        return fetchJsonString();
    }
    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    protected String fetchJsonString(Void... voids) {
        JSONObject res=fetchJson(url);
        // A null object, which any fetch or parse failure produces, becomes an empty string, so
        // every screen handler must accept "".
        return res==null? "":res.toString();
    }

    // Hands the response to whichever chat screen started the task
    protected void deliverResult(String result) {
        // Matching is by simple class name, so at most one branch fires for a given activity, and
        // an activity outside these four gets no callback at all.
        if (activity.getClass().getSimpleName().equals(ChatActivity.class.getSimpleName())){
            ((ChatActivity)activity).parseMessages(result);
        }
        if (activity.getClass().getSimpleName().equals(ChatTopicsActivity.class.getSimpleName())){
            ((ChatTopicsActivity)activity).showTopics(result);
        }
        if (activity.getClass().getSimpleName().equals(ChatSubTopicsActivity.class.getSimpleName())){
            ((ChatSubTopicsActivity)activity).parseResponse(result);
        }
        if (activity.getClass().getSimpleName().equals(ChatUserActivity.class.getSimpleName())){
            ((ChatUserActivity)activity).parsePhotos(result);
        }
    }

    public JSONObject fetchJson(String link){
        // A fresh fetcher for each call keeps json and buffer from carrying over from an earlier
        // request.
        JsonFetcher fetcher=new JsonFetcher();
        return  fetcher.requestJson(link);
    }

    private class JsonFetcher {
        private JSONObject json=null;
        private String buffer="";
        public JsonFetcher(){}
        public JSONObject requestJson(String link){

            try{
                URL url = new URL(link);
                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                c.setConnectTimeout(15000);
                // With doOutput set, opening the output stream makes the request a POST with an
                // empty body, so the link itself carries any parameters.
                c.setDoOutput(true);

                OutputStreamWriter writer=new OutputStreamWriter(c.getOutputStream());
                writer.flush();

                BufferedReader in=new BufferedReader(new InputStreamReader(c.getInputStream()));
                StringBuilder sb=new StringBuilder();
                String line=null;

                while ((line=in.readLine())!=null){
                    sb.append(line);
                }
                writer.close();
                in.close();
                buffer=sb.toString();

            }catch (Exception e){
                Log.e("Buffer Error","Error converting result "+e.toString());
            }
            // When the request failed, buffer is still empty, so the parse throws and json stays
            // null.
            try{
                json=new JSONObject(buffer);
            } catch (JSONException e){
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
            return json;
        }

    }
}
