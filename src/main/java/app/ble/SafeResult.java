/*
 * Wraps a MethodChannel.Result so that an IllegalStateException thrown by the wrapped success or
 * error is logged at info level instead of reaching the caller. notImplemented passes straight
 * through without that guard.
 */
package app.ble;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

public class SafeResult implements MethodChannel.Result {
    MethodChannel.Result delegate;

    SafeResult(MethodChannel.Result delegate) {
        this.delegate = delegate;
    }

    void logIgnored(IllegalStateException e) {
        Log.i("TBB_Ble_Plugin", "Ignoring " + e);
    }

    @Override
    public void error(String code, String message, Object details) {
        try {
            delegate.error(code, message, details);
        } catch (IllegalStateException e) {
            logIgnored(e);
        }
    }

    @Override
    public void notImplemented() {
        // Unlike success and error, this call is not guarded, so any exception from the wrapped
        // result propagates.
        delegate.notImplemented();
    }

    @Override
    public void success(Object result) {
        try {
            delegate.success(result);
        } catch (IllegalStateException e) {
            logIgnored(e);
        }
    }
}
