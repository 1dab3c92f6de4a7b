/*
 * Persists and restores the playback queue as two files in the environment's queue directory: one
 * holds the queue items and the other holds the play modes. Each file starts with the format
 * number 1, followed by data the PlaybackQueueManager writes or reads itself, so this class
 * handles only the files and the version check. saveItems and saveProperties can be called
 * independently. restoreQueue reads items first, then properties, and hands control back to the
 * manager through either resumeLoadingItems or resetOnError.
 */
package com.apple.android.music.playback.queue;

import android.util.AtomicFile;

import app.weldetro.PlaybackEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class QueueStorage {
    private final PlaybackEnvironment environment;
    private final PlaybackQueueManager manager;

    QueueStorage(PlaybackEnvironment environment, PlaybackQueueManager manager) {
        this.environment = environment;
        this.manager = manager;
    }

    /**
     * When the directory is missing or unreadable, the manager is still told to resume loading, so
     * startup goes on with whatever queue it already holds.
     */
    void restoreQueue() {
        File queueDir = this.environment.getPlaybackQueueDir();
        if (queueDir == null || !queueDir.canRead()) {
            new FileNotFoundException("Invalid directory for playback queue storage");
            this.manager.resumeLoadingItems();
            return;
        }
        try {
            // Items are read before properties, so the modes restored afterwards apply to the
            // restored items. An exception from either read skips resumeLoadingItems and calls
            // resetOnError instead.
            readItems(queueDir);
            readProperties(queueDir);
            this.manager.resumeLoadingItems();
        } catch (IOException e) {
            this.manager.resetOnError(e);
        } catch (ClassNotFoundException e2) {
            this.manager.resetOnError(e2);
        }
    }

    /**
     * Writes through AtomicFile, so a failed or interrupted write leaves the previous file in
     * place. Does nothing when the directory is missing or not writable.
     */
    void saveProperties() {
        File queueDir = this.environment.getPlaybackQueueDir();
        if (queueDir != null && queueDir.canWrite()) {
            FileOutputStream os = null;
            AtomicFile file = new AtomicFile(new File(queueDir, "queue_properties"));
            try {
                os = file.startWrite();
                ObjectOutputStream oos = new ObjectOutputStream(os);
                // Format number that readProperties checks; a reader that sees any other value
                // resets the manager.
                oos.writeInt(1);
                this.manager.saveModes(oos);
                // Pushes the object stream's buffered bytes into os before finishWrite commits the
                // file; without this the committed file could lack its tail.
                oos.flush();
                file.finishWrite(os);
            } catch (IOException e) {
                // Discards the partial new file; os is still null here when startWrite itself
                // threw.
                file.failWrite(os);
            }
        }
    }

    /**
     * Same write path as saveProperties, but the manager writes its queue state into the items
     * file.
     */
    void saveItems() {
        File queueDir = this.environment.getPlaybackQueueDir();
        if (queueDir != null && queueDir.canWrite()) {
            FileOutputStream os = null;
            AtomicFile file = new AtomicFile(new File(queueDir, "queue_items"));
            try {
                os = file.startWrite();
                ObjectOutputStream oos = new ObjectOutputStream(os);
                oos.writeInt(1);
                this.manager.saveState(oos);
                oos.flush();
                file.finishWrite(os);
            } catch (IOException e) {
                file.failWrite(os);
            }
        }
    }

    /**
     * A version other than 1 calls resetOnError instead of restoring and throws nothing, so
     * restoreQueue still goes on to read properties. A missing file makes openRead throw, and
     * restoreQueue then treats that as an error.
     */
    private void readItems(File queueDir) throws IOException, ClassNotFoundException {
        AtomicFile file = new AtomicFile(new File(queueDir, "queue_items"));
        FileInputStream in = null;
        try {
            in = file.openRead();
            ObjectInputStream ois = new ObjectInputStream(in);
            if (ois.readInt() == 1) {
                this.manager.restoreState(ois);
            } else {
                this.manager.resetOnError(new IllegalStateException());
            }
        } finally {
            // A close failure is swallowed so it cannot replace an exception thrown by the read
            // itself.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }
    }

    /**
     * Mirror of readItems for the properties file; restores the play modes through the manager.
     */
    private void readProperties(File queueDir) throws IOException {
        AtomicFile file = new AtomicFile(new File(queueDir, "queue_properties"));
        FileInputStream in = null;
        try {
            in = file.openRead();
            ObjectInputStream ois = new ObjectInputStream(in);
            if (ois.readInt() == 1) {
                this.manager.restoreModes(ois);
            } else {
                this.manager.resetOnError(new IllegalStateException());
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }
    }
}
