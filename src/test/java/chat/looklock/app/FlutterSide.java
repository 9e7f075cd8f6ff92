package chat.looklock.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays Flutter's side for the example and the tests: one call on a channel, and its answer. */
final class FlutterSide implements MethodChannel.Result {

  /**
   * These fields are set only by the callbacks below; answered marks that any of them ran.
   */
  Object value;
  String errorCode;
  boolean notImplemented;
  boolean answered;

  /**
   * Returns after the answer or after 10 seconds; on timeout nothing is set, so callers check
   * answered or the fields themselves.
   */
  static FlutterSide call(MainActivity activity, String channel, String method) {
    FlutterSide answer = new FlutterSide();
    activity.getFlutterEngine().getDartExecutor()
        .callFromDart(channel, new MethodCall(method), answer);
    // A share is read on a thread of its own; its answer comes through the main looper.
    for (long end = System.currentTimeMillis() + 10_000; !answer.answered && System.currentTimeMillis() < end; ) {
      // Runs the tasks posted to the main looper, which is where an answer from the reading thread
      // arrives.
      shadowOf(Looper.getMainLooper()).idle();
    }
    return answer;
  }

  @Override
  public void success(Object result) {
    value = result;
    answered = true;
  }

  @Override
  public void error(String code, String message, Object details) {
    errorCode = code + ": " + message;
    answered = true;
  }

  @Override
  public void notImplemented() {
    notImplemented = true;
    answered = true;
  }

  @Override
  public String toString() {
    // A success with null and an unanswered call both print "null".
    return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : String.valueOf(value);
  }
}
