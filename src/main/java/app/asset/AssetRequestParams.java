package app.asset;

import android.net.Uri;

import app.weldetro.PlaybackEnvironment;
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * The data sources of a song's HLS stream: playlists, segments and keys are read over HTTP (or
 * from files) with the app's user agent. The stream's URL comes with the asset, so the content id,
 * artwork, licence and key URLs and the preview flag need no source of their own.
 */
public final class AssetRequestParams implements HlsDataSourceFactory {
    private final DataSource.Factory factory;

    public AssetRequestParams(String contentId, PlaybackEnvironment settings, TransferListener listener,
                              String artworkUrl, Uri licenseUri, Uri keyUri, boolean preview) {
        factory = new DefaultDataSourceFactory(settings.getContext(), listener,
                new DefaultHttpDataSource.Factory().setUserAgent(settings.getUserAgent()));
    }

    @Override
    public DataSource createDataSource(int dataType) {
        return factory.createDataSource();
    }
}
