/*
 * Gives an attached plugin its Activity and lets it register PluginRegistry listeners for activity
 * results, permission results and new intents; only the permission listener has a removal method
 * here.
 */
package plugin.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

public interface ActivityPluginBinding {
  /** Returns the current underlying {@link Activity} that is attached to the binding. */
  @NonNull
  Activity getActivity();

  void addOnActivityResultListener(@NonNull ActivityResultListener listener);

  void addOnRequestPermissionsResultListener(@NonNull RequestPermissionsResultListener listener);

  void removeOnRequestPermissionsResultListener(@NonNull RequestPermissionsResultListener listener);

  void addOnNewIntentListener(@NonNull NewIntentListener listener);

  /**
   * Receives instance state save and restore calls together with the Bundle involved.
   */
  interface ActivityStateListener {
    void onRestoreInstanceState(Bundle bundle);

    void onSaveInstanceState(@NonNull Bundle bundle);
  }
}
