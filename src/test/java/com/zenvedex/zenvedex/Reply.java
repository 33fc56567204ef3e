/*
 * Records a plug-in's answer to one call. error() throws at once, so any error reply fails the
 * test; notImplemented counts as answered and leaves value null.
 */
package com.zenvedex.zenvedex;

import io.flutter.plugin.common.MethodChannel;

/**
 * The Dart side's view of one method call: what the plug-in answered, if it has.
 */
class Reply implements MethodChannel.Result {
  boolean answered;
  boolean notImplemented;
  Object value;

  @Override
  public void success(Object result) {
    answered = true;
    value = result;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    throw new AssertionError("no plug-in answers with error(): " + errorCode);
  }

  @Override
  public void notImplemented() {
    answered = true;
    notImplemented = true;
  }
}
