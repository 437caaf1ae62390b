package com.QuariRio.RadioPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a live stream's Shoutcast server and hands its listener the
 * stream's status: "current listeners,status,peak,max,unique listeners,bitrate,title". On a bad
 * answer the listener gets onError(text, code) and then {@link StreamInfo#empty()}.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

	static final int ERROR_NO_STATUS = -1;
	static final int ERROR_NO_ANSWER = -2;
	static final int ERROR_HTTP_STATUS = -3;

	private static final int TIMEOUT_MILLIS = 10000;
	/** A page is read up to this size; a server that sends its stream instead is not read on. */
	private static final int MAX_PAGE_BYTES = 16384;

	private final ItemLoadListener.Callback listener;
	private String errorText;
	private int errorCode;

	public StreamInfoTask(ItemLoadListener.Callback listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers give the page only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int status = connection.getResponseCode();
			boolean ok = status == HttpURLConnection.HTTP_OK;
			String page = read(ok ? connection.getInputStream() : connection.getErrorStream());
			StreamInfo info = ok ? parse(page) : null;
			if (info == null) {
				errorText = page;
				errorCode = ok ? ERROR_NO_STATUS : ERROR_HTTP_STATUS;
			}
			return info;
		} catch (IOException e) {
			errorText = String.valueOf(e.getMessage());
			errorCode = ERROR_NO_ANSWER;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(errorText, errorCode);
		}
		listener.onResult(info != null ? info : StreamInfo.empty());
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int count;
			while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return page.toString("UTF-8");
	}

	/** The status in a 7.html page, or null when the page holds none. */
	static StreamInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
	}
}
