// Stand-in for the analytics client that app.events.EventLogger wraps. There is no measurement
// service here, so this keeps what it is given in memory: logged events, user properties and
// conditional user properties (Bundles with "origin" and "name" keys), and answers from them.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.measurement.BaseEventListener;

public class h2_2 {
    /** The most user properties one app may set. */
    static final int MAX_USER_PROPERTIES = 25;

    final List<Bundle> events = new ArrayList<>();
    final List<BaseEventListener> listeners = new ArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private final List<Bundle> conditionalProperties = new ArrayList<>();
    private boolean enabled = true;

    public synchronized void t(String origin, String name, Bundle params) {
        if (enabled) {
            Bundle event = new Bundle(params == null ? Bundle.EMPTY : params);
            event.putString("origin", origin);
            event.putString("name", name);
            events.add(event);
        }
    }

    /**
     * This stub only keeps the listeners: events logged through t never reach them, unlike the
     * measurement client, which calls its registered event listeners as events are logged.
     */
    public synchronized void w(BaseEventListener listener) {
        listeners.add(listener);
    }

    public synchronized List<Bundle> g(String origin, String namePrefix) {
        List<Bundle> found = new ArrayList<>();
        for (Bundle property : conditionalProperties) {
            if (matches(property, origin, namePrefix)) {
                found.add(new Bundle(property));
            }
        }
        return found;
    }

    public int a(String origin) {
        return MAX_USER_PROPERTIES;
    }

    public synchronized Map<String, Object> h(String origin, String prefix, boolean includeInternal) {
        Map<String, Object> found = new HashMap<>();
        for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
            String name = entry.getKey();
            boolean internal = name.startsWith("_");
            if ((prefix == null || name.startsWith(prefix)) && (includeInternal || !internal)) {
                found.put(name, entry.getValue());
            }
        }
        return found;
    }

    public synchronized void l(Bundle properties) {
        D(properties.getString("origin"), properties.getString("name"), null);
        conditionalProperties.add(new Bundle(properties));
    }

    public synchronized void x(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void v(String origin, String name, Object value, boolean now) {
        if (enabled && (userProperties.containsKey(name) || userProperties.size() < MAX_USER_PROPERTIES)) {
            userProperties.put(name, value);
        }
    }

    public synchronized void D(String origin, String name, Bundle params) {
        for (int i = conditionalProperties.size() - 1; i >= 0; i--) {
            Bundle property = conditionalProperties.get(i);
            if (matches(property, origin, null) && name != null && name.equals(property.getString("name"))) {
                conditionalProperties.remove(i);
            }
        }
    }

    private static boolean matches(Bundle property, String origin, String namePrefix) {
        String name = property.getString("name", "");
        return (origin == null || origin.equals(property.getString("origin")))
                && (namePrefix == null || name.startsWith(namePrefix));
    }
}
