/*
 * Gets the user's storefront id, cached as the environment's session key. With no cached value, it
 * sends an authenticated GET, reads the first id from the response's "data" array, stores it on
 * env and returns it.
 */
package app.media.util;

import app.weldetro.PlaybackEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorefrontFetcher {
  public static String fetchStorefront(PlaybackEnvironment env) throws IOException {
    // A cached value returns at once, without any network call.
    if (env.getSessionKey() != null)
      return env.getSessionKey();

    String storefront;
    InputStream in = null;
    HttpURLConnection connection = null;
    try {
      URL url = new URL(PlaybackEnvironment.serviceUrl("https://api.music.apple.com/v1/me/storefront"));
      connection = (HttpURLConnection) url.openConnection();
      // Hitting either 10-second limit throws a SocketTimeoutException, which is an IOException
      // and reaches the caller.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("Accept", "*/*");
      connection.setRequestProperty("User-Agent", env.getUserAgent());
      connection.addRequestProperty("Authorization", "Bearer " + env.getDeveloperToken());
      connection.addRequestProperty("Music-User-Token", env.getUserToken());
      connection.connect();

      in = connection.getInputStream();

      // This may be null when no id is found. Null is then stored, so the next call fetches again.
      storefront = JsonResponseParser.readFirstIdFrom(in);
      env.setSessionKey(storefront);
      return storefront;
    } finally {
      // Runs even on failure. Close and disconnect errors are swallowed, so they do not replace
      // the original exception or the result.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e2) {
          // Ignore
        }
      }

      if (connection != null) {
        try {
          connection.disconnect();
        } catch (Exception e) {
          // Ignore
        }
      }
    }
  }
}
