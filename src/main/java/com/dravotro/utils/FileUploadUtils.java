/*
 * Sends one file plus optional text fields to a URL as a multipart/form-data POST, writing the
 * body by hand over HttpURLConnection. Each field and then the file get their own part, separated
 * by a random boundary. The body ends with the closing boundary before the status code is read,
 * and the connection is always disconnected.
 */
package com.dravotro.utils;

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
 * 以multipart/form-data方式上传文件
 */
public class FileUploadUtils {

	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * 上传一个文件及表单参数，服务器返回非200时抛出异常
	 */
	public static void uploadFile(String url, File file, Map<String, String> params) throws IOException {
		// A random UUID makes it unlikely that the boundary text also appears inside the file
		// bytes.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					out.writeBytes(PREFIX + boundary + LINE_END);
					// writeBytes keeps only the low byte of each char, so field names must be
					// ASCII; values are written as UTF-8 on the next line.
					out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END);
					out.write(entry.getValue().getBytes("UTF-8"));
					out.writeBytes(LINE_END);
				}
			}
			out.writeBytes(PREFIX + boundary + LINE_END);
			// The header is encoded as UTF-8, so a file name with non-ASCII characters keeps its
			// bytes.
			out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
			out.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// The file part ends with CRLF, then the closing boundary with two trailing dashes
			// marks the end of the whole body.
			out.writeBytes(LINE_END + PREFIX + boundary + PREFIX + LINE_END);
			out.flush();
			out.close();
			// The body must be fully written and closed first, because this call waits for the
			// server's reply to the finished request.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("上传失败，服务器返回" + code);
			}
		} finally {
			// Runs even when writing or the status check throws, so the connection is released on
			// every path.
			conn.disconnect();
		}
	}
}
