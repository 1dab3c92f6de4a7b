/*
 * Keeps downloaded media files in an external directory, each paired with a .nfo metadata file,
 * and limits their total size with an LRU cache weighted by the recorded file size. At
 * construction and on onInactive, the index is rebuilt from the .nfo files on disk, oldest first,
 * or every file is deleted when there is no storage limit. Two maps, from key to .nfo file and
 * from key to data file, form the index; an LRU eviction deletes both files and drops the key from
 * both maps. Lookups reread the .nfo and count an entry only when its data file has reached the
 * recorded size.
 */
package app.cache;

import android.net.Uri;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;
import app.media.model.StreamQuality;
import app.weldetro.PlaybackEnvironment;

/**
 * Disk cache for media assets, indexed by their .nfo metadata files.
 */
public final class AssetCache implements PlaybackEnvironment.EnvironmentListener {

	/**
	 * Both maps are changed by the LRU callbacks as well as by the public methods.
	 */
	private Map<String, File> nfoFiles;
	private Map<String, File> dataFiles;
	private PlaybackEnvironment environment;
	/**
	 * Null when the storage limit is not positive; every public method checks this first and then
	 * answers false or null, or does nothing.
	 */
	private FileLruCache lruCache;

	public AssetCache(@NonNull PlaybackEnvironment environment) {
		this.environment = environment;
		this.nfoFiles = Collections.synchronizedMap(new ArrayMap<String, File>());
		this.dataFiles = Collections.synchronizedMap(new ArrayMap<String, File>());
		final long storageLimit = environment.getStorageLimit();
		if (storageLimit > 0) {
			// The storage limit becomes the total weight allowed. Weights come from weigh and
			// LruCache counts them in an int, so a limit past an int's range is held to its maximum.
			this.lruCache = new FileLruCache((int) Math.min(storageLimit, Integer.MAX_VALUE));
			loadEntries();
		}
		else {
			this.lruCache = null;
			// With no limit, every file in the external directory is deleted, indexed or not.
			clearFiles();
		}
		environment.addListener(this);
	}

	private void loadEntries() {
		final File externalDir = environment.getExternalDir();
		if (externalDir != null) {
			final File[] files = externalDir.listFiles(new NfoFilter());
			// Oldest first, so entries enter the LRU in age order and the file most recently
			// stamped by getFile ends up most recent; if the total passes the limit while loading,
			// the oldest entries are evicted and their files deleted.
			Arrays.sort(files, new LastModifiedComparator());
			for (File file : files) {
				DownloadInfo download = readMetadata(file);
				// An entry whose recorded size is -1 is not indexed, and both its files are
				// deleted below; a .nfo that cannot be read is left alone.
				if (download != null && download.getFileSize() != -1) {
					final String key = keyOf(download);
					File mediaFile = new File(externalDir, key + download.getFileExtension());
					// The .nfo map is filled before the put because put calls weigh, which looks
					// the .nfo up to read the recorded size.
					nfoFiles.put(key, file);
					dataFiles.put(key, mediaFile);
					lruCache.put(key, mediaFile);
				}
				else if (download != null) {
					final String key = keyOf(download);
					File mediaFile = new File(externalDir, key + download.getFileExtension());
					file.delete();
					mediaFile.delete();
				}
			}
		}
	}

	private void clearFiles() {
		final File externalDir = environment.getExternalDir();
		if (externalDir != null) {
			File[] files = externalDir.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Returns null when the .nfo cannot be opened or readFromStream throws IOException; the stream
	 * is closed in every case.
	 */
	private DownloadInfo readMetadata(File nfo) {
		final DownloadInfo downloadInfo = new DownloadInfo();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(nfo);
			downloadInfo.readFromStream(fin);
		}
		catch (IOException ignore) {
			return null;
		}
		finally {
			if (fin != null) {
				try {
					fin.close();
				}
				catch (IOException ignore) {
				}
			}
		}
		return downloadInfo;
	}

	/**
	 * Example: store 42, asset 3 and quality "low" give "42_3_low", and the data file is that key
	 * plus the download's extension.
	 */
	private static String buildKey(long storeId, int assetId, String quality) {
		return storeId + "_" + assetId + "_" + quality;
	}

	/**
	 * Fills the asset-id slot from the metadata's protection type and the quality slot from its
	 * flavor.
	 */
	private static String keyOf(DownloadInfo downloadInfo) {
		return buildKey(downloadInfo.getStoreId(), downloadInfo.getProtectionType(), downloadInfo.getFlavor());
	}

	private synchronized boolean hasAnyEntry(long storeId, int assetId, String[] flavorList) {
		if (lruCache == null) {
			return false;
		}
		for (String quality : flavorList) {
			final String key = buildKey(storeId, assetId, quality);
			if (hasKey(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each quality, deletes the data file found under the key rebuilt from the .nfo contents,
	 * then the .nfo itself, and drops both map entries.
	 */
	private synchronized boolean deleteAnyEntry(long storeId, int assetId, String[] flavorList) {
		if (lruCache == null) {
			return false;
		}
		boolean deleted = false;
		for (String quality : flavorList) {
			final String key = buildKey(storeId, assetId, quality);
			final File nfoFile = nfoFiles.get(key);
			if (nfoFile != null) {
				final DownloadInfo downloadInfo = readMetadata(nfoFile);
				if (downloadInfo != null) {
					final String downloadInfoKey = keyOf(downloadInfo);
					File dataFile = dataFiles.get(downloadInfoKey);
					// Empty files are neither deleted nor counted, but their map entries are still
					// removed below.
					if (dataFile != null && dataFile.length() > 0 && dataFile.delete()) {
						deleted = true;
					}
					dataFiles.remove(downloadInfoKey);
				}
				if (nfoFile.length() > 0 && nfoFile.delete()) {
					deleted = true;
				}
				nfoFiles.remove(key);
			}
		}
		return deleted;
	}

	private boolean isComplete(DownloadInfo download) {
		final File dataFile = dataFiles.get(keyOf(download));
		// Complete means the data file's length equals the size recorded in the .nfo.
		return download != null && dataFile != null && dataFile.length() == download.getFileSize();
	}

	@Override
	public void onActive() {

	}

	@Override
	public void onInactive() {
		// Rebuilds from disk with the current limit, so a changed limit takes effect here; clear
		// runs before lruCache is set to null because clear returns at once when it is null.
		synchronized (this) {
			final long storageLimit = environment.getStorageLimit();
			if (storageLimit > 0) {
				lruCache = new FileLruCache((int) Math.min(storageLimit, Integer.MAX_VALUE));
				loadEntries();
			}
			else {
				clear();
				lruCache = null;
			}
		}
	}

	/**
	 * Stamps both files with the current time so the next loadEntries orders this entry as recent;
	 * returns null for an unknown key.
	 */
	public synchronized File getFile(@NonNull String key) {
		if (lruCache == null) {
			return null;
		}
		final File nfo = nfoFiles.get(key);
		final File external = dataFiles.get(key);
		final long now = System.currentTimeMillis();
		if (nfo != null) {
			nfo.setLastModified(now);
		}
		if (external != null) {
			external.setLastModified(now);
		}
		return external;
	}

	public synchronized DownloadInfo getMetadata(long storeId, int assetId, String quality) {
		if (lruCache == null) {
			return null;
		}
		// Tries qualities from index 0 up to the requested one and returns the first complete
		// entry; a quality at index 2 tries 0, 1 and 2, and an unknown quality maps to the last
		// index, so every quality is tried.
		int targetIndex = indexOf(StreamQuality.QUALITY_NAMES, quality);
		for (int i = 0; i <= targetIndex; i++) {
			final String key = buildKey(storeId, assetId, StreamQuality.QUALITY_NAMES[i]);
			final File nfo = nfoFiles.get(key);
			if (nfo != null) {
				DownloadInfo result = readMetadata(nfo);
				if (result != null && isComplete(result)) {
					// getFile also refreshes the entry's timestamps.
					result.setLocalPath(Uri.fromFile(getFile(key)).toString());
					return result;
				}
			}
		}
		return null;
	}

	public synchronized boolean hasCachedMedia(DownloadableItem downloadableItem) {
		if (lruCache == null || !downloadableItem.isExplicit()) {
			return false;
		}
		long storeId;
		try {
			storeId = Long.parseLong(downloadableItem.getId());
		}
		catch (NumberFormatException ignore) {
			return false;
		}
		if (storeId == 0) {
			return false;
		}
		final String[] flavorList = StreamQuality.QUALITY_NAMES;
		// The source type picks the asset ids searched: 2 checks 1, 2 and 6; 1 checks 2 and 6; 3
		// checks 3; any other type finds nothing.
		switch (downloadableItem.getSourceType()) {
			case 2: {
				return hasAnyEntry(storeId, 1, flavorList) || hasAnyEntry(storeId, 2, flavorList)
						|| hasAnyEntry(storeId, 6, flavorList);
			}
			case 1: {
				return hasAnyEntry(storeId, 2, flavorList) || hasAnyEntry(storeId, 6, flavorList);
			}
			case 3: {
				return hasAnyEntry(storeId, 3, flavorList);
			}
		}
		return false;
	}

	public synchronized boolean hasKey(@NonNull String key) {
		if (lruCache == null) {
			return false;
		}
		final File target = nfoFiles.get(key);
		if (target != null) {
			// A key in the map can still answer false when its .nfo no longer reads or its data
			// file is not complete.
			final DownloadInfo metadata = readMetadata(target);
			return metadata != null && isComplete(metadata);
		}
		return false;
	}

	public synchronized boolean deleteMatching(DownloadableItem downloadableItem) {
		if (lruCache == null || !downloadableItem.isExplicit()) {
			return false;
		}
		long storeId;
		try {
			storeId = Long.parseLong(downloadableItem.getId());
		}
		catch (NumberFormatException ignore) {
			return false;
		}
		if (storeId == 0) {
			return false;
		}
		final String[] flavorList = StreamQuality.QUALITY_NAMES;
		// Same mapping from source type to asset ids as in hasCachedMedia.
		switch (downloadableItem.getSourceType()) {
			case 2: {
				// The non-short-circuit OR deletes under every asset id, even after one has deleted
				// something.
				return deleteAnyEntry(storeId, 1, flavorList) | deleteAnyEntry(storeId, 2, flavorList)
						| deleteAnyEntry(storeId, 6, flavorList);
			}
			case 1: {
				return deleteAnyEntry(storeId, 2, flavorList) | deleteAnyEntry(storeId, 6, flavorList);
			}
			case 3: {
				return deleteAnyEntry(storeId, 3, flavorList);
			}
		}
		return false;
	}

	public synchronized void clear() {
		if (lruCache == null) {
			return;
		}
		try {
			// evictAll reports each entry as evicted, so deleteEvicted removes its files; LruCache
			// throws IllegalStateException when its size bookkeeping no longer adds up, which
			// weigh's rereading of the .nfo can cause, and the maps and directory are cleared
			// below regardless.
			lruCache.evictAll();
		}
		catch (IllegalStateException ignore) {
		}
		nfoFiles.clear();
		dataFiles.clear();
		clearFiles();
	}

	/**
	 * Returns the last index, not -1, when the needle is absent; an empty haystack gives -1.
	 */
	private static int indexOf(String[] haystack, String needle) {
		final int length = haystack.length;
		for (int i = 0; i < length; i++) {
			if (haystack[i].equals(needle)) {
				return i;
			}
		}
		return haystack.length - 1;
	}

	/**
	 * Keeps the files on disk and both maps in step with the LRU by weighing entries in bytes and
	 * deleting files on eviction.
	 */
	private final class FileLruCache extends LruCache<String, File> {
		/**
		 * @param maxSize for caches that do not override {@link #sizeOf}, this is
		 *                the maximum number of entries in the cache. For all other caches,
		 *                this is the maximum sum of the sizes of the entries in this cache.
		 */
		FileLruCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected int sizeOf(String key, File file) {
			return weigh(key, file);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, File oldValue, File newValue) {
			deleteEvicted(evicted, key, oldValue, newValue);
		}

		protected void deleteEvicted(boolean evicted, String key, File oldValue, File newValue) {
			// Acts on an eviction, or on a put or remove that replaces the file with a different
			// one; a put of the same file changes nothing.
			if (evicted || (oldValue != null && !oldValue.equals(newValue))) {
				oldValue.delete();
				File nfo = nfoFiles.remove(key);
				if (nfo != null) {
					nfo.delete();
				}
				dataFiles.remove(key);
			}
		}

		/**
		 * The size recorded in the .nfo is used, so a file still being written already counts at
		 * its full size; without a readable .nfo the current length is used, and the long is cast
		 * to int.
		 */
		protected int weigh(String key, File file) {
			final File target = nfoFiles.get(key);
			final DownloadInfo meta = (target != null) ? readMetadata(target) : null;
			final long metaSize = (meta != null) ? meta.getFileSize() : file.length();
			return (int) metaSize;
		}
	}

	/**
	 * Sorts null before any file, then by ascending last-modified time.
	 */
	private static final class LastModifiedComparator implements Comparator<File> {

		public int compareByLastModified(File f1, File f2) {
			if (f1 == null && f2 == null) {
				return 0;
			}
			if (f1 == null) {
				return -1;
			}
			if (f2 == null) {
				return 1;
			}
			final long m1 = f1.lastModified();
			final long m2 = f2.lastModified();
			if (m1 < m2) {
				return -1;
			}
			if (m1 == m2) {
				return 0;
			}
			return 1;
		}

		@Override
		public int compare(File lhs, File rhs) {
			return compareByLastModified(lhs, rhs);
		}
	}

	private static final class NfoFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".nfo");
		}
	}
}
