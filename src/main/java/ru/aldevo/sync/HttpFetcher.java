/*
 * Sends a blocking POST of the body to the URL with the given OkHttp client and returns the
 * response body as text.
 */
package ru.aldevo.sync;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpFetcher {
	public static String fetch(OkHttpClient client, String url, RequestBody body)
			throws IOException{
		return client.newCall(new Request.Builder().url(url).post(body).build()).execute().body().string();
	}
}
