/*
 * Checks that a freshly set-up MainActivity answers on its channels. ble_lib reports an available
 * adapter that is not discovering, and the wakelock starts off. The tbb_lzw call only checks that
 * compress gets notImplemented.
 */
package com.zenvedex.zenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startedActivityAnswersOnAllThreeChannels() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("com.zenvedex.zenvedex", activity.getPackageName());
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

    // No looper idle here, so these replies must arrive synchronously.
    Reply state = new Reply();
    dart.invokeMethod("com.zenvedex.plugin.method/ble_lib", "getBluetoothAdapterState", null, state);
    assertEquals(true, ((Map) state.value).get("available"));
    assertEquals(false, ((Map) state.value).get("discovering"));

    Reply wakelock = new Reply();
    dart.invokeMethod("com.zenvedex.plugin.method/ble_service", "wakelockIsEnabled", null, wakelock);
    assertEquals(false, wakelock.value);

    Reply lzw = new Reply();
    dart.invokeMethod("tbb_lzw", "compress", null, lzw);
    assertTrue(lzw.notImplemented);
  }
}
