package com.quatenix.hayati;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks with its metadata. PlaylistLoader reads and writes it as a private file
 * of the app; PlaylistExpander builds one from parallel string arrays.
 */
public class Playlist {

	public String id;
	public String title;
	public String author;
	public String imageUrl;
	public String description;
	public String category;
	public final List<AudioItem> items = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Loads or saves one playlist file. The manager marks a pending or running loader CANCELLED
	 * from another thread, so state is volatile and a cancelled load gives no playlist.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public Playlist getPlaylist(Context context) {
			return isCancelled() ? null : playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; a file whose text is no
		 * playlist leaves the loader FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
				result.author = json.optString("author", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = track.optString("title", null);
					item.fileName = track.optString("fileName", null);
					item.description = track.optString("description", null);
					item.trackType = track.optString("trackType", null);
					result.items.add(item);
				}
				lastModified = json.getLong("savedAt");
				playlist = result;
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
			}
		}

		/** Writes the playlist, with the time it is saved, to the app's private file. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				lastModified = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject()
						.put("title", item.title)
						.put("fileName", item.fileName)
						.put("description", item.description)
						.put("trackType", item.trackType));
				}
				json.put("tracks", tracks);
				json.put("savedAt", lastModified);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** A cancel that came in while running is kept. */
		private void finish(LoaderState result) {
			if (state == LoaderState.RUNNING) {
				state = result;
			}
		}
	}

	/**
	 * Builds a playlist with one track for each index of four parallel arrays. cancel() stops a
	 * running expand between tracks, and a cancelled expander gives no playlist.
	 */
	public static class PlaylistExpander {

		private final String id;
		private final String title;
		public String author;
		public String imageUrl;
		public String description;
		public String category;
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private Playlist playlist;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public Playlist getPlaylist() {
			return isCancelled() ? null : playlist;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			state = PlaylistLoader.LoaderState.RUNNING;
			Playlist result = new Playlist(id, title);
			result.author = author;
			result.imageUrl = imageUrl;
			result.description = description;
			result.category = category;
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				AudioItem item = new AudioItem();
				item.fileName = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.trackType = trackTypes[i];
				result.items.add(item);
			}
			playlist = result;
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}
	}
}
