// Stand-in for the Flutter plugin registry's RequestPermissionsResultListener (Flutter is not served here): only the type
// that plugin.activity.ActivityPluginBinding names.
package listeners;

public interface RequestPermissionsResultListener {
}
