// Stand-in for Flutter's Android embedding (no registry serves it): a call by method name.
package io.flutter.plugin.common;

/**
 * Unlike Flutter's MethodCall, carries no arguments.
 */
public final class MethodCall {

  public final String method;

  public MethodCall(String method) {
    this.method = method;
  }
}
