/*
 * Deduplicates asset requests and runs them on background executors. requestAsset keys each item
 * by source type and id. The first request for a key builds a task with this manager as its
 * listener and submits it; later requests for the same key only add their listener. When the task
 * reports back through onSuccess or onError, every listener for that key is called and both maps
 * drop the key, so the next request starts a fresh fetch. Lease requests run separately on a
 * one-thread executor and are tracked by leaseFuture.
 */
package app.player.media;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import app.cache.AssetCache;
import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AssetRequestManager implements AssetRequestListener, ThreadFactory {
    private final PlaybackEnvironment settings;
    private final AssetCache cache;
    private final FlavorSelector flavorSelector;
    private final AssetSource source;
    private final ExecutorService fetchExecutor;
    private final ExecutorService leaseExecutor;
    private final AssetSource.ErrorListener errorListener;
    /**
     * Backs fetchExecutor; the queue is unbounded, so submitted fetch tasks wait here rather than
     * being rejected.
     */
    private LinkedBlockingQueue<Runnable> taskQueue;
    /**
     * The most recent lease task; acquireLease starts a new one only when this is null, done or
     * cancelled.
     */
    private Future<Boolean> leaseFuture;
    /**
     * Both maps share the key from requestKey and are filled and emptied together under this
     * object's lock.
     */
    private Map<String, Future> pendingFutures;
    private Map<String, List<AssetRequestListener>> pendingListeners;

    public AssetRequestManager(@NonNull PlaybackEnvironment settings, @NonNull AssetCache cache, @NonNull FlavorSelector flavorSelector, AssetSource source, @NonNull AssetSource.ErrorListener errorListener) {
        this.settings = settings;
        this.cache = cache;
        this.flavorSelector = flavorSelector;
        this.taskQueue = new LinkedBlockingQueue();
        // No core threads and at most two; idle threads exit after 90 seconds, and this manager
        // names the threads.
        this.fetchExecutor = new ThreadPoolExecutor(0, 2, 90000L, TimeUnit.MILLISECONDS, this.taskQueue, this);
        this.leaseExecutor = new ThreadPoolExecutor(0, 1, 90000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), this);
        this.leaseFuture = null;
        this.source = source;
        this.errorListener = errorListener;
        this.pendingFutures = new ArrayMap(6);
        this.pendingListeners = new ArrayMap(6);
    }

    /**
     * Picks the task class by source type. Type 1 builds a DownloadedAssetLoader and type 2 a
     * PaidRedownloadTask. Type 3 builds a DownloadAssetTask when streaming is allowed, or a
     * NetworkAssetTask otherwise. Any other type yields null, which requestAsset reports as an
     * unsupported endpoint.
     */
    private AssetFetchTask createTask(DownloadableItem item, Looper looper, AssetRequestListener listener, boolean requiresLease) {
        AssetFetchTask task;
        switch(item.getSourceType()) {
            case 1:
                task = new DownloadedAssetLoader(this, item, this.settings, this.source, requiresLease, this.flavorSelector, this.cache, looper, listener, this.errorListener);
                break;
            case 2:
                task = new PaidRedownloadTask(this, item, this.settings, this.source, requiresLease, this.flavorSelector, this.cache, looper, listener, this.errorListener);
                break;
            case 3:
                if (this.settings.isStreamingAllowed()) {
                    task = new DownloadAssetTask(this, item, this.settings, this.flavorSelector, this.source, requiresLease, this.cache, looper, listener, this.errorListener);
                } else {
                    task = new NetworkAssetTask(this, item, this.settings, this.source, this.flavorSelector, this.cache, looper, listener, this.errorListener);
                }
                break;
            default:
                task = null;
        }

        return task;
    }

    private static String requestKey(DownloadableItem item) {
        // For example, source type 3 with id 42 gives the key "3_42".
        return item.getSourceType() + "_" + item.getId();
    }

    public void requestAsset(@NonNull DownloadableItem item, @NonNull AssetRequestListener listener, boolean requiresLease) {
        // Results are delivered on this looper, so a thread that never prepared a looper is
        // refused.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalArgumentException("requestAsset must be called from a thread with an associated looper");
        } else {
            synchronized(this) {
                String key = requestKey(item);
                if (!this.pendingFutures.containsKey(key)) {
                    // The task reports to this manager, not to the caller, so its result can be
                    // fanned out to every listener that joins later.
                    AssetFetchTask task = this.createTask(item, looper, this, requiresLease);
                    if (task == null) {
                        // Called synchronously on the caller's thread with nothing recorded, so a
                        // later request for the same item builds a task again.
                        listener.onError(item, new IOException("Unsupported asset endpoint type"));
                    } else {
                        Future future = this.fetchExecutor.submit(task);
                        ArrayList listeners = new ArrayList(2);
                        listeners.add(listener);
                        this.pendingFutures.put(key, future);
                        this.pendingListeners.put(key, listeners);
                        this.pendingFutures.size();
                    }
                } else {
                    // A fetch for this key is already running; the new listener waits for its
                    // result, which is delivered on the first requester's looper.
                    List listeners = this.pendingListeners.get(key);
                    listeners.add(listener);
                }

            }
        }
    }

    /**
     * Starts a lease request without waiting for it; the IOException clause only prints a stack
     * trace.
     */
    void acquireLeaseQuietly(boolean renew) {
        try {
            this.acquireLease(renew, false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    void acquireLease(boolean renew, boolean waitForResult) throws IOException {
        // While an earlier lease task is still running this returns at once, without starting
        // another or waiting, even when waitForResult is true.
        if (this.leaseFuture == null || this.leaseFuture.isDone() || this.leaseFuture.isCancelled()) {
            ConditionalLoadTask leaseTask = new ConditionalLoadTask(this.settings, this.source, renew);
            if (waitForResult) {
                try {
                    Collection tasks = new ArrayList();
                    tasks.add(leaseTask);
                    // invokeAll blocks until the single lease task finishes, so this call waits
                    // for the lease thread's result.
                    this.leaseFuture = (Future)this.leaseExecutor.invokeAll(tasks).get(0);
                    if (!(Boolean)this.leaseFuture.get()) {
                        throw new Exception("requestLease() FAILED could not acquire the lease");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A false result and any failure of the task both surface as an IOException
                    // carrying the message.
                    throw new IOException(ex.getMessage());
                }
            } else {
                this.leaseFuture = this.leaseExecutor.submit(leaseTask);
            }

        }
    }

    @Override
    public void onError(@NonNull DownloadableItem item, @NonNull IOException error) {
        synchronized(this) {
            String key = requestKey(item);
            this.pendingFutures.size();
            // The listeners are removed before they are called, so each one is notified only once
            // for this result.
            List listeners = this.pendingListeners.remove(key);
            if (listeners != null) {
                Iterator iterator = listeners.iterator();

                while(iterator.hasNext()) {
                    AssetRequestListener listener = (AssetRequestListener)iterator.next();
                    listener.onError(item, error);
                }
            }

            this.pendingFutures.remove(key);
            this.pendingFutures.size();
        }
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        // Threads from both executors get this same name.
        return new Thread(runnable, "PlaybackAssetRequestManager:Executor");
    }

    @Override
    public void onSuccess(@NonNull DownloadableItem item, @NonNull DownloadInfo info) {
        synchronized(this) {
            String key = requestKey(item);
            this.pendingFutures.size();
            // Same fan-out as onError: listeners run while this object's lock is held, and the
            // future's key is cleared afterwards.
            List listeners = this.pendingListeners.remove(key);
            if (listeners != null) {
                Iterator iterator = listeners.iterator();

                while(iterator.hasNext()) {
                    AssetRequestListener listener = (AssetRequestListener)iterator.next();
                    listener.onSuccess(item, info);
                }
            }

            this.pendingFutures.remove(key);
            this.pendingFutures.size();
        }
    }
}
