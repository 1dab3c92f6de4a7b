// Stand-in for the Flutter host's engine: only its Dart executor, j().
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor j() {
    return dartExecutor;
  }
}
