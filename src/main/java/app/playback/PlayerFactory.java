/*
 * Builds a Player after storing the caller's developer and user tokens in AuthPreferences. Events
 * go either to a given handler's looper or to the main looper. Each argument is checked up front
 * and a null one throws NullPointerException that names it.
 */
package app.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.prefs.AuthPreferences;

import app.auth.TokenProvider;

public class PlayerFactory
{
    @NonNull
    public static Player create(@NonNull Context context, @NonNull Handler eventHandler, @NonNull TokenProvider tokenProvider)
    {
        if (context == null)
        {
            throw new NullPointerException("context cannot be null");
        }
        if (eventHandler == null)
        {
            throw new NullPointerException("eventHandler cannot be null");
        }
        if (tokenProvider == null)
        {
            throw new NullPointerException("tokenProvider cannot be null");
        }
        // Tokens are saved before the controller is constructed, so the environment it creates can
        // already find them.
        AuthPreferences prefs = AuthPreferences.getInstance(context);
        prefs.setDeveloperToken(tokenProvider.getDeveloperToken());
        prefs.setUserToken(tokenProvider.getUserToken());
        // Listener events from this player run on eventHandler's looper.
        return new MediaPlayerController(context, eventHandler);
    }

    @NonNull
    public static Player createOnMainLooper(@NonNull Context context, @NonNull TokenProvider tokenProvider)
    {
        if (context == null)
        {
            throw new NullPointerException("context cannot be null");
        }
        if (tokenProvider == null)
        {
            throw new NullPointerException("tokenProvider cannot be null");
        }
        // The main looper always exists, so this overload only has to wrap it in a Handler.
        return create(context, new Handler(Looper.getMainLooper()), tokenProvider);
    }
}
