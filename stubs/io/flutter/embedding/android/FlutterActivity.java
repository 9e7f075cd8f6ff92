// Stand-in for Flutter's Android embedding (no registry serves it): only what MainActivity calls,
// and the engine for the Flutter side of the example and the tests.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

  private FlutterEngine flutterEngine;

  /** Creates the engine and lets the app configure it, as Flutter does when the activity starts. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike Flutter's, this engine runs no Dart code.
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  /** Flutter registers the generated plugins here; this app has none. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
