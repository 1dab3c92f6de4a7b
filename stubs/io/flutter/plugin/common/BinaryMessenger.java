// Stand-in for the Flutter host's messenger. Channels register their handlers here; the Dart side's
// stand-in sends a call with invoke() and listens to an event channel with listen(). Values pass as
// the standard codec would decode them (HashMap, ArrayList, Integer, Double, String, Boolean).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** Sends a method call from the Dart side; a channel without handler answers notImplemented. */
  public void invoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
  }

  /** Starts listening from the Dart side; returns false when nothing handles the channel. */
  public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler != null) {
      handler.onListen(arguments, sink);
    }
    return handler != null;
  }
}
