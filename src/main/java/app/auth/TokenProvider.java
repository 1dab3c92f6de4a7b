package app.auth;

/**
 * The two tokens the player needs; AuthPreferences, the app's token store, gives them.
 */
public interface TokenProvider {
    String getDeveloperToken();

    String getUserToken();
}
