/*
 * Runs download tasks one at a time on a single worker thread and keeps each task's future and
 * lock object under a key so it can be cancelled. Cancelling a key interrupts its task and drops
 * both of its map entries; shutdown cancels what is tracked, then stops the executor.
 */
package app.cache;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.collection.ArrayMap;

/**
 * Manages media asset download tasks on a single worker thread.
 */
public final class AssetDownloadManager implements ThreadFactory {

	private final ExecutorService executor;
	private final Map<String, Future<?>> futures;
	private final Map<String, Object> locks;
	private final AssetCache cache;

	public AssetDownloadManager(@NonNull AssetCache cache) {
		this.cache = cache;
		// With core size 0 and an unbounded queue, the first task starts one thread, later tasks
		// wait behind it, and the thread ends after 90 seconds (1500 * 60 ms) idle.
		this.executor = new ThreadPoolExecutor(0, 1, 1500 * 60, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), this);
		this.futures = new ArrayMap<>();
		this.locks = new ArrayMap<>();
	}

	public void cancelAll() {
		synchronized (this) {
			for (String key : futures.keySet()) {
				cancelKey(key);
			}
		}
	}

	public void shutdown() {
		cancelAll();
		executor.shutdownNow();
	}

	@Override
	public Thread newThread(@NonNull Runnable r) {
		return new Thread(r, "MediaAssetDownloadManager:Executor");
	}

	private void cancelKey(String key) {
		Future<?> target = futures.get(key);
		if (target != null) {
			target.cancel(true);
			futures.remove(key);
			locks.remove(key);
		}
	}
}
