// Stand-in for Flutter's Android embedding (no registry serves it): a named channel on a
// messenger, with the handler of calls from Flutter and the result it answers through.
package io.flutter.plugin.common;

public class MethodChannel {

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    // The arguments are dropped here; Flutter sends them encoded.
    messenger.send(name, new MethodCall(method), callback);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
