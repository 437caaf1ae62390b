package com.QuariRio.RadioPlayer;

/** Holds the listener of a live stream's status lookup ({@link StreamInfoTask}). */
public interface ItemLoadListener {

	interface Callback {
		/** The stream's status; {@link StreamInfo#empty()} when the lookup failed. */
		void onResult(StreamInfo info);

		/**
		 * A failed lookup, told before {@link #onResult}: the page's text with -1 (no status in
		 * it) or -3 (an HTTP error status), or the failure's message with -2 (no answer).
		 */
		void onError(String text, int code);
	}
}
