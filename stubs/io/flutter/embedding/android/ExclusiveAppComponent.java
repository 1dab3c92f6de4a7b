// Stand-in for the Flutter embedding's ExclusiveAppComponent (Flutter is not served here): only the
// type that plugin.activity.ActivityCallbacks names.
package io.flutter.embedding.android;

public interface ExclusiveAppComponent<T> {
}
