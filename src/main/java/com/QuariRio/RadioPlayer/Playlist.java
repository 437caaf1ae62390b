package com.QuariRio.RadioPlayer;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current index, repeat mode and play order. Built from the
 * screen's resource arrays by {@link PlaylistBuilder} (which also expands .pls/.m3u entries into
 * their streams) and saved and loaded as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

	public enum LoadMode { AUTOMATIC, MANUAL }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlayOrder { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current one finished. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/** The owner's id (the screen's class name); lists with the same id and name are the same list. */
	public String id;
	/** The playlist's path, e.g. "Radio249558/radio_playlist"; its folder part is {@link #folder}. */
	public String name;
	/** The assets folder that asset urls are relative to, taken from the name; null without one. */
	public String folder;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String baseUrl;
	public String basePath;
	public String imagePath;
	public String genre;
	public String category;
	public String website;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	/** The player's state for this list, as the screen last saw it. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** The shuffled order of the indexes while playing in SHUFFLE order. */
	private final List<Integer> shuffled = new ArrayList<Integer>();
	private final Random random = new Random();

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		int slash = name != null ? name.lastIndexOf('/') : -1;
		this.folder = slash > 0 ? name.substring(0, slash) : null;
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Whether the screen's list holds an entry that must be expanded (a .pls or .m3u playlist
	 * file), so that its full list comes from the playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Type.from(i < types.length ? types[i] : null, files[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Called by the screens before they compare their list with the service's; nothing to prepare. */
	public static void init() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.equal(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	/** The very same list object (the screens cast to Object to ask this). */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same list: the same owner id and name, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && AudioItem.equal(id, other.id) && AudioItem.equal(name, other.name);
	}

	/**
	 * Moves to the next track by the play order and repeat mode and tells whether there is one.
	 * A finished track repeats under ONE_TRACK; past the last track (of the shuffled order in
	 * SHUFFLE) the list starts again under ALL_TRACKS or when the user asked, and otherwise ends.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		boolean automatic = reason == AdvanceReason.AUTOMATIC;
		if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		boolean wrap = !automatic || repeatMode != RepeatMode.OFF;
		if (playOrder == PlayOrder.SHUFFLE) {
			int position = shuffledPosition();
			if (position + 1 < shuffled.size()) {
				currentIndex = shuffled.get(position + 1);
				return true;
			}
			if (!wrap) {
				return false;
			}
			shuffle();
			if (shuffled.size() > 1 && shuffled.get(0) == currentIndex) {
				Collections.swap(shuffled, 0, 1);
			}
			currentIndex = shuffled.get(0);
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (!wrap) {
			return false;
		}
		currentIndex = 0;
		return true;
	}

	/** Moves back one track in the play order, from the first to the last. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (playOrder == PlayOrder.SHUFFLE) {
			int position = shuffledPosition();
			currentIndex = shuffled.get(position > 0 ? position - 1 : shuffled.size() - 1);
		} else {
			currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		}
		return true;
	}

	/** Where the current index stands in the shuffled order, shuffling first when there is none. */
	private int shuffledPosition() {
		if (shuffled.size() != items.size()) {
			shuffle();
			if (isValidIndex(currentIndex)) {
				// the current track is where the shuffled order starts
				Collections.swap(shuffled, 0, shuffled.indexOf(currentIndex));
			}
		}
		return shuffled.indexOf(currentIndex);
	}

	private void shuffle() {
		shuffled.clear();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled, random);
	}

	/**
	 * Builds a playlist: from the screen's four resource arrays, or (as the playlist manager's
	 * expander) from the same arrays with each .pls/.m3u entry fetched and replaced by its streams.
	 */
	public static class PlaylistBuilder {

		enum State { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

		public String id;
		/** The playlist's path; see {@link Playlist#name}. */
		public String path;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String baseUrl;
		public String basePath;
		public String imagePath;
		public String genre;
		public String category;
		public String website;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		/** The built list's current index, when it is one of its tracks. */
		public int currentIndex = -1;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.path = name;
		}

		/** Adds the tracks of the four resource arrays (files, titles, descriptions, types). */
		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
											 int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId),
							 resources.getStringArray(titlesResId),
							 resources.getStringArray(descriptionsResId),
							 resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds a track for each file; a playlist file (.pls/.m3u) is fetched and its streams are
		 * added in its place. A fetch that fails makes {@link #build()} return null; a cancel stops
		 * at the next entry.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				String title = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				AudioItem.Type type = AudioItem.Type.from(i < trackTypes.length ? trackTypes[i] : null, files[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					items.add(new AudioItem(title, description, files[i], type));
					continue;
				}
				try {
					fetchEntries(files[i], title, description);
				} catch (IOException e) {
					e.printStackTrace();
					if (state == State.RUNNING) {
						state = State.FAILED;
					}
				}
			}
			if (state == State.RUNNING) {
				state = State.COMPLETE;
			}
			return this;
		}

		/** Fetches a .pls or .m3u file and adds a live stream for each url in it. */
		private void fetchEntries(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				List<String> urls = new ArrayList<String>();
				List<String> titles = new ArrayList<String>();
				String pendingTitle = null;
				boolean pls = false;
				String line;
				while ((line = reader.readLine()) != null && state == State.RUNNING) {
					line = line.trim();
					String lower = line.toLowerCase();
					int equals = line.indexOf('=');
					if (lower.equals("[playlist]")) {
						pls = true;
					} else if (pls && lower.startsWith("file") && equals > 4) {
						// .pls: FileN=url, TitleN=title
						put(urls, line.substring(4, equals), line.substring(equals + 1).trim());
					} else if (pls && lower.startsWith("title") && equals > 5) {
						put(titles, line.substring(5, equals), line.substring(equals + 1).trim());
					} else if (!pls && lower.startsWith("#extinf:") && line.indexOf(',') > 0) {
						pendingTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						// .m3u: one url a line
						urls.add(line);
						titles.add(pendingTitle);
						pendingTitle = null;
					}
				}
				for (int i = 0; i < urls.size(); i++) {
					// the entry's own title first, else the one that the file gives
					String streamTitle = title != null && title.length() > 0 ? title : i < titles.size() ? titles.get(i) : null;
					if (urls.get(i) != null) {
						items.add(new AudioItem(streamTitle, description, urls.get(i), AudioItem.Type.STREAM));
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** Puts a value at the 1-based position that a .pls key gives. */
		private static void put(List<String> list, String number, String value) {
			try {
				int index = Integer.parseInt(number.trim()) - 1;
				while (list.size() <= index) {
					list.add(null);
				}
				if (index >= 0) {
					list.set(index, value);
				}
			} catch (NumberFormatException e) {
				// not a numbered entry
			}
		}

		/** The playlist; null when fetching a playlist file failed. */
		public Playlist build() {
			if (state == State.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist(id, path, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.baseUrl = baseUrl;
			playlist.basePath = basePath;
			playlist.imagePath = imagePath;
			playlist.genre = genre;
			playlist.category = category;
			playlist.website = website;
			playlist.loadMode = loadMode;
			playlist.repeatMode = repeatMode;
			playlist.playOrder = playOrder;
			playlist.setCurrentIndex(currentIndex);
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files folder and loads it back: {@link #load}
	 * reads the file and notes when it was last written ({@link #timestamp}), {@link #getPlaylist}
	 * gives the playlist. A file that does not parse leaves the loader failed; the state may be set
	 * to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded file was last written, in milliseconds since 1970. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none (the loader is then failed). */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.LOADING;
			File file = new File(context.getFilesDir(), fileName);
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				timestamp = file.lastModified();
				char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
					text.append(buffer, 0, count);
				}
			} catch (IOException e) {
				// a file that is not there or not read leaves the loader failed, not loading
				state = LoaderState.FAILED;
				throw e;
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					String url = entry.getString("url");
					AudioItem item = new AudioItem(entry.optString("title"), entry.optString("description"),
							url, AudioItem.Type.from(entry.optString("type"), url));
					item.album = entry.optString("album", null);
					item.artist = entry.optString("artist", null);
					item.year = entry.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.baseUrl = json.optString("baseUrl", null);
				loaded.basePath = json.optString("basePath", null);
				loaded.imagePath = json.optString("imagePath", null);
				loaded.genre = json.optString("genre", null);
				loaded.category = json.optString("category", null);
				loaded.website = json.optString("website", null);
				loaded.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
				playlist = loaded;
				state = LoaderState.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		/** The loaded playlist; null unless a load succeeded. */
		public Playlist getPlaylist(Context context) {
			return state == LoaderState.LOADED ? playlist : null;
		}

		/** Writes the playlist given to the constructor. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONObject object = new JSONObject();
				object.put("id", playlist.id);
				object.put("name", playlist.name);
				object.put("title", playlist.title);
				object.put("description", playlist.description);
				object.put("author", playlist.author);
				object.put("imageUrl", playlist.imageUrl);
				object.put("baseUrl", playlist.baseUrl);
				object.put("basePath", playlist.basePath);
				object.put("imagePath", playlist.imagePath);
				object.put("genre", playlist.genre);
				object.put("category", playlist.category);
				object.put("website", playlist.website);
				object.put("loadMode", playlist.loadMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("url", item.url);
					entry.put("type", item.type.name());
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					array.put(entry);
				}
				object.put("items", array);
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), fileName)), StandardCharsets.UTF_8)) {
					writer.write(object.toString());
				}
				state = LoaderState.SAVED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
