/*
 * Covers the two smaller plug-ins through the activity's messenger: the wakelock methods and the
 * keep-screen-on window flag they drive, listening and cancelling on the event channel, and the
 * tbb_lzw expand method. LzwDecoder is also run directly on packed resource files and checked
 * against firmware.txt. call() never idles the looper, so every reply here must come
 * synchronously.
 */
package com.zenvedex.zenvedex;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import firmware.lzw.LzwDecoder;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakelockAndFirmwareTest {
  private static final String WAKELOCK = "com.zenvedex.plugin.method/ble_service";
  private static final String EVENTS = "com.zenvedex.plugin.event/ble_service";

  private MainActivity activity;
  private DartExecutor dart;

  @Before
  public void startApp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
  }

  private Object call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    dart.invokeMethod(channel, method, arguments, reply);
    assertTrue(method + " is answered", reply.answered);
    return reply.value;
  }

  /**
   * Files come from /firmware in the test resources; a missing one gives a null resource and a
   * NullPointerException here.
   */
  private static File resource(String name) {
    return new File(WakelockAndFirmwareTest.class.getResource("/firmware/" + name).getPath());
  }

  @Test
  public void wakelockOnThenOff() throws Exception {
    call(WAKELOCK, "wakelock", Map.of("enable", true));
    assertEquals(true, call(WAKELOCK, "wakelockIsEnabled", null));
    // Masking isolates FLAG_KEEP_SCREEN_ON from the window's other flags.
    assertEquals(FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    call(WAKELOCK, "wakelock", Map.of("enable", false));
    assertEquals(false, call(WAKELOCK, "wakelockIsEnabled", null));
  }

  @Test
  public void listenThenCancelOnTheEventChannel() {
    // The test only needs listen and cancel to reach the StreamHandler without throwing.
    dart.listen(EVENTS, "screen", new EventChannel.EventSink() {});
    dart.cancel(EVENTS, "screen");
  }

  @Test
  public void expandAnswersAndWritesThePlainBytes() throws Exception {
    byte[] plain = Files.readAllBytes(resource("firmware.txt").toPath());
    Object expanded = call("tbb_lzw", "expand", Map.of("input", resource("firmware.lzw").getPath()));
    assertArrayEquals(plain, (byte[]) expanded);
    // Expand also writes the plain bytes to examplevendor/firmware/expandfirmware.out under
    // external storage, overwriting any earlier run's output.
    File out = new File(Environment.getExternalStorageDirectory(), "examplevendor/firmware/expandfirmware.out");
    assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
  }

  @Test
  public void expandOfMissingOrTruncatedFileAnswersNull() throws Exception {
    // Both a missing file and one cut to half its length answer null rather than error(), which
    // Reply would turn into a failure.
    assertNull(call("tbb_lzw", "expand", Map.of("input", "/no/such/firmware.lzw")));
    byte[] packed = Files.readAllBytes(resource("firmware.lzw").toPath());
    File truncated = File.createTempFile("truncated", ".lzw");
    Files.write(truncated.toPath(), Arrays.copyOf(packed, packed.length / 2));
    assertNull(call("tbb_lzw", "expand", Map.of("input", truncated.getPath())));
  }

  @Test
  public void decoderFollowsWidthGrowthAndClearCodes() throws Exception {
    byte[] plain = Files.readAllBytes(resource("firmware.txt").toPath());
    // One decoder expands two files in turn, the first with clear codes, so anything left from the
    // first run must not spoil the second; the packed file's name is the assertion message.
    LzwDecoder decoder = new LzwDecoder();
    File out = File.createTempFile("expanded", ".bin");
    for (String packed : new String[] {"firmware-clear.lzw", "firmware.lzw"}) {
      assertTrue(decoder.expandFile(resource(packed).getPath(), out.getPath()));
      assertArrayEquals(packed, plain, Files.readAllBytes(out.toPath()));
    }
  }
}
