/*
 * Registers the device with the server from an AsyncTask. doInBackground sends one HTTPS request
 * with the account, the app variant, the AppUtils.getAndroidId value and the token passed to the
 * constructor, and returns the reply body. onPostExecute then runs on the main thread and, if the
 * Context is a MainActivity, calls its refreshAll whatever the reply was.
 */
package ru.aldevo.sync;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import ru.aldevo.MainActivity;
import ru.aldevo.util.AppUtils;

public class RegisterDeviceTask extends AsyncTask<Void, Void, String> {
    private String taskName = "RegisterDevice";
    private Context context;
	private String token;
	
    public RegisterDeviceTask(Context context, String token) {
    	this.context = context;
    	this.token = token;
    }
    
    private String request() {
    	String response = "";
    	HttpsURLConnection conn = null;
   	
    	try {
    		String url = AppUtils.getApiUrl(context) + 
    				"reg_device.php?" +
    				"account=" + AppUtils.getAccount(context) +
    				"&version_bl=1.3.18" +
    				"&version=" + AppUtils.getAppVariant() +
    				"&code=" + AppUtils.getAndroidId(context) + 
    				"&token=" + token;
    		            
            URL userDataUrl = new URL(url);
            conn = (HttpsURLConnection)userDataUrl.openConnection();
            conn.setConnectTimeout(AppUtils.shortDelay);
            // With doOutput set, the request goes as a POST with an empty body; every parameter is
            // in the URL.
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
            
            response = sb.toString();
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
    	}
    	
    	// Any failure leaves the initial empty string, so callers get "" rather than null.
    	return response;
    }
    
    @Override
    protected String doInBackground(Void... args) {
        return request();
    }

    @Override
    protected void onPostExecute(String response)     {
		String className = MainActivity.class.getSimpleName();
	    // Simple class names are compared, so a subclass of MainActivity does not match and
	    // refreshAll is skipped.
	    if (context.getClass().getSimpleName().equals(className)) {
	    	((MainActivity)context).refreshAll();
        }
    }
    
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
