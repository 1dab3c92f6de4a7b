// Stand-in for the Flutter host's engine: only its Dart executor, getDartExecutor().
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
