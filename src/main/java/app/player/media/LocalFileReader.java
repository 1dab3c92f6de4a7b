package app.player.media;

import app.media.model.DownloadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the asset information that a downloaded file keeps beside it, in the property list
 * FILE.nfo, the format of the cache's entries.
 */
final class LocalFileReader {
    private final File file;

    LocalFileReader(File file) {
        this.file = file;
    }

    void readInto(DownloadInfo info) throws IOException {
        try (InputStream in = new FileInputStream(file.getPath() + ".nfo")) {
            info.readFromStream(in);
        }
    }
}
