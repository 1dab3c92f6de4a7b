// Stand-in for the Flutter host's FlutterActivity: makes the engine and hands it to configureFlutterEngine(engine) when created.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private final FlutterEngine engine = new FlutterEngine();

  public FlutterEngine getFlutterEngine() {
    return engine;
  }

  public Context getContext() {
    return this;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureFlutterEngine(engine);
  }

  /** Called once the engine exists; the activity registers its channels here. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
}
