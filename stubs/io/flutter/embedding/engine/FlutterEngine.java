// Stand-in for Flutter's Android embedding (no registry serves it): the engine only holds the
// executor through which the Flutter side and the channels talk.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Unlike Flutter's engine, built without a Context.
 */
public class FlutterEngine {

  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
