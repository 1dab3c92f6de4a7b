// Stand-in for the Flutter host's Dart executor: getBinaryMessenger() gives the messenger between the app and the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  private final BinaryMessenger messenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return messenger;
  }
}
