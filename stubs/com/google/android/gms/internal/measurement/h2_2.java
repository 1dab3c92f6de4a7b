// Stand-in for the analytics client that app.events.EventLogger wraps. There is no measurement
// service here, so events and properties are dropped and every query answers empty.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.measurement.BaseEventListener;

public class h2_2 {
    public void t(String origin, String name, Bundle params) {
    }

    public void w(BaseEventListener listener) {
    }

    public List<Bundle> g(String origin, String name) {
        return Collections.emptyList();
    }

    public int a(String origin) {
        return 0;
    }

    public Map<String, Object> h(String origin, String prefix, boolean includeInternal) {
        return Collections.emptyMap();
    }

    public void l(Bundle properties) {
    }

    public void x(boolean enabled) {
    }

    public void v(String origin, String name, Object value, boolean now) {
    }

    public void D(String origin, String name, Bundle params) {
    }
}
