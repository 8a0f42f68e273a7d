package com.tallarex.ssknife.ad.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * Sends a GET to a tracking url on a new thread. The body is not read.
	 */
	public static void pingUrl(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(url);
					AdLog.log("ping " + conn.getResponseCode() + ":" + url);
					conn.disconnect();
				} catch (Exception e) {
					AdLog.log("ping failed:" + url);
				}
			}
		}).start();
	}

	/**
	 * GETs the url on the calling thread and returns the body, or "" on any failure or a status
	 * other than 200.
	 */
	public static String requestUrl(String url) {
		try {
			HttpURLConnection conn = open(url);
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return "";
			}
			InputStream in = conn.getInputStream();
			String body = readStream(in);
			in.close();
			conn.disconnect();
			return body;
		} catch (Exception e) {
			return "";
		}
	}

	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** A GET connection with the SDK's 30 s timeouts, not yet connected. */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		return conn;
	}
}
