package com.prisazo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP side of FileDownloader.
 */
public class HttpDownloadHelper {

	/**
	 * @return null when uri's scheme is not HTTP or HTTPS
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		URLConnection opened = new URL(uri).openConnection();
		if (!(opened instanceof HttpURLConnection))
			return null;
		HttpURLConnection connection = (HttpURLConnection) opened;
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	/**
	 * @return true when the answer's content type, without its parameters, is one of types
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<?> types) {
		String type = connection.getContentType();
		if (type == null)
			return false;
		return types.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Copies the body into file through a ".part" file beside it, which is renamed once complete.
	 * An HTTP error status is an IOException. Once reporter.stopped is set the copy ends early;
	 * after a stop or a failure the ".part" file is deleted and file is left as it was.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, ProgressReporter reporter) throws IOException {
		File part = new File(file.getPath() + ".part");
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			long total = connection.getContentLengthLong();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int count;
				while (!reporter.stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					reporter.report(done, total);
				}
			}
			if (!reporter.stopped && !part.renameTo(file))
				throw new IOException("Unable to move " + part + " to " + file);
		} finally {
			part.delete();
			connection.disconnect();
		}
	}
}
