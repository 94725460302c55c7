package ru.aldevo.sync;

import java.io.IOException;

public class HttpFetcher {
	/**
	 * Any IOException from the request reaches the caller, because nothing is caught here.
	 */
	public static String fetch(c.v client, String url, c.z body)
			throws IOException{
		return client.a(new c.y.a_2().a(url).a(body).a()).a().g().f();
	}
}
