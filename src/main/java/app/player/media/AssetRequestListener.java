/*
 * Receives the outcome of one asset request: the resolved DownloadInfo on success, or the
 * IOException that ended it.
 */
package app.player.media;

import androidx.annotation.NonNull;

import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;

import java.io.IOException;

public interface AssetRequestListener {
    void onSuccess(@NonNull DownloadableItem item, @NonNull DownloadInfo info);

    void onError(@NonNull DownloadableItem item, @NonNull IOException ex);
}
