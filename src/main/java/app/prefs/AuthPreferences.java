/*
 * Stores a developer token and a user token in a private SharedPreferences file. It is shared
 * through a lazily created process-wide singleton.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthPreferences implements app.auth.TokenProvider {
    private static volatile AuthPreferences instance;

    private final SharedPreferences prefs;

    private AuthPreferences(final Context context) {
        this.prefs = context.getSharedPreferences(
                "com.apple.android.music.auth_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field means only the first caller builds the
     * instance. Keeping the application context stops an Activity passed here from being held
     * forever.
     */
    public static AuthPreferences getInstance(final Context context) {
        if (instance == null) {
            synchronized (AuthPreferences.class) {
                if (instance == null) {
                    instance = new AuthPreferences(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public String getDeveloperToken() {
        // Returns null until a token has been stored under this key.
        return prefs.getString("developer-token", null);
    }

    public void setDeveloperToken(final String developerToken) {
        // apply() writes to disk in the background, so a read that runs right after this call
        // already sees the new value in memory.
        prefs.edit().putString("developer-token", developerToken).apply();
    }

    public String getUserToken() {
        return prefs.getString("user-token", null);
    }

    public void setUserToken(final String userToken) {
        prefs.edit().putString("user-token", userToken).apply();
    }
}
