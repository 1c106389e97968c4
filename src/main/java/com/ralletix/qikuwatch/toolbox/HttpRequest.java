/*
 * Performs HTTP GETs and multipart file uploads over HttpURLConnection, and both share readAll to
 * drain a response. Each call catches IOException, prints it and returns null. Each also
 * disconnects in finally on every path.
 */
package com.ralletix.qikuwatch.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Blocking HTTP calls for worker threads.
 */
public class HttpRequest {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * GET the url and return the whole body; null on failure
	 */
	public static byte[] doGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			// A status of 400 or above makes getInputStream throw IOException, so an error reply
			// also yields null.
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * Multipart POST of params plus the file (form field "file"); returns the body on HTTP 200,
	 * otherwise null.
	 */
	public static String uploadFile(File file, String url, Map<String, String> params) {
		// A random UUID is the part boundary, making a clash with the file bytes very unlikely.
		String boundary = UUID.randomUUID().toString();
		String end = "\r\n";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Each param becomes its own text part: the boundary line, a Content-Disposition
			// naming the key, a blank line, then the value, with every line ending in CRLF.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				out.write(("--" + boundary + end
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + end
						+ end + entry.getValue() + end).getBytes("UTF-8"));
			}
			// The file part header ends with two CRLFs; the blank line separates the headers from
			// the raw bytes copied below.
			out.write(("--" + boundary + end
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + end
					+ "Content-Type: application/octet-stream" + end + end).getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// A CRLF ends the file data, then the boundary followed by two dashes closes the whole
			// multipart body.
			out.write((end + "--" + boundary + "--" + end).getBytes("UTF-8"));
			out.flush();
			out.close();
			// Any status other than 200, including other 2xx codes, returns null without reading
			// the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * Copies in 4 KB chunks until end of stream and then closes the input. The whole body is held
	 * in memory.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		in.close();
		return bos.toByteArray();
	}

}
