/*
 * Lists the activity events forwarded to plugins: attaching with an exclusive app component and
 * its Lifecycle, detaching normally or for configuration changes, new intents, permission and
 * activity results, the user-leave hint, and saving or restoring instance state.
 */
package plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

public interface ActivityCallbacks {
  void onPluginAttach(@NonNull io.flutter.embedding.android.ExclusiveAppComponent<Activity> activity, @NonNull Lifecycle lifecycle);

  void onDetachFromActivity();

  void onDetachFromActivityForConfigChanges();

  void onNewIntent(@NonNull Intent intent);

  boolean onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  void onUserLeaveHint();

  void onSaveInstanceState(@NonNull Bundle bundle);

  void onRestoreInstanceState(Bundle bundle);
}
