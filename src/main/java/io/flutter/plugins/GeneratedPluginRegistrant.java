/*
 * Each plug-in's static registerWith is given the registrar the registry returns for that
 * plug-in's fully qualified class name, one call per plug-in, in a fixed order.
 */
package io.flutter.plugins;

import app.ble.BlePlugin;
import ble.wakelock.BleWakelockPlugin;
import firmware.lzw.FirmwareExpandHandler;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the app's plug-ins with the host activity, each through its own registrar.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(PluginRegistry registry) {
    BlePlugin.registerWith(registry.registrarFor("app.ble.BlePlugin"));
    BleWakelockPlugin.registerWith(registry.registrarFor("ble.wakelock.BleWakelockPlugin"));
    FirmwareExpandHandler.registerWith(registry.registrarFor("firmware.lzw.FirmwareExpandHandler"));
  }
}
