/*
 * Shared helpers for debug logging, a blocking HTTP call with form-encoded parameters, JSON
 * parsing, query string encoding and decoding, whole-file text reads and writes, and MD5 hex
 * digests. Failures mostly come back as empty or null values. openUrl and parseJson instead throw.
 */
package com.torlaria.platform.android;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class BeldelinUtil {
	public static void logd(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/** GET: params go in the query string; POST: as a form body. Throws IOException when the server can't be reached. */
	public static String openUrl(String url, String method, Bundle params, String body) throws IOException {
		String query = params == null ? "" : encodeUrl(params);
		boolean post = "POST".equals(method);
		if (!post && query.length() > 0) url += (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The connection waits up to 10 s to connect and up to 15 s for each read before throwing.
		c.setConnectTimeout(10000);
		c.setReadTimeout(15000);
		c.setRequestMethod(post ? "POST" : "GET");
		if (post) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(query.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// Error statuses are read from the error stream, so a server error body comes back as text
		// instead of an exception. A response with no body gives "".
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		try {
			return in == null ? "" : new String(read(in), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads to the end of the stream, then closes it.
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	public static JSONObject parseJson(String s) throws JSONException {
		if (s == null) throw new JSONException("empty response");
		return new JSONObject(s.trim());
	}

	public static String encodeUrl(Bundle b) {
		StringBuilder s = new StringBuilder();
		// Gives "" for a null bundle. Null values are skipped, so {a:"x y", b:null} gives "a=x+y".
		if (b == null) return "";
		for (String k : b.keySet()) {
			Object v = b.get(k);
			if (v == null) continue;
			try {
				if (s.length() > 0) s.append('&');
				s.append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(v), "UTF-8"));
			} catch (IOException e) {
				logd("BeldelinUtil", "encodeUrl:" + e);
			}
		}
		return s.toString();
	}

	public static Bundle decodeUrl(String s) {
		Bundle b = new Bundle();
		if (s == null) return b;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			// Pieces without "=" or with an empty name are skipped. Only the first "=" splits, so
			// "a=1&b&c=x=y" gives a="1" and c="x=y".
			if (i <= 0) continue;
			try {
				b.putString(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
				logd("BeldelinUtil", "decodeUrl:" + e);
			}
		}
		return b;
	}

	public static String readFile(File f) {
		try {
			return new String(read(new FileInputStream(f)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logd("BeldelinUtil", "readFile:" + e);
			// A missing or unreadable file reads as "", the same as an empty one.
			return "";
		}
	}

	public static File writeFile(String path, String text) {
		File f = new File(path);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return f;
		} catch (IOException e) {
			// A write failure gives null instead of the file.
			logd("BeldelinUtil", "writeFile:" + e);
			return null;
		}
	}

	public static String md5(String s) {
		try {
			StringBuilder h = new StringBuilder();
			// The 16 digest bytes become 32 lowercase hex characters. Any failure, including a
			// null input, gives "".
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", x));
			return h.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
