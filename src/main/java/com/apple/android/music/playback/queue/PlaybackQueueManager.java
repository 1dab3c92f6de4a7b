/*
 * Keeps a playback queue as a list of packed 64-bit ids, with a container key in the upper 32 bits
 * and a position inside that container in the lower 32 bits, and looks containers up by key.
 * Public mutators post messages; the private background thread applies inserts, removals, moves
 * and mode changes under the object lock, then posts listener notifications to the notify handler
 * and save requests to its own handler. Insertion is two-step: startItemLoad records the container
 * with its start mode and prepares it, and onPrepared forwards it as an insert to the callback
 * handler. Entries are resolved lazily into an LRU cache, and a list of up to 100 upcoming
 * playable entries is rebuilt whenever it is set to null. reload blocks the caller for up to two
 * seconds until restored containers finish preparing.
 */
package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.LongSparseArray;
import android.util.LruCache;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.cache.AssetCache;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;
import app.media.model.DownloadableItem;
import app.media.model.EmptyQueueException;
import app.media.model.InvalidResponseException;
import app.media.model.QueueItemException;
import app.weldetro.PlaybackEnvironment;
import app.metadata.ItemData;
import app.metadata.ItemSource;
import storage.QueueDatabaseHelper;
import app.media.util.LongArrayList;
import app.media.util.MessageLongs;
import app.media.util.UriUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The same object is the Handler.Callback for all three handlers, so a message code is handled on
 * whichever looper it was sent to. It is also the ThreadFactory for the executor, and a listener
 * for the environment, the item source and each container.
 */
public final class PlaybackQueueManager
        implements Handler.Callback, PlaybackEnvironment.EnvironmentListener, ItemSource.ItemSourceListener, PlaybackQueueItem.PlaybackQueueItemListener, PlaybackQueue, ThreadFactory {

    /**
     * Maximum number of resolved entries held by an entry cache, both the live one and the one
     * built when shuffle mode changes.
     */
    private static final int CACHE_LIMIT = 256;

    /**
     * Codes 1 to 12, 22 and 23 are work. All but insert and append are handled on the queue
     * thread, and those two on the callback handler. Codes 13 to 21 dispatch listener callbacks on
     * the notify handler.
     */
    private static final int MSG_INSERT_ITEM = 1;

    private static final int MSG_REMOVE_ITEM_ID = 2;

    private static final int MSG_MOVE_ITEM = 3;

    private static final int MSG_SET_REPEAT_MODE = 4;

    private static final int MSG_SET_SHUFFLE_MODE = 5;

    private static final int MSG_PREFETCH = 6;

    private static final int MSG_APPEND_ITEMS = 7;

    private static final int MSG_REFRESH_INDEX = 8;

    private static final int MSG_RESTORE_QUEUE = 9;

    private static final int MSG_SAVE_PROPERTIES = 10;

    private static final int MSG_SAVE_ITEMS = 11;

    /**
     * Carries the container key in arg1, the position in arg2 and the ItemData list in obj.
     */
    private static final int MSG_LOAD_RESULT = 12;

    private static final int MSG_ACTIVE_ITEM_CHANGED = 13;

    private static final int MSG_QUEUE_INDEX_CHANGED = 14;

    private static final int MSG_ITEM_INSERTED = 15;

    private static final int MSG_REPEAT_MODE_CHANGED = 16;

    private static final int MSG_SHUFFLE_MODE_CHANGED = 17;

    private static final int MSG_QUEUE_CHANGED = 18;

    private static final int MSG_ITEM_CHANGED = 19;

    private static final int MSG_ITEM_FAILED = 20;

    private static final int MSG_QUEUE_ERROR = 21;

    private static final int MSG_CLEAR_DATABASE = 22;

    /**
     * First step of an insertion: the container is prepared, and MSG_INSERT_ITEM follows only once
     * onPrepared finds its pending record.
     */
    private static final int MSG_START_ITEM_LOAD = 23;

    private final PlaybackEnvironment environment;

    /**
     * Runs on the private background thread; mutations, restore, saves and database clearing are
     * posted here.
     */
    private final Handler queueHandler;

    /**
     * Built on the looper of the caller's handler; receives inserts of prepared containers and
     * appends.
     */
    private final Handler callbackHandler;

    /**
     * Built on the looper of the caller's handler; every listener callback is dispatched from
     * here.
     */
    private final Handler notifyHandler;

    /**
     * Handed to each container's prepare call; its threads come from newThread.
     */
    private final ExecutorService executor;

    private final QueueStorage queueStorage;

    /**
     * Copy-on-write, so the loops in handleMessage can run while listeners are added or removed
     * from other threads.
     */
    private final Set<PlaybackQueueListener> listeners;

    private final AssetCache assetChecker;

    /**
     * Closed by reload and opened when restored containers are ready, when there are none, or by
     * resetOnError.
     */
    private final ConditionVariable readyCondition;

    private final QueueDatabaseHelper databaseHelper;

    /**
     * Container key mapped to the container and its requested start mode, held from startItemLoad
     * until onPrepared or onError.
     */
    private final SparseArray<Pair<PlaybackQueueItem, Integer>> pendingLoads;

    private final HandlerThread handlerThread;

    /**
     * Starts at -1, which marks that the stored queue database has not been cleared yet.
     * insertItem posts a clear while it is negative, and the clear sets it to 0.
     */
    private final AtomicInteger itemKeyCounter;

    /**
     * Play order as packed ids; index 0 is the first entry in the queue.
     */
    private LongArrayList queueOrder;

    /**
     * Container key mapped to the container that supplies the entries for ids carrying that key.
     */
    private SparseArray<PlaybackQueueItem> itemsByKey;

    /**
     * Packed id mapped to its resolved entry; filled by getEntryAt and onProgress.
     */
    private LruCache<Long, app.media.model.PlaybackQueue> entryCache;

    /**
     * Maps an id that was current when a mode 7 insertion replaced the queue to the id of position
     * 0 of the new container; positionOfId consults it.
     */
    private LongSparseArray<Long> keyOverrides;

    /**
     * Restored containers whose preparation has not finished; the queue counts as ready once this
     * empties.
     */
    private List<PlaybackQueueItem> loadingItems;

    /**
     * Up to 100 upcoming playable entries after currentIndex. Null means stale, and getQueueItems
     * rebuilds it.
     */
    private List<app.media.model.PlaybackQueue> cachedEntries;

    /**
     * Index into queueOrder of the current entry, or -1 when there is none.
     */
    private int currentIndex;

    /**
     * The container that started playback. A local one forces repeat and shuffle to 0.
     */
    private PlaybackQueueItem activeItem;

    /**
     * 0 is off and 1 is shuffled; an active container's non-zero offset takes precedence in
     * getShuffleMode.
     */
    private int shuffleMode;

    /**
     * 0 is off; 1 is repeat-one in getNextPlaybackIndex, and any non-zero value makes next and
     * previous walks wrap around.
     */
    private int repeatMode;

    public PlaybackQueueManager(
            @NonNull PlaybackEnvironment environment,
            AssetCache assetChecker,
            @NonNull Handler callbackHandler,
            @NonNull Handler notifyHandler
    ) {
        this.environment = environment;
        // Registered here and removed in release.
        this.environment.addListener(this);

        this.assetChecker = assetChecker;
        this.databaseHelper = new QueueDatabaseHelper(environment);

        this.handlerThread = new HandlerThread("PlaybackQueueManager:Handler", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before its looper is taken for queueHandler.
        this.handlerThread.start();

        this.queueHandler = new Handler(this.handlerThread.getLooper(), this);
        this.executor = Executors.newCachedThreadPool(this);

        // New handlers on the given loopers, so their messages reach this object's handleMessage
        // instead of the callers' handlers.
        this.callbackHandler = new Handler(callbackHandler.getLooper(), this);
        this.notifyHandler = new Handler(notifyHandler.getLooper(), this);

        this.listeners = new CopyOnWriteArraySet<>();
        // -1 tells insertItem that the stored queue database still has to be cleared.
        this.itemKeyCounter = new AtomicInteger(-1);
        this.readyCondition = new ConditionVariable();

        this.queueOrder = new LongArrayList();
        this.itemsByKey = new SparseArray<>();

        this.entryCache = new LruCache<>(CACHE_LIMIT);
        // Empty until the first rebuild, so getQueueItems returns an empty list before anything is
        // queued.
        this.cachedEntries = Collections.emptyList();

        this.currentIndex = -1;
        this.repeatMode = 0;
        this.shuffleMode = 0;

        this.queueStorage = new QueueStorage(this.environment, this);
        this.pendingLoads = new SparseArray<>();
        this.loadingItems = new ArrayList<>();

        this.keyOverrides = new LongSparseArray<>(4);
    }

    /**
     * Installs a queue built outside the lock in one locked step, so readers never see the old
     * order with the new containers. The old cache is emptied before it is dropped, and each save
     * request is removed before it is posted again so repeated changes leave one pending save.
     */
    private void replaceQueue(
            ArrayList<app.media.model.PlaybackQueue> cachedQueueItems,
            int currentIndex,
            LongArrayList queueOrder,
            SparseArray<PlaybackQueueItem> itemsByKey,
            LruCache<Long, app.media.model.PlaybackQueue> entryCache
    ) {
        synchronized (this) {
            this.cachedEntries = cachedQueueItems;
            this.currentIndex = currentIndex;

            this.queueOrder = queueOrder;
            this.itemsByKey = itemsByKey;

            this.entryCache.evictAll();
            this.entryCache = entryCache;

            notifyHandler.obtainMessage(MSG_QUEUE_CHANGED).sendToTarget();
            notifyHandler.obtainMessage(MSG_QUEUE_INDEX_CHANGED, 0, 0).sendToTarget();

            queueHandler.removeMessages(MSG_SAVE_ITEMS);
            queueHandler.obtainMessage(MSG_SAVE_ITEMS).sendToTarget();

            queueHandler.removeMessages(MSG_SAVE_PROPERTIES);
            queueHandler.obtainMessage(MSG_SAVE_PROPERTIES).sendToTarget();
        }
    }

    /**
     * Null entries, which come from an index out of range or a container without an item at that
     * position, count as unplayable; otherwise the item must be streamable and allowed by the
     * environment.
     */
    private boolean isPlayable(app.media.model.PlaybackQueue entry) {
        if (entry == null) {
            return false;
        }

        DownloadableItem item = entry.getItem();
        return item.isStreamable() && environment.canPlay(item);
    }

    /**
     * Walks forward from currentIndex with repeat off and collects playable entries, stopping at
     * 100 or at the end. Example: size 6, current 3, index 4 unplayable; the walk returns 5, then
     * -1 from 5, giving one entry. A currentIndex of -1 starts the walk at 0.
     */
    private ArrayList<app.media.model.PlaybackQueue> buildItemList(
          int currentIndex,
          LongArrayList queueOrder,
          SparseArray<PlaybackQueueItem> itemsByKey,
          LruCache<Long, app.media.model.PlaybackQueue> entryCache
    ) {
        ArrayList<app.media.model.PlaybackQueue> cachedQueueItems = new ArrayList<>();

        // Repeat is passed as 0, so the walk never wraps and never adds entries before the current
        // one.
        for (int i = findNextIndex(currentIndex, 0, queueOrder, itemsByKey, entryCache); i != -1 && cachedQueueItems.size() < 100; i = findNextIndex(i, 0, queueOrder, itemsByKey, entryCache)) {
            app.media.model.PlaybackQueue entry = getEntryAt(i, queueOrder, itemsByKey, entryCache);

            cachedQueueItems.add(entry);
        }

        cachedQueueItems.trimToSize();

        return cachedQueueItems;
    }

    private void prefetchAt(int index, int mode) {
        synchronized (this) {
            if (index >= 0 && index < this.queueOrder.size()) {
                int id = getItemKey(queueOrder.get(index));
                // Only looks the container up; nothing is prefetched yet.
                itemsByKey.get(id);
            }
        }
    }

    /**
     * Moves the entry idFrom to the slot of idTo. On a forward move, direction 2 lands it just
     * before the target and any other value just after. Example: [a,b,c,d], move b to d: after
     * removal [a,c,d], direction 2 inserts at 2 for [a,c,b,d], otherwise at 3 for [a,c,d,b]. A
     * backward move always lands before the target.
     */
    private void performMoveItem(long idFrom, long idTo, int direction) {
        // Moving an entry onto itself changes nothing, so nothing is saved or notified.
        if (idFrom == idTo) {
            return;
        }

        synchronized (this) {
            // No moves are made without an active container, or while that container is local.
            if (isActive() == false) {
                return;
            }

            int index = queueOrder.indexOf(idFrom);

            // The current entry cannot be moved, and nothing can be moved onto its slot.
            if (index < 0 || index == this.currentIndex) {
                return;
            }

            int toIndex = queueOrder.indexOf(idTo);
            if (toIndex < 0 || toIndex == this.currentIndex) {
                return;
            }

            long movedId = queueOrder.removeAt(index);

            if (index < toIndex && direction == 2) {
                --toIndex;
            }

            queueOrder.insert(toIndex, movedId);

            // The upcoming list only changes when either end of the move lies after the current
            // entry.
            if (index > this.currentIndex || toIndex > this.currentIndex) {
                /**
                 * The queue was rearranged past current index, so all next items have changed.
                 */
                this.cachedEntries = null;
            }

            // An entry moved from before the current entry to after it moves the current entry
            // down by one, and one moved the other way moves it up by one.
            if (index < this.currentIndex && toIndex >= this.currentIndex) {
                --this.currentIndex;
            } else if (index > this.currentIndex && toIndex <= this.currentIndex) {
                ++this.currentIndex;
            }

            // Moves can shift currentIndex, so both the order and the index are announced and
            // saved.
            notifyHandler.obtainMessage(MSG_QUEUE_CHANGED).sendToTarget();
            notifyHandler.obtainMessage(MSG_QUEUE_INDEX_CHANGED, 0, 0).sendToTarget();

            queueHandler.removeMessages(MSG_SAVE_ITEMS);
            queueHandler.obtainMessage(MSG_SAVE_ITEMS).sendToTarget();
            queueHandler.removeMessages(MSG_SAVE_PROPERTIES);
            queueHandler.obtainMessage(MSG_SAVE_PROPERTIES).sendToTarget();
        }
    }

    @Override
    public void addListener(@NonNull PlaybackQueue.PlaybackQueueListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull PlaybackQueue.PlaybackQueueListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Locked wrapper that runs findNextIndex over the live structures with the given repeat mode.
     */
    private int nextIndex(int index, int mode) {
        synchronized (this) {
            return findNextIndex(index, mode, this.queueOrder, this.itemsByKey, this.entryCache);
        }
    }

    /**
     * Extends the queue when the container reports more items than the queue holds. Example: queue
     * of 20 and container count 50 gives 30 new ids, whose positions follow the position of the
     * last queued id. Start mode 2 is passed to usesShuffleOrder, so only a shuffle state of 1
     * shuffles the new positions.
     */
    private void appendItems(PlaybackQueueItem container) {
        synchronized (this) {
            int size = this.queueOrder.size();
            int addCount = container.getCount() - size;

            if (addCount > 0) {
                queueOrder.ensureCapacity(addCount + this.queueOrder.size());

                long lastId = this.queueOrder.get(this.queueOrder.size() - 1);
                int positionNext = getPositionIndex(lastId) + 1;

                PositionProvider provider;

                if (usesShuffleOrder(container, 2)) {
                    provider = new ShufflePlayOrder(positionNext, addCount);
                } else {
                    provider = new SequentialPlayOrder(positionNext, addCount);
                }

                // New ids carry the container's own key, so they resolve through the same
                // container.
                int key = container.getIndex();
                int startIndex = queueOrder.size();
                int index = startIndex;

                // The provider yields positions until it returns -1, and each one becomes an id
                // appended after the existing entries.
                for (int position = provider.getPosition(); position != -1; position = provider.getPosition()) {
                    long id = packItemKey(key, position);

                    queueOrder.insert(index++, id);
                }

                // Example: new entries from index 120 with current 30 differ by 90, so the
                // upcoming list is rebuilt; with current 10 the gap is 110 and the list is kept.
                if (startIndex - this.currentIndex <= 100) {
                    /**
                     * The inserted items are in the cache range, we have to refresh.
                     */
                    this.cachedEntries = null;
                }

                notifyHandler.obtainMessage(MSG_QUEUE_CHANGED).sendToTarget();
                notifyHandler.obtainMessage(MSG_QUEUE_INDEX_CHANGED, 0, 0).sendToTarget();

                queueHandler.removeMessages(MSG_SAVE_ITEMS);
                queueHandler.obtainMessage(MSG_SAVE_ITEMS).sendToTarget();
            }
        }
    }

    /**
     * Gives the container a fresh key if it has none, and records it with its start mode before
     * preparing it outside the lock. Mode 1 drops every other pending load, so a later onPrepared
     * for a dropped container finds no record and releases it.
     */
    private void startItemLoad(@NonNull PlaybackQueueItem pendingItem, int startMode) {
        if (pendingItem.getIndex() == -1) {
            pendingItem.setIndex(nextItemKey());
        }

        synchronized (this) {
            if (startMode == 1) {
                pendingLoads.clear();
            }

            pendingLoads.put(pendingItem.getIndex(), Pair.create(pendingItem, startMode));
        }

        pendingItem.prepare(this, environment, executor, queueHandler, this);
    }

    /**
     * The backward counterpart of findNextIndex. Without repeat it stops below index 0; with
     * repeat it wraps to the last entry, and returns -1 once it has tried every entry.
     */
    private int findPreviousIndex(int index, int mode) {
        synchronized (this) {
            // Without repeat there is nothing before index 0.
            if (index <= 0 && (mode == 0)) {
                return -1;
            }

            int size = queueOrder.size();
            int position = index - 1;

            // With repeat, stepping back from index 0 wraps to the last entry.
            if (mode != 0 && position < 0) {
                position = size - 1;
            }

            app.media.model.PlaybackQueue nextEntry = getEntry(position);
            int steps = 0;

            while (isPlayable(nextEntry) == false) {
                --position;

                if (mode != 0 && position < 0) {
                    position = size - 1;
                }

                // Without repeat the walk ends below 0; with repeat it ends after size steps, so a
                // queue with no playable entry returns -1 and does not loop forever.
                if (position < 0 || ++steps >= size) {
                    return -1;
                }

                nextEntry = getEntry(position);
            }

            return position;
        }
    }

    /**
     * Removes the entry with the given id, unless it is the current one.
     * @param id
     */
    private void removeItemById(long id) {
        synchronized (this) {
            if (!isActive()) {
                return;
            }

            int index = queueOrder.indexOf(id);

            if (index < 0 || index == currentIndex) {
                return;
            }

            queueOrder.removeAt(index);
            // The cached entry is dropped with the id, so a later lookup cannot return it.
            entryCache.remove(id);

            // Only removals after the current index change the upcoming entries. One before it
            // moves the current entry down by one.
            if (index > currentIndex) {
                /**
                 * The queue was rearranged past current index, so all next items have changed.
                 */
                cachedEntries = null;
            } else {
                // Example: current 5, removing index 2 makes current 4, which is still the same
                // entry. The index is persisted, so properties are saved too.
                --currentIndex;
                queueHandler.removeMessages(MSG_SAVE_PROPERTIES);
                queueHandler.obtainMessage(MSG_SAVE_PROPERTIES).sendToTarget();
            }

            notifyHandler.obtainMessage(MSG_QUEUE_CHANGED).sendToTarget();
            notifyHandler.obtainMessage(MSG_QUEUE_INDEX_CHANGED, 0, 0).sendToTarget();

            queueHandler.removeMessages(MSG_SAVE_ITEMS);
            queueHandler.obtainMessage(MSG_SAVE_ITEMS).sendToTarget();
        }
    }

    private void performInsertItem(PlaybackQueueItem pendingItem, int startMode) {
        // The mode the caller asked for. startMode may be forced to 1 below, but listeners and the
        // mode 6 index search use the requested value.
        final int requestedMode = startMode;

        synchronized (this) {
            // Modes other than 1, 5 and 6 can be refused by the active container, and the new
            // container is released.
            if (canStartWith(startMode) == false) {
                pendingItem.release(true);
                return;
            }

            int size = pendingItem.getCount();

            // A container with no items is released and nothing is queued.
            if (size == 0) {
                pendingItem.release(true);
                return;
            }

            /**
             * After clearing, start playing with the new tracks immediately.
             */
            if (queueOrder.size() == 0) {
                // Inserting into an empty queue always starts playback with the new container.
                startMode = 1;
            }

            // Starting over while the queue holds more than one container and entries remain after
            // the current one: a non-local container is refused with a QueueItemException carrying
            // the upcoming count. Example: size 10, current 3 gives 6.
            if (startMode == 1 && itemsByKey.size() > 1) {
                boolean tracksAppended = (currentIndex < queueOrder.size() - 1);

                if (pendingItem.isLocal() == false && tracksAppended) {
                    pendingItem.release(false);
                    notifyHandler.obtainMessage(MSG_QUEUE_ERROR, new QueueItemException(
                            pendingItem,
                            queueOrder.size() - currentIndex - 1)).sendToTarget();
                    return;
                }
            }

            PositionProvider provider;
            int offset = pendingItem.getStartIndex();

            // A shuffled order is seeded with the start index and the offset is cleared; a
            // sequential order keeps the offset so the current entry can be found at it below.
            if (usesShuffleOrder(pendingItem, startMode)) {
                provider = new ShufflePlayOrder(offset, size);
                offset = 0;
            } else {
                provider = new SequentialPlayOrder(size);
            }

            int position = provider.getPosition();

            // Before the queue is torn down for modes 1 and 5, the starting item must be reachable
            // by network, a readable local file or cached media. With no start index the first
            // provider position is checked.
            if (startMode == 1 || startMode == 5) {
                if (!isAssetAvailable(pendingItem, pendingItem.getStartIndex() == -1 ? position : pendingItem.getStartIndex())) {
                    pendingItem.release(true);
                    notifyHandler.obtainMessage(MSG_ITEM_FAILED, Pair.create(pendingItem, new InvalidResponseException("Network is unreachable with current settings"))).sendToTarget();
                    return;
                }
            }

            // Modes 1, 5 and 7 replace the queue; mode 7 also records an override for the id that
            // was current.
            if (startMode == 1 || startMode == 5 || startMode == 7) {
                resetForNewQueue(size, startMode, pendingItem.getIndex());
            }

            // Modes 1, 5 and 6 make the container active and announce it; mode 7 makes it active
            // without the active-item notification.
            boolean playbackContext = (startMode == 1 || startMode == 5 || startMode == 6);

            if (playbackContext == true || startMode == 7) {
                activeItem = pendingItem;
            }

            int index;

            // Mode 3 inserts after the current entry, modes 4 and 6 at the current slot so the
            // current entry moves later, and every other mode appends.
            switch (startMode) {
                case 3:
                    index = currentIndex + 1;
                    break;
                case 4:
                case 6:
                    index = currentIndex;
                    break;
                default:
                    index = queueOrder.size();
                    break;
            }

            // Example: with currentIndex -1, mode 4 gives -1 and is clamped to 0; an index past
            // the end is clamped to the size.
            index = Math.max(Math.min(index, queueOrder.size()), 0);

            int key = pendingItem.getIndex();
            int findIndex = offset;
            int findCount = size;
            int findOffset = offset;

            itemsByKey.put(key, pendingItem);

            queueOrder.ensureCapacity(queueOrder.size() + size);

            int i = index;

            // Each position from the provider becomes a packed id inserted in order from the
            // insertion point.
            for (; position != -1; position = provider.getPosition()) {
                long id = packItemKey(key, position);
                queueOrder.insert(i++, id);
            }

            // For mode 6 the search for the new current entry starts at the insertion index plus
            // the offset and covers the whole queue. Example: current 4, offset 2 gives 6. Other
            // modes search the first size entries, where a replaced queue put the container.
            if (requestedMode == 6) {
                findIndex = findOffset == -1 ? index : (index + findOffset);
                findCount = queueOrder.size();
            }

            if (playbackContext == true || startMode == 7) {
                // Picks the first playable entry at or after findIndex, wrapping within findCount;
                // -1 is reported below as an EmptyQueueException.
                currentIndex = findPlayableIndex(findIndex, findCount);

                // A container with its own shuffle state, anything but -1, sets the queue-wide
                // shuffle mode.
                if (pendingItem.getState() != -1) {
                    shuffleMode = pendingItem.getState();
                }
            }

            // Example: inserted at 50 with current 10, a gap of 40, so the upcoming list is
            // rebuilt.
            if (index - this.currentIndex <= 100) {
                /**
                 * The inserted items are in the cache range, we have to refresh.
                 */
                this.cachedEntries = null;
            }

            DownloadableItem firstItem = pendingItem.getItem(0);

            // arg1 is the requested mode, arg2 the container status, and obj the track type of the
            // first item, or 0 without one.
            notifyHandler.obtainMessage(
                    MSG_ITEM_INSERTED,
                    requestedMode,
                    pendingItem.getStatus(),
                    Integer.valueOf(firstItem != null ? firstItem.getTrackType() : 0)
            ).sendToTarget();

            // A new playback context announces the active item and both modes; a plain insertion
            // announces the order and index change.
            if (playbackContext == true) {
                notifyHandler.obtainMessage(MSG_ACTIVE_ITEM_CHANGED, startMode, 0).sendToTarget();
                notifyHandler.obtainMessage(MSG_SHUFFLE_MODE_CHANGED, getShuffleMode(), 0).sendToTarget();
                notifyHandler.obtainMessage(MSG_REPEAT_MODE_CHANGED, getRepeatMode(), 0).sendToTarget();
            } else {
                notifyHandler.obtainMessage(MSG_QUEUE_CHANGED).sendToTarget();
                notifyHandler.obtainMessage(MSG_QUEUE_INDEX_CHANGED, startMode, 0).sendToTarget();
            }

            if (currentIndex == -1) {
                notifyHandler.obtainMessage(MSG_QUEUE_ERROR, new EmptyQueueException()).sendToTarget();
            }

            // Properties hold currentIndex and the modes, so they are saved only when the
            // insertion set the active container and current index.
            queueHandler.removeMessages(MSG_SAVE_ITEMS);
            queueHandler.obtainMessage(MSG_SAVE_ITEMS).sendToTarget();

            if (playbackContext == true || startMode == 7) {
                queueHandler.removeMessages(MSG_SAVE_PROPERTIES);
                queueHandler.obtainMessage(MSG_SAVE_PROPERTIES).sendToTarget();
            }
        }
    }

    /**
     * Clamps the start into [0, count-1], then scans forward and wraps to 0 after the last index,
     * giving up after count steps. Example: count 5, start 3, only 1 enabled: 3, 4, 0, 1 gives 1.
     * With count 0 the start clamps to -1 and -1 is returned at once.
     */
    private int findPlayableIndex(int index, int count) {
        index = Math.min(Math.max(0, index), count - 1);

        int steps = 0;

        while (!isEnabled(index)) {
            if (steps >= count) {
                index = -1;
                break;
            }

            if (index == count - 1) {
                index = 0;
            } else {
                index = index + 1;
            }

            ++steps;
        }

        return index;
    }

    /**
     * Searches the stored values rather than the keys, returning the slot whose replacement is
     * this id, or -1. resetForNewQueue uses it so an id replaced twice maps straight to the newest
     * replacement. Example: A maps to B, B is current and C is inserted, so A's slot is set to C.
     */
    private int findOverrideIndex(long key) {
        int size = keyOverrides.size();

        for (int i = 0; i < size; ++i) {
            long value = keyOverrides.valueAt(i);

            if (value == key) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Local containers are never shuffled. Otherwise the container's own state, or the queue-wide
     * mode when it is -1, shuffles at 1, and modes 1, 5 and 6 also shuffle when the container's
     * offset is 1.
     */
    private boolean usesShuffleOrder(PlaybackQueueItem container, int startMode) {
        if (container.isLocal()) {
            return false;
        }

        int state = container.getState() != -1 ? container.getState() : shuffleMode;

        if (state == 1) {
            return true;
        }

        return (startMode == 1 || startMode == 5 || startMode == 6) && (container.getOffset() == 1);
    }

    /**
     * The arithmetic shift keeps the signed upper 32 bits as the container key.
     */
    private static int getItemKey(long id) {
        return (int)(id >> 32);
    }

    /**
     * Packs the container key into the upper and the position into the lower 32 bits.
     */
    private static long packItemKey(int key, int position) {
        // The mask keeps a negative position from sign-extending over the key. Example: key 3,
        // position 7 gives 0x0000000300000007; position -1 gives 0x00000003FFFFFFFF, which
        // getPositionIndex turns back into -1.
        return (((long) key << 32) | (position & 0xFFFFFFFFL));
    }

    private boolean isAssetAvailable(PlaybackQueueItem pendingItem, int index) {
        String.format("checkAssetAvailability: index = %d", index);

        // No item at the index counts as unavailable.
        DownloadableItem item = pendingItem.getItem(index);

        if (item == null) {
            return false;
        }

        // With the network reachable the item is taken as available without checking storage.
        if (environment.isNetworkAvailable()) {
            return true;
        }

        String filePath = item.getFilePath();

        if (filePath != null && !filePath.isEmpty() && UriUtil.isReadableFile(Uri.parse(filePath))) {
            return true;
        }
        return assetChecker != null && assetChecker.hasCachedMedia(item);
    }

    /**
     * Casts the low 32 bits back to int, so a stored -1 comes back as -1.
     */
    private static int getPositionIndex(long id) {
        return (int)(id & 0xFFFFFFFFL);
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        // A request is posted only if none is pending, so a second request made while one waits is
        // dropped.
        if (queueHandler.hasMessages(MSG_SET_SHUFFLE_MODE) == false) {
            queueHandler.obtainMessage(MSG_SET_SHUFFLE_MODE, shuffleMode, 0).sendToTarget();
        }
    }

    /**
     * Needs an active, non-local current entry, and ignores a mode equal to the stored one.
     */
    private void performSetRepeatMode(int repeatMode) {
        synchronized (this) {
            if (!canRepeat()) {
                return;
            }

            if (repeatMode == this.repeatMode) {
                return;
            }

            this.repeatMode = repeatMode;

            notifyHandler.obtainMessage(MSG_QUEUE_CHANGED).sendToTarget();
            notifyHandler.obtainMessage(MSG_REPEAT_MODE_CHANGED, getRepeatMode(), 0).sendToTarget();

            queueHandler.removeMessages(MSG_SAVE_PROPERTIES);
            queueHandler.obtainMessage(MSG_SAVE_PROPERTIES).sendToTarget();
        }
    }

    /**
     * Runs when the environment becomes active: moves the current index onto the nearest playable
     * entry at or after it, wrapping, and reports an empty queue if none is found. An empty queue
     * with no current entry is left alone.
     */
    private void refreshCurrentIndex() {
        synchronized (this) {
            if (this.currentIndex == -1 && queueOrder.size() == 0) {
                return;
            }

            this.currentIndex = findPlayableIndex(currentIndex, queueOrder.size());

            /**
             * Force to refresh on getQueueItems()
             */
            this.cachedEntries = null;
        }

        notifyHandler.obtainMessage(MSG_QUEUE_CHANGED).sendToTarget();
        notifyHandler.obtainMessage(MSG_QUEUE_INDEX_CHANGED, 0, 0).sendToTarget();

        if (currentIndex == -1) {
            notifyHandler.obtainMessage(MSG_QUEUE_ERROR, new EmptyQueueException()).sendToTarget();
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        // Unlike shuffle, every request is posted; performSetRepeatMode ignores repeats of the
        // stored mode.
        queueHandler.obtainMessage(MSG_SET_REPEAT_MODE, repeatMode, 0).sendToTarget();
    }

    /**
     * Runs in two phases. Under the lock it records the mode and the current id, and releases
     * every container except the active one. Outside the lock it builds a new order from the
     * active container alone and swaps it in with replaceQueue. Example: current position 12 of
     * 40; shuffling puts it at index 0, and unshuffling restores sequential order with current
     * index 12.
     */
    private void performSetShuffleMode(int shuffleMode) {
        long currentId;
        PlaybackQueueItem updatedContainer;
        boolean shuffled;
        int destinationCount, destinationKey;

        synchronized (this) {
            // Compares against the effective mode, which the active container's offset can supply.
            int currentMode = this.getShuffleMode();

            if (!this.canShuffle() || shuffleMode == currentMode) {
                return;
            }

            this.shuffleMode = shuffleMode;

            // Stored on the container as well, so getShuffleMode reports it through the
            // container's offset.
            activeItem.setOffset(shuffleMode);
            currentId = this.queueOrder.get(this.currentIndex);

            updatedContainer = this.activeItem;
            shuffled = shuffleMode == 1;
            destinationCount = updatedContainer.getCount();
            destinationKey = updatedContainer.getIndex();

            int i = 0;
            // Entries from every other container leave the queue, because the rebuilt order holds
            // only the active container.
            for (int itemCount = itemsByKey.size(); i < itemCount ; ++i) {
                PlaybackQueueItem it = itemsByKey.valueAt(i);
                if (it != updatedContainer) {
                    it.release(true);
                }
            }

            this.activeItem = updatedContainer;
            notifyHandler.obtainMessage(MSG_SHUFFLE_MODE_CHANGED, this.shuffleMode, 0).sendToTarget();
        }


        // Built outside the lock with a new cache, because replaceQueue empties the old one.
        LruCache<Long, app.media.model.PlaybackQueue> cache = new LruCache<>(CACHE_LIMIT);
        LongArrayList queueOrder = new LongArrayList(destinationCount);
        SparseArray<PlaybackQueueItem> itemsByKey = new SparseArray<>();
        itemsByKey.put(updatedContainer.getIndex(), updatedContainer);

        int index = 0, startIndex;
        PositionProvider provider;

        if (shuffled) {
            // The shuffled order is seeded with the current position and the new current index is
            // 0; a sequential order keeps the current entry at its own position.
            provider = new ShufflePlayOrder(getPositionIndex(currentId), destinationCount);
            startIndex = 0;
        } else {
            provider = new SequentialPlayOrder(destinationCount);
            startIndex = getPositionIndex(currentId);
        }

        for (int position = provider.getPosition(); position != -1; position = provider.getPosition()) {
            long id = packItemKey(destinationKey, position);
            queueOrder.insert(index++, id);
        }

        // The upcoming list starts after the new current index, matching what refreshCache would
        // produce.
        ArrayList<app.media.model.PlaybackQueue> cachedEntries = buildItemList(startIndex, queueOrder, itemsByKey, cache);
        replaceQueue(cachedEntries, startIndex, queueOrder, itemsByKey, cache);
    }

    private void restoreQueue() {
        queueStorage.restoreQueue();
    }

    private void saveProperties() {
        // The lock is held while storage runs, so queue fields cannot change during a save.
        synchronized (this) {
            queueStorage.saveProperties();
        }
    }

    private void saveItems() {
        synchronized (this) {
            queueStorage.saveItems();
        }
    }

    /**
     * True only when currentIndex is in range and the current id carries the active container's
     * key.
     */
    private boolean hasActiveItem() {
         return (
                currentIndex >= 0 &&
                currentIndex < queueOrder.size() &&
                activeItem != null &&
                getItemKey(queueOrder.get(currentIndex)) == activeItem.getIndex()
        );
    }

    /**
     * With repeat mode 0 the walk stops at the end of the queue and returns -1. Any other mode
     * wraps to index 0, and returns -1 once it has tried every entry. Entries that are missing or
     * unplayable are skipped.
     */
    private int findNextIndex(
            int currentIndex,
            int repeatMode,
            LongArrayList queueOrder,
            SparseArray<PlaybackQueueItem> items,
            LruCache<Long, app.media.model.PlaybackQueue> entryCache
    ) {
        // Without repeat there is nothing after the last index. Example with repeat: size 5,
        // current 4, only index 2 playable gives 0, 1, 2 and returns 2.
        if (currentIndex >= queueOrder.size() - 1 && (repeatMode == 0)) {
            return -1;
        }

        int size = queueOrder.size();
        int position = currentIndex + 1;

        if (repeatMode != 0 && position >= size) {
            position = 0;
        }

        app.media.model.PlaybackQueue nextEntry = getEntryAt(position, queueOrder, items, entryCache);
        int steps = 0;

        while (isPlayable(nextEntry) == false) {
            ++position;

            if (repeatMode != 0 && position >= size) {
                position = 0;
            }

            // Without repeat the walk ends past the last index; with repeat it ends after size
            // steps, so a queue with no playable entry returns -1.
            if (position >= size || ++steps >= size) {
                return -1;
            }

            nextEntry = getEntryAt(position, queueOrder, items, entryCache);
        }

        return position;
    }

    private void refreshCache() {
        synchronized (this) {
            // The list is built from the live structures while the lock is held.
            cachedEntries = buildItemList(currentIndex, queueOrder, itemsByKey, entryCache);
        }
    }

    /**
     * Resets to 0 at Integer.MAX_VALUE before incrementing, so keys after the maximum continue
     * from 1. From the initial -1 the first key is 0.
     */
    private int nextItemKey() {
        itemKeyCounter.compareAndSet(Integer.MAX_VALUE, 0);
        return itemKeyCounter.incrementAndGet();
    }

    private void applyLoadResult(int key, int position, List<ItemData> itemDataList) {
        synchronized (this) {
            itemsByKey.get(key);
        }
    }

    /**
     * Handles messages for all three handlers, so a case runs on the looper of the handler it was
     * sent to. Unknown codes return false and fall through to the handler's own handling.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_INSERT_ITEM:
                performInsertItem((PlaybackQueueItem) message.obj, message.arg1);
                return true;
            case MSG_REMOVE_ITEM_ID:
                removeItemById(MessageLongs.readLong(message));
                return true;
            case MSG_MOVE_ITEM:
                // obj holds the target id and the direction; the moved id is carried through
                // MessageLongs.
                Pair<Long, Integer> target = (Pair<Long, Integer>) message.obj;
                performMoveItem(MessageLongs.readLong(message), target.first, target.second);
                return true;
            case MSG_SET_REPEAT_MODE:
                performSetRepeatMode(message.arg1);
                return true;
            case MSG_SET_SHUFFLE_MODE:
                performSetShuffleMode(message.arg1);
                return true;
            case MSG_PREFETCH:
                prefetchAt(message.arg1, message.arg2);
                return true;
            case MSG_APPEND_ITEMS:
                appendItems((PlaybackQueueItem) message.obj);
                return true;
            case MSG_REFRESH_INDEX:
                refreshCurrentIndex();
                return true;
            case MSG_RESTORE_QUEUE:
                restoreQueue();
                return true;
            case MSG_SAVE_PROPERTIES:
                saveProperties();
                return true;
            case MSG_SAVE_ITEMS:
                saveItems();
                return true;
            case MSG_LOAD_RESULT:
                applyLoadResult(message.arg1, message.arg2, (List<ItemData>) message.obj);
                return true;
            case MSG_ACTIVE_ITEM_CHANGED:
                for (PlaybackQueueListener listener : listeners) {
                    listener.onItemChanged(this, message.arg1);
                }
                return true;
            case MSG_QUEUE_INDEX_CHANGED:
                for (PlaybackQueueListener listener : listeners) {
                    listener.onIndexChanged(this, message.arg1);
                }
                return true;
            case MSG_ITEM_INSERTED:
                for (PlaybackQueueListener listener : listeners) {
                    listener.onItemAdded(this, (Integer) message.obj, message.arg1, message.arg2);
                }
                return true;
            case MSG_REPEAT_MODE_CHANGED:
                for (PlaybackQueueListener listener : listeners) {
                    listener.onRepeatModeChanged(this, message.arg1);
                }
                return true;
            case MSG_SHUFFLE_MODE_CHANGED:
                for (PlaybackQueueListener listener : listeners) {
                    listener.onShuffleModeChanged(this, message.arg1);
                }
                return true;
            case MSG_QUEUE_CHANGED:
                for (PlaybackQueueListener listener : listeners) {
                    listener.onQueueChanged(this);
                }
                return true;
            case MSG_ITEM_CHANGED:
                for (PlaybackQueueListener listener : listeners) {
                    listener.onItemLoaded(this, (app.media.model.PlaybackQueue) message.obj);
                }
                return true;
            case MSG_ITEM_FAILED:
                Pair<PlaybackQueueItem, Exception> error = (Pair<PlaybackQueueItem, Exception>) message.obj;
                for (PlaybackQueueListener listener : listeners) {
                    listener.onItemFailed(this, error.first, error.second);
                }
                return true;
            case MSG_QUEUE_ERROR:
                Exception queueError = (Exception) message.obj;
                for (PlaybackQueueListener listener : listeners) {
                    listener.onQueueError(this, queueError);
                }
                return true;
            case MSG_CLEAR_DATABASE:
                // Setting the counter to 0 stops insertItem from posting further clears.
                databaseHelper.clear();
                itemKeyCounter.set(0);
                return true;
            case MSG_START_ITEM_LOAD:
                startItemLoad((PlaybackQueueItem) message.obj, message.arg1);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void insertItem(@NonNull PlaybackQueueItem container, int startMode) {
        // While the counter is negative the stored database is cleared first. Both messages go to
        // the same handler, so the clear runs before the load.
        if (itemKeyCounter.get() < 0) {
            queueHandler.obtainMessage(MSG_CLEAR_DATABASE).sendToTarget();
        }

        // The container is only prepared here; it is inserted when onPrepared forwards it.
        Message message = queueHandler.obtainMessage(MSG_START_ITEM_LOAD, startMode, 0, container);
        message.sendToTarget();
    }

    @Override
    public void moveItem(long idFrom, long idTo, int direction) {
        Message message = queueHandler.obtainMessage(MSG_MOVE_ITEM);
        MessageLongs.writeLong(message, idFrom);
        message.obj = Pair.create(idTo, direction);
        message.sendToTarget();
    }

    /**
     * Applied synchronously with no listener notification. The same index or one out of range is
     * ignored; otherwise the upcoming list goes stale and properties are saved.
     */
    @Override
    public void setCurrentIndex(int index) {
        synchronized (this) {
            if (this.currentIndex == index) {
                return;
            } else if(index < 0 || index >= this.queueOrder.size()) {
                return;
            }

            this.currentIndex = index;

            /**
             * Force to refresh on getQueueItems()
             */
            this.cachedEntries = null;
            queueHandler.removeMessages(MSG_SAVE_PROPERTIES);
            queueHandler.obtainMessage(MSG_SAVE_PROPERTIES).sendToTarget();
        }
    }

    @Override
    public void removeById(long id) {
        Message message = queueHandler.obtainMessage(MSG_REMOVE_ITEM_ID);
        MessageLongs.writeLong(message, id);
        message.sendToTarget();
    }

    @Override
    public void release() {
        // Pending messages on all three handlers are dropped first so no queued work runs
        // afterwards; quitSafely still lets the message in progress finish.
        queueHandler.removeCallbacksAndMessages(null);
        notifyHandler.removeCallbacksAndMessages(null);
        callbackHandler.removeCallbacksAndMessages(null);

        handlerThread.quitSafely();

        synchronized (this) {
            for (int i = 0, size = itemsByKey.size(); i < size; ++i) {
                PlaybackQueueItem item = itemsByKey.valueAt(i);
                item.release(false);
            }
        }

        databaseHelper.close();
        environment.removeListener(this);
    }

    /**
     * Modes 1, 5 and 6 start a new context and are always allowed. Other modes need no active
     * container, or one that accepts the mode, and mode 2 is refused when the active container has
     * more than 50 items.
     */
    public boolean canStartWith(int startMode) {
        if (startMode != 1 &&
                startMode != 5 &&
                startMode != 6) {

            PlaybackQueueItem active = activeItem;

            if (active == null) {
                return true;
            }

            if (!active.isPlayable(startMode)) {
                return false;
            }

            if (startMode == 2 && activeItem.getCount() > 50) {
                return false;
            }
        }

        return true;
    }

    /**
     * Resolves the index to its container and position; an out-of-range index or unknown key
     * reports nothing.
     */
    @Override
    public void reportItem(@NonNull PlayActivityEventBuilder builder, int index) {
        synchronized (this) {
            if (index < 0 || index >= queueOrder.size()) {
                return;
            }

            long id = queueOrder.get(index);
            int key = getItemKey(id);
            int position = getPositionIndex(id);

            PlaybackQueueItem item = itemsByKey.get(key);

            if (item != null) {
                item.reportItem(builder, position);
            }
        }
    }

    @Override
    public void prefetch(int index, int mode) {
            queueHandler.obtainMessage(MSG_PREFETCH, index,mode).sendToTarget();
    }

    @Override
    public void reload() {
        // Closed before posting, so an open left from an earlier cycle cannot release this wait.
        readyCondition.close();
        queueHandler.obtainMessage(MSG_RESTORE_QUEUE).sendToTarget();
        // Returns after 2000 ms even if the restore has not finished.
        readyCondition.block(2000L);
    }

    /**
     * Clears pending messages on all handlers, including saves and notifications, releases every
     * container and empties the order, cache and active state. Mode 7 first records an override
     * for the current id. The order array is reused when old and new sizes differ by at most 100.
     * Example: 30 to 50 reuses it; 1000 to 10 allocates a new one.
     */
    private void resetForNewQueue(int newCount, int startMode, int endKey) {
        queueHandler.removeCallbacksAndMessages(null);
        callbackHandler.removeCallbacksAndMessages(null);
        notifyHandler.removeCallbacksAndMessages(null);

        if (startMode == 7) {
            // Mode 7 reads the current id, so it needs a valid currentIndex.
            long key = queueOrder.get(this.currentIndex);
            long overrideId = packItemKey(endKey, 0);
            int overrideIndex = findOverrideIndex(key);

            if (overrideIndex != -1) {
                keyOverrides.setValueAt(overrideIndex, overrideId);
            } else {
                keyOverrides.put(key, overrideId);
            }
        } else {
            keyOverrides.clear();
        }

        for (int i = 0, size = itemsByKey.size(); i < size; ++i) {
            itemsByKey.valueAt(i).release(true);
        }

        itemsByKey.clear();
        entryCache.evictAll();

        if (Math.abs(queueOrder.size() - newCount) <= 100) {
            queueOrder.clear();
            queueOrder.ensureCapacity(newCount);
        } else {
            queueOrder = new LongArrayList(newCount);
        }

        cachedEntries = null;

        activeItem = null;
        currentIndex = -1;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    @Override
    public int getCurrentIndex() {
        synchronized (this) {
            return currentIndex;
        }
    }

    @Override
    public int getCount() {
        synchronized (this) {
            return queueOrder.size();
        }
    }

    /**
     * Rebuilds lazily when stale. Each rebuild creates a new list, so a list already returned is
     * not changed by the queue afterwards.
     */
    @Override
    @NonNull
    public List<app.media.model.PlaybackQueue> getQueueItems() {
        synchronized (this) {
            if (cachedEntries == null) {
                refreshCache();
            }

            return cachedEntries;
        }
    }

    /**
     * Returns -1 for an empty queue or one without a playable entry.
     */
    @Override
    public int getFirstPlayableIndex() {
        synchronized (this) {
            return findPlayableIndex(0, queueOrder.size());
        }
    }

    /**
     * Returns null for an index out of range or an id whose container is gone.
     */
    @Override
    public String getContentIdAt(int index) {
        synchronized (this) {
            if (index < 0 || index >= queueOrder.size()) {
                return null;
            }

            long id = queueOrder.get(index);
            int key = getItemKey(id);
            PlaybackQueueItem item = itemsByKey.get(key);
            return item != null ? item.getContentId() : null;
        }
    }

    /**
     * -1L for an index out of range; otherwise the packed id stored at that index.
     */
    @Override
    public long getItemIdAt(int index) {
        synchronized (this) {
            if (index < 0 || index >= queueOrder.size()) {
                return -1L;
            }

            return queueOrder.get(index);
        }
    }

    @Override
    public app.media.model.PlaybackQueue getEntry(int index) {
        synchronized (this) {
            return getEntryAt(index, this.queueOrder, this.itemsByKey, this.entryCache);
        }
    }

    @Override
    public int getNextIndex(int currentIndex) {
        // Uses the effective repeat mode, so a local active container never wraps.
        return nextIndex(currentIndex, getRepeatMode());
    }

    @Override
    public int getPreviousIndex(int currentIndex) {
        return findPreviousIndex(currentIndex, getRepeatMode());
    }

    /**
     * Maps a position outside [0, count) back into the queue. Example with count 5 and repeat on:
     * -1 gives 4 and 7 gives 2; with repeat off, -1 gives 0 and 7 gives 4.
     */
    @Override
    public int getRepeatIndex(int position) {
        synchronized (this) {
            int count = this.queueOrder.size();

            if (position < 0) {
                if (getRepeatMode() == 0) {
                    return 0;
                }

                position = (position + count) % count;
            } else if (position >= count) {
                if (getRepeatMode() == 0) {
                    return count - 1;
                }

                position = (position) % count;
            }

            return position;
        }
    }

    /**
     * A local active container forces repeat off whatever mode is stored.
     */
    public int getRepeatMode() {
        synchronized (this) {
            PlaybackQueueItem active = activeItem;
            if (active != null && active.isLocal()) {
                return 0;
            }

            return repeatMode;
        }
    }

    /**
     * Local containers force 0. When the current entry belongs to the active container, its
     * non-zero offset wins; otherwise the stored mode is returned.
     */
    public int getShuffleMode() {
        synchronized (this) {
            PlaybackQueueItem active = activeItem;
            if (active != null && active.isLocal()) {
                return 0;
            }

            if (hasActiveItem() && activeItem.getOffset() != 0) {
                return activeItem.getOffset();
            }

            return shuffleMode;
        }
    }

    /**
     * Apart from repeat-one, this is the next playable index, wrapping whenever any repeat mode is
     * on.
     */
    @Override
    public int getNextPlaybackIndex(int position) {
        synchronized (this) {
            // Repeat-one keeps the current position.
            if (getRepeatMode() == 1) {
                return position;
            }

            return getNextIndex(position);
        }
    }

    @Override
    public boolean canRepeat() {
        // Same condition as canShuffle: a current entry from the active container, which must not
        // be local.
        return hasActiveItem() && !activeItem.isLocal();
    }

    @Override
    public boolean isEnabled(int index) {
        synchronized (this) {
            // Requires an index in range whose entry resolves and is playable.
            return index >= 0 && index < queueOrder.size() && isPlayable(getEntry(index));
        }
    }

    @Override
    public boolean canShuffle() {
        return hasActiveItem() && !activeItem.isLocal();
    }

    /**
     * Reads activeItem without the lock; false with no active container or a local one.
     */
    public boolean isActive() {
        PlaybackQueueItem active = activeItem;

        if (active == null) {
            return false;
        }

        return !active.isLocal();
    }

    /**
     * One override lookup resolves an id replaced by mode 7 to its replacement before the order is
     * searched.
     */
    @Override
    public int positionOfId(long id) {
        synchronized (this) {
            /**
             * Ids replaced by a play-next insertion resolve to their replacement.
             */
            Long override = keyOverrides.get(id);

            if (override != null) {
                return indexOfId(override.longValue());
            }

            return indexOfId(id);
        }
    }

    /**
     * A negative result means the id is not in the queue.
     */
    @Override
    public int indexOfId(long id) {
        synchronized (this) {
            return queueOrder.indexOf(id);
        }
    }

    /**
     * Handles a failed preparation. A pending insert is dropped; for a restored container the
     * outstanding count drops, and the last one out announces the state and opens the ready wait,
     * as onPrepared does. The container is then released and the failure reported.
     */
    @Override
    public void onError(@NonNull PlaybackQueueItem item, IOException error) {
        String.format("onProviderError: %s", item);

        synchronized (this) {
            pendingLoads.remove(item.getIndex());

            if (loadingItems.contains(item)) {
                loadingItems.remove(item);

                if (loadingItems.isEmpty()) {
                    cachedEntries = null;

                    notifyHandler.obtainMessage(MSG_ACTIVE_ITEM_CHANGED, 1, 0).sendToTarget();
                    notifyHandler.obtainMessage(MSG_SHUFFLE_MODE_CHANGED, getShuffleMode(), 0).sendToTarget();
                    notifyHandler.obtainMessage(MSG_REPEAT_MODE_CHANGED, getRepeatMode(), 0).sendToTarget();
                    readyCondition.open();
                }
            }
        }

        item.release(true);

        notifyHandler.obtainMessage(MSG_ITEM_FAILED, Pair.create(item, error)).sendToTarget();
    }

    /**
     * Returns the cached entry for the id, or resolves it through its container and caches it.
     * Returns null when the index is out of range or the container has no item at that position.
     * It takes no lock; the callers here hold it.
     */
    public app.media.model.PlaybackQueue getEntryAt(int index, LongArrayList queueOrder, SparseArray<PlaybackQueueItem> items, LruCache<Long, app.media.model.PlaybackQueue> entryCache) {
        if (index < 0 || index >= queueOrder.size()) {
            return null;
        }

        long id = queueOrder.get(index);
        app.media.model.PlaybackQueue entry = entryCache.get(id);

        if (entry != null) {
            return entry;
        }

        int key = getItemKey(id);
        PlaybackQueueItem item = items.get(key);
        DownloadableItem downloadableItem;
        int position = getPositionIndex(id);

        downloadableItem = item.getItem(position);

        if (downloadableItem != null) {
            entry = new QueueEntry(downloadableItem, id);
            entryCache.put(id, entry);

        } else {
            return null;
        }

        return entry;
    }

    /**
     * The current key and position are captured when the request is made, and the load result is
     * applied on the queue thread.
     */
    @Override
    public void requestLoad(@NonNull List<ItemData> contentIds) {
        synchronized (this) {
            long id = queueOrder.get(currentIndex);
            int key = getItemKey(id);
            int position = getPositionIndex(id);

            queueHandler.obtainMessage(MSG_LOAD_RESULT, key, position, contentIds).sendToTarget();
        }
    }

    @Override
    public void onActive() {
        // Revalidation runs on the queue thread, not on the caller's.
        queueHandler.obtainMessage(MSG_REFRESH_INDEX).sendToTarget();
    }

    @Override
    public void onInactive() {
    }

    /**
     * Three cases. A pending insert is forwarded to the callback handler with its mode. A restored
     * container is marked done, and the last one makes the queue ready. Any other container is
     * released.
     */
    @Override
    public void onPrepared(@NonNull PlaybackQueueItem container) {
        synchronized (this) {
            Pair<PlaybackQueueItem, Integer> pair = pendingLoads.get(container.getIndex());

            if (pair != null) {
                pendingLoads.remove(container.getIndex());
                /**
                 * The prepared item is inserted now, with the start mode it was requested with.
                 */
                callbackHandler.obtainMessage(PlaybackQueueManager.MSG_INSERT_ITEM, pair.second, 0, pair.first).sendToTarget();
            } else if (loadingItems.contains(container)) {
                loadingItems.remove(container);

                if (loadingItems.isEmpty()) {
                    cachedEntries = null;

                    notifyHandler.obtainMessage(MSG_ACTIVE_ITEM_CHANGED, 1, 0).sendToTarget();
                    notifyHandler.obtainMessage(MSG_SHUFFLE_MODE_CHANGED, getShuffleMode(), 0).sendToTarget();
                    notifyHandler.obtainMessage(MSG_REPEAT_MODE_CHANGED, getRepeatMode(), 0).sendToTarget();
                    readyCondition.open();
                }
            } else {
                container.release(true);
            }
        }
    }

    /**
     * Only a local container that is still active grows the queue, and the append runs on the
     * callback handler.
     */
    @Override
    public void onStarted(@NonNull PlaybackQueueItem container) {
        if (!container.isLocal()) {
            return;
        }

        if (container == activeItem) {
           callbackHandler.obtainMessage(PlaybackQueueManager.MSG_APPEND_ITEMS, container).sendToTarget();
        }
    }

    /**
     * Ids that have left the queue are ignored. Otherwise the entry is rebuilt from the
     * container's current item, replaces the cached one and is announced as loaded.
     */
    @Override
    public void onProgress(@NonNull PlaybackQueueItem container, int index) {
        synchronized (this) {
            long id = packItemKey(container.getIndex(), index);

            if (queueOrder.indexOf(id) == -1) {
                return;
            }

            DownloadableItem item = container.getItem(index);

            if (item == null) {
                return;
            }

            QueueEntry entry = new QueueEntry(item, id);
            entryCache.put(id, entry);
            notifyHandler.obtainMessage(MSG_ITEM_CHANGED, entry).sendToTarget();
        }
    }

    @Override
    public Thread newThread(@NonNull Runnable r) {
        // Every executor thread gets the same name.
        return new Thread(r, "PlaybackQueueManager:Executor");
    }

    /**
     * The read order must match saveState: id count and ids, container count and containers,
     * active container key, then key counter. The current index and modes come from restoreModes.
     * The fields are assigned together under the lock after reading, so readers never see a
     * half-read queue.
     */
    void restoreState(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        /**
         * Read queue order.
         */
        int size = stream.readInt();
        LongArrayList queueOrder = new LongArrayList(size);

        int i = 0;
        for (; i < size; ++i) {
            queueOrder.add(stream.readLong());
        }

        /**
         * Read the items, the active item key and the key counter.
         */
        int propSize = stream.readInt();
        SparseArray<PlaybackQueueItem> keys = new SparseArray<>(propSize);

        for (i = 0; i < propSize; ++i) {
            PlaybackQueueItem item = (PlaybackQueueItem)stream.readObject();

            keys.put(item.getIndex(), item);
        }

        int index = stream.readInt();
        int keyCounter = stream.readInt();

        synchronized (this) {
            this.queueOrder = queueOrder;
            this.itemsByKey = keys;
            this.activeItem = keys.get(index);
            this.itemKeyCounter.set(keyCounter);
        }
    }

    /**
     * The write order must match restoreState, and the lock keeps the order and containers
     * consistent while they are written.
     */
    void saveState(ObjectOutputStream stream) throws IOException {
        synchronized (this) {
            /**
             * Save order of items.
             */
            int size = queueOrder.size();
            stream.writeInt(size);

            int i = 0;
            for (; i < size; ++i) {
                stream.writeLong(queueOrder.get(i));
            }

            /**
             * Save the items, the active item key and the key counter.
             */
            int keySize = itemsByKey.size();
            stream.writeInt(keySize);

            for (i = 0; i < keySize; ++i) {
                stream.writeObject(itemsByKey.valueAt(i));
            }

            stream.writeInt(activeItem.getIndex());
            stream.writeInt(itemKeyCounter.get());

        }
    }

    /**
     * A negative counter is set to 0 so a later insertItem does not clear the restored database.
     * Each container is tracked as loading and prepared; readiness comes when the last one reports
     * through onPrepared or onError, or at once when there are none.
     */
    void resumeLoadingItems() {
        synchronized (this) {
            if (itemKeyCounter.get() < 0) {
                itemKeyCounter.set(0);
            }

            for (int i = 0, size = itemsByKey.size(); i < size; ++i) {
                PlaybackQueueItem item = itemsByKey.valueAt(i);

                loadingItems.add(item);
                item.prepare(this, environment, executor, queueHandler, this);
            }

            /**
             * No items, we'll assume that we are ready.
             */
            if (itemsByKey.size() == 0) {
                readyCondition.open();
            }
        }
    }

    /**
     * Reads the current index, repeat mode and shuffle mode in the order saveModes writes them.
     */
    void restoreModes(ObjectInputStream stream) throws IOException {
        int index = stream.readInt();
        int repeatMode = stream.readInt();
        int shuffleMode = stream.readInt();
        synchronized (this) {
            currentIndex = index;
            this.repeatMode = repeatMode;
            this.shuffleMode = shuffleMode;
        }
    }

    void saveModes(ObjectOutputStream stream) throws IOException {
        synchronized (this) {
            stream.writeInt(currentIndex);
            stream.writeInt(repeatMode);
            stream.writeInt(shuffleMode);
        }
    }

    /**
     * Empties the in-memory order, containers and modes, deletes the stored item rows and opens
     * the ready wait so a blocked reload returns.
     */
    void resetOnError(Exception exception) {
        synchronized (this) {
            queueOrder = new LongArrayList();
            itemsByKey = new SparseArray<>();
            itemKeyCounter.set(0);
            currentIndex = -1;
            repeatMode = 0;
            shuffleMode = 0;
            databaseHelper.getWritableDatabase().delete("provider_media_item", null, null);
            readyCondition.open();
        }
    }
}
