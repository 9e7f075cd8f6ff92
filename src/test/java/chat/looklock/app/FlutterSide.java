package chat.looklock.app;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays Flutter's side for the example and the tests: one call on a channel, and its answer. */
final class FlutterSide implements MethodChannel.Result {

  Object value;
  String errorCode;
  boolean notImplemented;

  static FlutterSide call(MainActivity activity, String channel, String method) {
    FlutterSide answer = new FlutterSide();
    activity.getFlutterEngine().getDartExecutor()
        .callFromDart(channel, new MethodCall(method), answer);
    return answer;
  }

  @Override
  public void success(Object result) {
    value = result;
  }

  @Override
  public void error(String code, String message, Object details) {
    errorCode = code + ": " + message;
  }

  @Override
  public void notImplemented() {
    notImplemented = true;
  }

  @Override
  public String toString() {
    return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : String.valueOf(value);
  }
}
