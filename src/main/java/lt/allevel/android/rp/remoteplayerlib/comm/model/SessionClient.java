/*
 * Loads session playlists from a remote API, keeps them as JSON files in the service's files
 * folder, and publishes status, progress and results through LiveData feeds and listener
 * callbacks. init must run before any load, because it creates the single worker thread on which
 * list loading, playlist loading and list updates run one after another. The local projects list
 * in projects.json holds one playlist per channel and is rewritten after each change while holding
 * this client's lock. Each channel also has its own folder with playlist.json, mode.txt and
 * downloaded media plus their etag files. When the network fails, loadPlaylist falls back to the
 * channel's cached playlist.json.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

import android.app.Service;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;

import org.acra.ACRA;
import org.h2.util.IOUtils;

public class SessionClient {

	private static final String TAG = "SessionClient";

	/**
	 * Base address of the API, which can be overridden by a system property; both the playlist and
	 * the file URLs are built by appending paths to it.
	 */
	private static final String API_URL = System.getProperty("rp.api.url", "https://app.player-service.example/api/");

	/**
	 * Created in init and shut down in destroy; submitting to it before init fails with a
	 * NullPointerException.
	 */
	protected ExecutorService threadPool;

	protected LocalProjectsList localProjectsList;

	/**
	 * Last playlist loaded successfully, either from the network or from the cache.
	 */
	protected Playlist playlist;

	/**
	 * Latest status, also posted to statusFeed; changed only through changeStatus.
	 */
	protected PlaylistLoadStatus status;
	protected MutableLiveData<PlaylistLoadStatus> statusFeed = new MutableLiveData<>();

	protected MutableLiveData<LocalProjectsList> localProjectsFeed = new MutableLiveData<>();

	protected MutableLiveData<Playlist> playlistFeed = new MutableLiveData<>();

	protected MutableLiveData<PlaylistLoadProgress> progressFeed = new MutableLiveData<>();

	/**
	 * Supplies the files folder that every read, write and delete path is resolved against.
	 */
	protected Service service;

	/**
	 * Current channel; it is set by fetchPlaylist, loadPlaylist and storeChannelUrlId, and
	 * readMode and reloadPlaylist read it.
	 */
	protected String channelUrl;

	public SessionClient(Service service) {
		this.service = service;
	}

	public void init() {
		// One thread, so submitted tasks never overlap and run in submission order, for example a
		// list load always ends before a playlist load submitted after it.
		threadPool = Executors.newFixedThreadPool(1);
		changeStatus(PlaylistLoadStatus.INIT);
	}

	public void destroy() {
		threadPool.shutdown();
	}

	public void loadLocalProjectsList(ProjectsLoadProgressListener projectsLoadProgressListener) {

		// Any exception inside the task is caught below and reported to the listener; the returned
		// Future is not kept.
		threadPool.submit(() -> {
			try {
				String fileData = readFile("projects.json", 4*1024*1024);

				if (fileData == null) {

					// With no projects.json, an empty list is written first, and then a
					// single-playlist layout (root playlist.json plus a PROJECT folder) is moved
					// under the folder of its active channel.
					fileData = "{ \"playlists\": [] }";

					writeFile("projects.json", fileData);

					String oldPlaylistFileData = readFile("playlist.json", 4*1024*1024);
					if (oldPlaylistFileData != null) {
						Playlist oldPlaylist = parsePlaylist(oldPlaylistFileData);
						String channelUrlId = oldPlaylist.getActiveChannel().getUrlId();
						writeFile(channelUrlId + "/" + "playlist.json", oldPlaylistFileData);
						deleteFile("playlist.json");
						File oldDataDir = new File(service.getFilesDir(), "PROJECT");
						if (oldDataDir.isDirectory()) {
							if (!oldDataDir.renameTo(new File(service.getFilesDir(), channelUrlId + "/PROJECT"))) {
								Log.e(TAG, "Failed to move data folder " + oldDataDir.getAbsolutePath());
							}
							else {
								// The moved playlist becomes the only list entry, but only after
								// its data folder was renamed; if the rename fails, projects.json
								// keeps the empty list.
								fileData = "{ \"playlists\": [" + oldPlaylistFileData + "] }";
								writeFile("projects.json", fileData);
							}
						}
					}
				}

				Log.i(TAG, "Local projects: " + fileData);
				localProjectsList = parseLocalProjectsList(fileData);

				// The listener is called before the status and feed change, on the worker thread.
				projectsLoadProgressListener.onProjectsListLoaded(localProjectsList);

				changeStatus(PlaylistLoadStatus.LOCAL_PROJECTS_LOADED);

				localProjectsFeed.postValue(localProjectsList);

				return true;
			}
			catch (Throwable e) {
				Log.e(TAG, "Failed to load local projects " + e.getMessage(), e);
				projectsLoadProgressListener.onProjectsListLoadError(e);
				return false;
			}
		});
	}

	public synchronized void removeLocalProjectPlaylist(int position) {
		// Runs on the calling thread, not the worker. The projects list is changed, serialized and
		// written under this client's lock, which the worker also takes for its changes.
		if (localProjectsList != null && localProjectsList.playlists != null && localProjectsList.playlists.size() > position) {
			localProjectsList.playlists.remove(position);

			writeFile("projects.json", serializeLocalProjectsList(localProjectsList));
			localProjectsFeed.postValue(localProjectsList);
		}
	}

	public void updateLocalProjectPlaylist(int position) {
		if (localProjectsList != null && localProjectsList.playlists != null && localProjectsList.playlists.size() > position) {
			threadPool.submit(() -> {
				try {
					// The fetch runs outside the lock; only the list change and the write happen
					// under it. A 404 for the channel yields null, which removes the entry.
					Playlist playlist = getPlaylistForSpecificChannel(localProjectsList.playlists
							.get(position)
							.activeChannel
							.getUrlId()
					);

					// Inside the lambda, this is the SessionClient, so this is the same monitor as
					// the synchronized method; it is reentrant, so calling
					// removeLocalProjectPlaylist here does not block.
					synchronized (this) {
						if (playlist == null) {
							removeLocalProjectPlaylist(position);
						}
						else {
							localProjectsList.playlists.set(position, playlist);
						}

						writeFile("projects.json", serializeLocalProjectsList(localProjectsList));
						localProjectsFeed.postValue(localProjectsList);
					}
				} catch (Throwable e) {
					Log.e(TAG, "Failed to update playlist: " + e.getMessage(), e);
				}
			});
		}
	}

	public Playlist fetchPlaylist(String channelUrl) {
		// Recorded before fetching, so readMode and reloadPlaylist use this channel even if the
		// fetch fails.
		this.channelUrl = channelUrl;

		return getPlaylistForSpecificChannel(channelUrl);
	}

	public void loadPlaylist(String channelUrl, PlLoadProgressListener progressListener) {
		// Set on the calling thread, before the task is queued.
		this.channelUrl = channelUrl;

		threadPool.submit(() -> {

			if (channelUrl == null) {
				changeStatus(PlaylistLoadStatus.NO_PLAYLIST);

				return null;
			}

			changeStatus(PlaylistLoadStatus.LOADING);

			try {
				Playlist playlist = fetchPlaylist(channelUrl);

				if (playlist == null) {
					Log.i(TAG, "No playlist available, status -> NO_PLAYLIST");
					changeStatus(PlaylistLoadStatus.NO_PLAYLIST);

					return null;
				}

				// The playlist is announced before its media is downloaded; onPlDataLoaded below
				// signals that the files are in place.
				progressListener.onPlaylistLoaded(playlist, readMode());

				playlistFeed.postValue(playlist);

				Log.d(TAG, "Playlist ID: " + playlist.getId() + ", name: " + playlist.getName());
				loadPlayItemsData(channelUrl, playlist);

				// Stored only after every media file has downloaded; a failed download leaves the
				// previous playlist in place.
				this.playlist = playlist;

				writeFile(channelUrl + "/" + "playlist.json", serializePlaylist(playlist));

				synchronized (this) {
					// Finds the entry whose active channel id matches: with entries for channels a
					// and b, loading b replaces index 1, and loading c gives -1 and appends.
					int curPos = localProjectsList.getPlaylists().stream()
							.map(pl -> pl.getActiveChannel().getUrlId())
							.collect(Collectors.toList())
							.indexOf(channelUrl);
					if (curPos >= 0) {
						localProjectsList.getPlaylists().set(curPos, this.playlist);
					}
					else {
						localProjectsList.getPlaylists().add(this.playlist);
					}
					writeFile("projects.json", serializeLocalProjectsList(localProjectsList));
				}

				changeStatus(PlaylistLoadStatus.LOADED);

				progressListener.onPlDataLoaded();

				return playlist;
			}
			catch (Throwable e) {
				boolean noInternet = !isInternetAvailable();

				// a network exception at the root of the cause chain also counts as no internet
				Throwable t = e;
				// Walks to the root cause; the equality check stops at an exception that names
				// itself as its cause. For a RuntimeException wrapping an UnknownHostException, t
				// ends as the UnknownHostException.
				while (t != t.getCause() && t.getCause() != null) {
					t = t.getCause();
				}
				if (t.getClass().getName().startsWith("java.net") || t.getClass().getName().startsWith("javax.net")) {
					noInternet = true;
				}

				if (noInternet) {
					Log.w(TAG, "Cannot update playlist: no internet");
					// Offline, a cached playlist counts as success: the task returns without the
					// error status or callback.
					if (loadCachedPlaylist(channelUrl, progressListener)) {
						Log.i(TAG, "Cache playlist successfully loaded.");
						return this.playlist;
					}
					else {
						Log.e(TAG, "Failed to load cached playlist.");
					}
				}
				changeStatus(PlaylistLoadStatus.LOAD_ERROR);
				Log.e(TAG, "Failed to load playlist: " + e.getMessage(), e);
				progressListener.onPlaylistLoadError(e);
				// Only failures that are not network related are sent to the ACRA error reporter.
				if (!noInternet) {
					ACRA.getErrorReporter().handleException(e);
				}
				throw new RuntimeException("Failed to load playlist: " + e.getMessage(), e);
			}
		});
	}

	public void reloadPlaylist(PlLoadProgressListener progressListener) {
		loadPlaylist(channelUrl, progressListener);
	}

	/**
	 * Follows the same steps as the online path but reads the channel's stored playlist.json and
	 * leaves projects.json untouched; it returns false on a missing file or on any failure.
	 */
	private boolean loadCachedPlaylist(String channelUrl, PlLoadProgressListener progressListener) {
		try {

			String data = readFile(channelUrl + "/" + "playlist.json", 4*1024*1024);
			if (data == null) {
				return false;
			}
			Playlist playlist = parsePlaylist(data);

			progressListener.onPlaylistLoaded(playlist, readMode());

			playlistFeed.postValue(playlist);

			Log.w(TAG, "Playlist ID: " + playlist.getId() + ", name: " + playlist.getName() + " -> from cache, possibly stale");
			loadPlayItemsData(channelUrl, playlist);

			this.playlist = playlist;

			changeStatus(PlaylistLoadStatus.LOADED);

			progressListener.onPlDataLoaded();

			return true;
		} catch (Throwable e) {
			Log.e(TAG, "Failed to load cached playlist: " + e.getMessage(), e);
			return false;
		}
	}

	private void loadPlayItemsData(String channelUrl, Playlist playlist) throws IOException {
		int curNo = 0;
		// The total counts the waiting and pause tracks, but progress is posted only before each
		// regular item. With 3 items and a pause track, the posts read 0, 1 and 2 of 4.
		int totalNo = playlist.getItems().size();
		if (playlist.getWaitingTrack() != null) {
			totalNo++;
		}
		if (playlist.getPauseTrack() != null) {
			totalNo++;
		}
		for (PlayItem item: playlist.getItems()) {
			progressFeed.postValue(new PlaylistLoadProgress(totalNo, curNo++,
					(curNo - 1) + " of " + totalNo + " files loaded."));
			loadPlayItemData(channelUrl, item);
		}
		if (playlist.getWaitingTrack() != null) {
			loadPlayItemData(channelUrl, playlist.getWaitingTrack());
		}
		if (playlist.getPauseTrack() != null) {
			loadPlayItemData(channelUrl, playlist.getPauseTrack());
		}
	}

	private void loadPlayItemData(String channelUrl, PlayItem item) throws IOException {
		Log.i(TAG, "Playlist item: #" + item.getId() + " "  + item.getSeqNum() + " " + item.getTitle());

		// The media file is always fetched; subtitles and each translation's media and subtitles
		// only when present.
		loadPlayItemContent(channelUrl, item.getMediaFile());
		if (item.getSubtitlesFile() != null) {
			loadPlayItemContent(channelUrl, item.getSubtitlesFile());
		}
		if (item.getTranslations() != null) {
			for (PlayItemTranslation translation: item.getTranslations()) {
				if (translation.getMediaFile() != null) {
					loadPlayItemContent(channelUrl, translation.getMediaFile());
				}
				if (translation.getSubtitlesFile() != null) {
					loadPlayItemContent(channelUrl, translation.getSubtitlesFile());
				}
			}
		}
	}

	private void loadPlayItemContent(String channelUrl, FileContent fileContent) throws IOException {
		File file = resolveInFilesDir(channelUrl + "/" + fileContent.getStorePath());
		Log.i(TAG, " -> File content " + fileContent.getStorePath());
		// The etag file is named after the store path without its extension, so media/clip.mp4
		// keeps its etag in media/clip inside the channel folder.
		String etagFileName = fileContent.getStorePath().substring(0, fileContent.getStorePath().lastIndexOf('.'));
		Log.d(TAG, "Etag name: " + etagFileName);
		File etagFile = resolveInFilesDir(channelUrl + "/" + etagFileName);

		// The download is skipped only when both the file and its etag exist and the stored etag
		// matches the current one, ignoring case.
		if (file.exists() && etagFile.exists()) {
			try (Reader reader = new InputStreamReader(new FileInputStream(etagFile), StandardCharsets.UTF_8)) {
				String eTagFromFile = IOUtils.readStringAndClose(reader, Integer.MAX_VALUE);

				if (eTagFromFile != null && eTagFromFile.equalsIgnoreCase(fileContent.getEtag())) {
					Log.i(TAG, "File " + fileContent.getStorePath() + " already exists");
					return;
				}
			}
		}

		// The etag is written only after a completed download, so an interrupted download keeps
		// the old etag or none, and a mismatch on the next run fetches the file again.
		downloadFileData(channelUrl, fileContent, file);

		Log.i(TAG, "Downloaded file: " + fileContent.getStorePath() + " to " + file.getAbsolutePath());

		if (!etagFile.exists()) {
			etagFile.createNewFile();
		}

		try (FileOutputStream fos = new FileOutputStream(etagFile)) {
			fos.write(fileContent.getEtag().getBytes(StandardCharsets.UTF_8));
			fos.flush();
		}
	}

	private void changeStatus(PlaylistLoadStatus status) {
		Log.i(TAG, "STATUS: " + this.status + " -> " + status);
		this.status = status;

		// postValue can be called from any thread, but LiveData delivers only the latest of
		// several quick posts, so observers can miss intermediate states such as LOADING.
		statusFeed.postValue(status);
	}

	private boolean isInternetAvailable() {
		boolean result;
		try {

			// Only a DNS lookup of the API host: a name that resolves counts as online, and
			// UnknownHostException counts as offline.
			InetAddress ipAddr = InetAddress.getByName(new URL(API_URL).getHost());

			result = ipAddr != null && !ipAddr.toString().isEmpty();

		} catch (UnknownHostException e) {
			Log.w(TAG, "No internet condition detected");
			result = false;
		} catch (Throwable e) {
			Log.w(TAG, "Failed to check internet availability: " + e.getMessage());
			throw new RuntimeException("Failed to check internet availability: " + e.getMessage());
		}

		return result;
	}

	public PlaylistLoadStatus getStatus() {
		return status;
	}

	public LocalProjectsList getLocalProjectsList() {
		return localProjectsList;
	}

	public MutableLiveData<LocalProjectsList> getLocalProjectsFeed() {
		return localProjectsFeed;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public LiveData<Playlist> getPlaylistFeed() {
		return playlistFeed;
	}

	public MutableLiveData<PlaylistLoadProgress> getProgressFeed() {
		return progressFeed;
	}

	public String getChannelUrl() {
		return channelUrl;
	}

	public LiveData<PlaylistLoadStatus> getStatusFeed() {
		return statusFeed;
	}

	// ---------------------------------------------------------- API calls

	public Playlist getPlaylistForSpecificChannel(String channelUrlId) {
		if (channelUrlId == null) return null;

		try {
			// Uri.encode escapes the channel id, so it stays a single path segment.
			String urlString = API_URL + "session/channel/" + Uri.encode(channelUrlId);
			URL url = new URL(urlString);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			// A 200 response is parsed, a 404 gives null (meaning no playlist), and any other code
			// throws; the catch below wraps that exception again.
			if (HttpURLConnection.HTTP_OK == httpCon.getResponseCode()) {
				InputStream is = httpCon.getInputStream();
				String data = IOUtils.readStringAndClose(new InputStreamReader(is, StandardCharsets.UTF_8), Integer.MAX_VALUE);
				httpCon.disconnect();
				return parsePlaylist(data);
			}
			else {
				// Released at once; the code and message below are the ones already read.
				httpCon.disconnect();
				Log.e(TAG, "http code: " + httpCon.getResponseCode());
				if (HttpURLConnection.HTTP_NOT_FOUND == httpCon.getResponseCode()) {
					return null;
				}
				else {
					throw new RuntimeException("Failed to load playlist: " + httpCon.getResponseCode() + ": " + httpCon.getResponseMessage());
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to get playlist: " + e.getMessage(), e);
			throw new RuntimeException("Failed to get playlist: " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------- Serialization

	protected LocalProjectsList parseLocalProjectsList(String urlData) {
		try {
			// A new mapper is created for each call; java.time values are supported and unknown
			// JSON properties are ignored, so fields the API adds do not break parsing.
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JavaTimeModule());
			mapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			return mapper.readValue(urlData, LocalProjectsList.class);
		} catch (Throwable e) {
			Log.e(TAG, "Failed to parse playlist: " + e.getMessage(), e);
			throw new RuntimeException("Failed to parse playlist: " + e.getMessage(), e);
		}
	}

	protected Playlist parsePlaylist(String urlData) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JavaTimeModule());
			mapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			return mapper.readValue(urlData, Playlist.class);
		} catch (Throwable e) {
			Log.e(TAG, "Failed to parse playlist: " + e.getMessage(), e);
			throw new RuntimeException("Failed to parse playlist: " + e.getMessage(), e);
		}
	}

	protected String serializeLocalProjectsList(LocalProjectsList localProjects) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JavaTimeModule());
			mapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			return mapper.writer().writeValueAsString(localProjects);
		} catch (Throwable e) {
			Log.e(TAG, "Failed to serialize local projects: " + e.getMessage(), e);
			throw new RuntimeException("Failed to serialize local projects: " + e.getMessage(), e);
		}
	}

	protected String serializePlaylist(Playlist playlist) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JavaTimeModule());
			mapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			return mapper.writer().writeValueAsString(playlist);
		} catch (Throwable e) {
			Log.e(TAG, "Failed to serialize playlist: " + e.getMessage(), e);
			throw new RuntimeException("Failed to serialize playlist: " + e.getMessage(), e);
		}
	}

	public void downloadFileData(String channelUrlId, FileContent fileContent, File to) {
		try {
			// Unlike the channel id, the store path is appended without encoding.
			URL url = new URL(API_URL + "session/channel/" + Uri.encode(channelUrlId) + "/file/" + fileContent.getStorePath());
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// A non-2xx response makes getInputStream throw, and the wrap below reports it; the
			// target file is created only after this succeeds.
			InputStream inputStream = urlConnection.getInputStream();

			if (!to.exists()) {
				to.getParentFile().mkdirs();
				to.createNewFile();
			}

			// The H2 helper copies the whole stream and closes both streams.
			IOUtils.copyAndClose(inputStream, new FileOutputStream(to));

			urlConnection.disconnect();
		} catch (Throwable e) {
			Log.e(TAG, "Failed to get file data: " + e.getMessage(), e);
			throw new RuntimeException("Failed to get file data: " + e.getMessage(), e);
		}
	}

	// -------------------------------------------------------------------- Channel UrlId

	public PlaylistMode readMode() {
		try {
			String modeStr = readFile(channelUrl + "/" + "mode.txt", 64);

			// Missing or blank text means AUDIENCE. Any text that is not an exact constant name,
			// including one with surrounding whitespace, fails valueOf and returns null.
			return (modeStr == null || modeStr.trim().isEmpty()) ? PlaylistMode.AUDIENCE : PlaylistMode.valueOf(modeStr);
		} catch (Throwable e) {
			Log.e(TAG, "Failed to load mode: " + e.getMessage(), e);
			return null;
		}
	}

	public void storeChannelUrlId(String channelUrlId, PlaylistMode playlistMode) {
		// Sets the current channel first, so mode.txt lands in that channel's folder.
		this.channelUrl = channelUrlId;
		Log.i(TAG, "Storing channel " + channelUrlId + ", guide mode: " + playlistMode);
		try {
			writeFile(channelUrl + "/" + "mode.txt", playlistMode.name());
		} catch (Throwable e) {
			Log.e(TAG, "Failed to store channel URL: " + e.getMessage(), e);
			throw new RuntimeException("Failed to store channel URL: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null for a missing file and also for any read failure, so callers treat both as
	 * absent; maxSize caps the characters read.
	 */
	private String readFile(String fileName, int maxSize) {
		try {
			File file = resolveInFilesDir(fileName);
			if ( ! file.exists() ) {
				return null;
			}
			try (FileInputStream fis = new FileInputStream(file)) {
				return IOUtils.readStringAndClose(new InputStreamReader(fis, StandardCharsets.UTF_8),
						maxSize);
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to load file " + fileName + ": " + e.getMessage(), e);
			return null;
		}
	}

	private void writeFile(String fileName, String data) {
		try {
			File file = resolveInFilesDir(fileName);
			// The parent folder is created for nested names: abc/playlist.json creates abc. A
			// leading slash is not counted.
			if (fileName.lastIndexOf('/') > 0) {
				File dir = new File(service.getFilesDir(), fileName.substring(0, fileName.lastIndexOf('/')));
				if ( ! dir.isDirectory() ) {
					if ( ! dir.mkdirs() ) {
						Log.e(TAG, "Failed to create folder " + dir.getAbsolutePath());
					}
				}
			}
			// Any existing file is deleted first, so null data only removes it.
			if ( file.isFile() ) {
				file.delete();
			}
			if (data == null) {
				return;
			}

			if (!file.exists()) {
				file.createNewFile();
			}

			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(data.getBytes(StandardCharsets.UTF_8));
				fos.flush();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to store file " + fileName + ": " + e.getMessage(), e);
			throw new RuntimeException("Failed to store file " + fileName + ": " + e.getMessage(), e);
		}
	}

	private void deleteFile(String fileName) {
		try {
			deleteFileInt(resolveInFilesDir(fileName));
		} catch (Throwable e) {
			Log.e(TAG, "Failed to store file " + fileName + ": " + e.getMessage(), e);
			throw new RuntimeException("Failed to store file " + fileName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes files recursively; only files are removed, and directories, even emptied ones, stay.
	 */
	private void deleteFileInt(File file) {
		if (file.isDirectory()) {
			for (File f: file.listFiles()) {
				deleteFileInt(f);
			}
		}
		if ( file.isFile() ) {
			if ( ! file.delete() ) {
				Log.e(TAG, "Failed to delete file: " + file.getAbsolutePath());
			}
		}
	}

	private File resolveInFilesDir(String relativePath) throws IOException {
		File base = service.getFilesDir().getCanonicalFile();
		// Canonicalizing resolves .. and links before the check, so ../x or the files folder
		// itself fails, because the path must lie strictly below the folder.
		File file = new File(base, relativePath).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Path outside of files folder: " + relativePath);
		}
		return file;
	}
}
