/*
 * Forwards every call unchanged to one delegate supplied at construction and kept for the object's
 * life. This covers logging events, registering listeners, reading and writing user properties and
 * conditional user properties, and switching measurement on or off. Return values come straight
 * from the delegate, and no call adds checks or state of its own. The only change to the arguments
 * is in setUserProperty, which adds a fixed fourth argument.
 */
package app.events;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.measurement.h2_2;

import java.util.List;
import java.util.Map;

import app.measurement.BaseEventListener;

public class EventLogger {
    /**
     * Every public method forwards to this field, so any object passed in here receives all the
     * calls.
     */
    private final h2_2 delegate;

    public EventLogger(final h2_2 delegate) {
        this.delegate = delegate;
    }

    public void logEvent(
            @NonNull final String origin,
            final String name,
            final Bundle params) {
        delegate.t(origin, name, params);
    }

    public void addEventListener(@NonNull final EventListener listener) {
        delegate.w(listener);
    }

    @NonNull
    public List<Bundle> getConditionalUserProperties(
            final String origin,
            final String namePrefix) {
        return delegate.g(origin, namePrefix);
    }

    public int getMaxUserProperties(@NonNull final String packageName) {
        return delegate.a(packageName);
    }

    @NonNull
    public Map<String, Object> getUserProperties(
            final String origin,
            final String prefix,
            final boolean includeInternal) {
        return delegate.h(origin, prefix, includeInternal);
    }

    public void setConditionalUserProperty(@NonNull final Bundle properties) {
        delegate.l(properties);
    }

    public final void setMeasurementEnabled(final boolean enabled) {
        delegate.x(enabled);
    }

    public void setUserProperty(
            @NonNull final String origin,
            @NonNull final String key,
            @NonNull final Object value) {
        // The trailing true is fixed here, so callers of this method can never pass false for that
        // fourth argument.
        delegate.v(origin, key, value, true);
    }

    public void clearConditionalUserProperty(
            @NonNull final String origin,
            @NonNull final String name,
            final Bundle params) {
        delegate.D(origin, name, params);
    }

    /**
     * Declares no members of its own, so it only narrows BaseEventListener to a type that
     * addEventListener accepts.
     */
    public interface EventListener extends BaseEventListener {
    }
}
