/*
 * Lets a plugin follow its host Activity, with separate detach and reattach calls around
 * configuration changes.
 */
package plugin.activity;

import androidx.annotation.NonNull;

public interface ActivityAware {
  void onAttachedToActivity(@NonNull ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
