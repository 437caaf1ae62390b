package com.QuariRio.RadioPlayer;

/**
 * A live stream's status as its station server's status page (7.html) gives it. {@link #empty()}
 * is the one object that stands for "no status"; callers compare it by reference.
 */
public class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the server has a source on the air, 0 when it is offline. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** kbit/s */
	public final int bitrate;
	private final String songTitle;

	public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
