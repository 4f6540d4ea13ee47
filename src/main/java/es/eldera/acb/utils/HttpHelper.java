/*
 * Performs GET requests and keeps the 304 flag, validators and cookies of the last response in
 * fields, so a caller reads them after each call and passes the validators back on the next one.
 * All three public overloads end in one private method. That method sets the conditional headers
 * and then the extra headers, and it decodes the body with the given charset or with the one named
 * in the Content-Type.
 */
package es.eldera.acb.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * GET requests over HttpURLConnection. A conditional GET sends the validators of the previous
 * answer; a 304 answer gives a null body, keeps those validators and sets isNotModified().
 */
public class HttpHelper {

	private boolean notModified;
	private String lastModified;
	private String eTag;
	private String cookies;

	public String performGet(String url) throws Exception {
		return performGet(url, null, null, new HashMap<String, String>());
	}

	public String performGet(String url, String lastModified, String eTag, String charset) throws Exception {
		return performGet(url, lastModified, eTag, new HashMap<String, String>(), charset);
	}

	public String performGet(String url, String lastModified, String eTag, HashMap<String, String> headers) throws Exception {
		return performGet(url, lastModified, eTag, headers, null);
	}

	private String performGet(String url, String lastModified, String eTag, Map<String, String> headers, String charset) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (lastModified != null) {
				connection.setRequestProperty("If-Modified-Since", lastModified);
			}
			if (eTag != null) {
				connection.setRequestProperty("If-None-Match", eTag);
			}
			// Extra headers are set after the validators, so a map entry named If-Modified-Since
			// or If-None-Match replaces them.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			int code = connection.getResponseCode();
			notModified = code == HttpURLConnection.HTTP_NOT_MODIFIED;
			// When the response lacks the header, the validator that was sent is kept, so a 304
			// answer that omits it does not lose it for the next request.
			this.lastModified = valueOr(connection.getHeaderField("Last-Modified"), lastModified);
			this.eTag = valueOr(connection.getHeaderField("ETag"), eTag);
			// Unlike the validators, the cookies are overwritten, even with null when the response
			// sets none.
			cookies = connection.getHeaderField("Set-Cookie");
			if (notModified) {
				return null;
			}
			if (code >= 400) {
				throw new JVException(3);
			}
			if (charset == null) {
				charset = charsetOf(connection.getContentType());
			}
			return new String(readAll(connection.getInputStream()), charset);
		} finally {
			connection.disconnect();
		}
	}

	private static String valueOr(String value, String fallback) {
		return value != null ? value : fallback;
	}

	private static String charsetOf(String contentType) {
		int index = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		// For example, text/html; charset="ISO-8859-1" gives ISO-8859-1. With no charset
		// parameter, or no Content-Type, UTF-8 is used, and any text after the charset value stays
		// in the result.
		return index == -1 ? "UTF-8" : contentType.substring(index + 8).replace("\"", "").trim();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int read; (read = in.read(chunk)) != -1;) {
			out.write(chunk, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	public boolean isNotModified() {
		return notModified;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String geteTag() {
		return eTag;
	}

	public String getCookies() {
		return cookies;
	}
}
