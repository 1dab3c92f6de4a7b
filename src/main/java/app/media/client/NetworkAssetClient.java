package app.media.client;

import android.net.Uri;
import android.text.TextUtils;

import app.media.model.DownloadInfo;
import app.media.util.PropertyList;
import app.weldetro.PlaybackEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the asset service where a song's stream is and how it is protected: GET ASSET_URL{id}?flavors=a,b
 * answers a property list with store-id, flavor, protection-type, url and, when protected,
 * license-url and key-url. Any other status than 200 gives null. No asset host survives in the
 * code, so the service URL setting must point ASSET_URL at a server.
 */
public class NetworkAssetClient {
    static final String ASSET_URL = "https://assets.invalid/v1/assets/";
    String query;

    public NetworkAssetClient(String id) {
        query = Uri.encode(id) + "?";
    }

    public DownloadInfo fetch(String[] flavors) throws IOException {
        URL url = new URL(PlaybackEnvironment.serviceUrl(ASSET_URL + query + "flavors=" + TextUtils.join(",", flavors)));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                PropertyList reply = PropertyList.parse(in);
                DownloadInfo info = new DownloadInfo(reply.getLong("store-id"), reply.getString("flavor"), reply.getInt("protection-type", 0));
                info.setLocalPath(reply.getString("url"));
                info.setLicenseUrl(reply.getString("license-url", ""));
                info.setKeyUrl(reply.getString("key-url", ""));
                return info;
            }
        } finally {
            connection.disconnect();
        }
    }
}
