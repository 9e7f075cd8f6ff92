// Stand-in for Flutter's Android embedding (no registry serves it). It plays the messenger between
// the Java channels and the Flutter side: the example and the tests call the handlers through
// callFromDart, and read what Java sent toward Flutter in sentToDart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  /** What Java sent toward Flutter, in order, as "channel method". */
  public final List<String> sentToDart = new ArrayList<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result callback) {
    // Only records the call; the callback is never answered, unlike Flutter, which delivers it to
    // Dart.
    sentToDart.add(channel + " " + call.method);
  }

  /** A call from the Flutter side: a channel that no handler serves answers notImplemented. */
  public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }
}
