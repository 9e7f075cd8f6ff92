// Stand-in for Flutter's Android embedding (no registry serves it): the messenger that the
// channels register their handlers with and send their calls toward Flutter through.
package io.flutter.plugin.common;

/**
 * Flutter's interface takes ByteBuffer messages and binary handlers instead.
 */
public interface BinaryMessenger {

  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call, MethodChannel.Result callback);
}
