package com.QuariRio.RadioPlayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a playlist file (.pls/.m3u) that expands into streams,
 * a remote file or an asset. Parcelable so that screens can keep it across recreation.
 */
public class AudioItem implements Parcelable {

	/** What the url names; the resource arrays give it by name ("stream", "playlist", "remote", "asset"). */
	public enum Type {
		STREAM, PLAYLIST, REMOTE, ASSET;

		public boolean isLive() {
			return this == STREAM;
		}

		/**
		 * The type named by a track types entry; an unknown or empty name is told from the url:
		 * .pls/.m3u is a playlist, http(s) a remote file, anything else an asset.
		 */
		static Type from(String name, String url) {
			if (name != null) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			String lower = url != null ? url.toLowerCase() : "";
			if (lower.endsWith(".pls") || lower.endsWith(".m3u")) {
				return PLAYLIST;
			}
			return lower.startsWith("http://") || lower.startsWith("https://") ? REMOTE : ASSET;
		}
	}

	public String title;
	public String description;
	public String url;
	public Type type;
	public String album;
	public String artist;
	public String year;

	public AudioItem(String title, String description, String url, Type type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		url = in.readString();
		type = Type.valueOf(in.readString());
		album = in.readString();
		artist = in.readString();
		year = in.readString();
	}

	/** An item with no url, for "nothing is playing". */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.REMOTE);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A file on a server that can be kept for offline use (live streams are told apart by type). */
	public boolean isDownloadable() {
		return type == Type.REMOTE && url != null && url.length() > 0;
	}

	/** Whether the url is worth showing and sharing: anything but a bundled asset. */
	public boolean isShareable() {
		return !isAsset() && url != null && url.length() > 0;
	}

	/** Same track: the same url and title. */
	public boolean isSameAs(AudioItem other) {
		return other != null && equal(url, other.url) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(type.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
