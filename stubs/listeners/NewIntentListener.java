// Stand-in for the Flutter plugin registry's NewIntentListener (Flutter is not served here): only the type
// that plugin.activity.ActivityPluginBinding names.
package listeners;

public interface NewIntentListener {
}
