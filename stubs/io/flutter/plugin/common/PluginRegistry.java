// Stand-in for the Flutter plugin registry (Flutter is not served here): only the listener types
// that plugin.activity.ActivityPluginBinding names.
package io.flutter.plugin.common;

public interface PluginRegistry {
  interface ActivityResultListener {
  }

  interface NewIntentListener {
  }

  interface RequestPermissionsResultListener {
  }
}
