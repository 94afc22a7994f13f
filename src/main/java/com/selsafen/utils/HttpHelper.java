package com.selsafen.utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls to the operator's API; each returns the response body.
 */
public final class HttpHelper {

	/** GET of the url; a non-null pairs list is sent as a form POST instead. */
	public static String fetch(String url, List<NameValuePair> pairs) throws IOException {
		if (pairs != null) {
			return post(url, pairs);
		}
		return execute(new HttpGet(url));
	}

	/** Form-encoded POST of the pairs. */
	public static String post(String url, List<NameValuePair> pairs) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs));
		return execute(post);
	}

	private static String execute(HttpUriRequest request) throws IOException {
		return EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity());
	}
}
