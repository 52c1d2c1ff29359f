/*
 * Keeps a static registry of reader plugin classes, builds the plugin for a chosen device and
 * routes core events to it. The constructor loads each listed name by reflection into a
 * device-to-class map. connectPlugin stops any active plugin, then creates and initializes the new
 * one with the stored Android context. That plugin becomes the connected one only when a
 * DEVICE_CONNECTED event passes through handle, which forwards later events to it until
 * DEVICE_DISCONNECTED. A Powa plugin, once created, receives every event alongside it.
 */
package com.elvevo.core;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class AndroidPluginManager extends EventHandler {

    private Context context;
    /**
     * The split pattern also trims spaces around commas. Each name must be both a class name in
     * this package and, upper-cased, a DeviceEnum constant.
     */
    private static final LinkedList<String> pluginNames = new LinkedList<>(Arrays.asList("Nomad,Rambler,Walker".split("\\s*,\\s*")));
    private static final LinkedList<String> extraPluginNames = new LinkedList<>(Arrays.asList("".split("\\s*,\\s*")));

    /**
     * Static, so every manager instance shares it, and each constructor run puts the same entries
     * again.
     */
    private static final HashMap<DeviceEnum, Class<? extends AndroidPlugin>> pluginClasses;
    /**
     * activePlugin is the one last built by connectPlugin. connectedPlugin is copied from it only
     * on DEVICE_CONNECTED, so events reach a plugin only after its device reports in.
     */
    private AndroidPlugin connectedPlugin, activePlugin, powaPlugin = null;
    private static String logTag = "AndroidPluginManager";
    private boolean extraPluginsEnabled = false;

    static {
        pluginClasses = new HashMap<>();
    }

    AndroidPluginManager() {
        LinkedList<String> allPlugins = new LinkedList<>(pluginNames);

        if (allNonEmpty(extraPluginNames)) {
            allPlugins.addAll(extraPluginNames);
        }
        for (String name : allPlugins) {
            try {
                // Each name must match a class in this package and a DeviceEnum constant in upper
                // case. A plugin that is not there is skipped; the names after it are registered.
                Class<? extends AndroidPlugin> cls = Class.forName("com.elvevo.core." + name).asSubclass(AndroidPlugin.class);
                // valueOf throws IllegalArgumentException for a name with no matching constant,
                // and the catch below handles that like a missing class.
                DeviceEnum device = DeviceEnum.valueOf(name.toUpperCase());
                if (device != null) {
                    pluginClasses.put(device, cls);
                    CoreLogger.getInstance().log(logTag + " Adding plugin : " + name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void connectPlugin(TerminalConfiguration config, DeviceEnum device, String bluetoothDeviceName) {
        // Stops the previous plugin first, so only one activePlugin exists at a time.
        // connectedPlugin is not cleared here; it changes only through handle.
        disconnectPlugin();
        try {
            if (pluginClasses.get(device) != null) {
                Class<? extends AndroidPlugin> cls = pluginClasses.get(device);
                // Every plugin class needs a public constructor taking a Context, and it receives
                // whatever setContext last stored.
                activePlugin = cls.getConstructor(Context.class).newInstance(context);
                if (AndroidPluginBluetooth.class.isAssignableFrom(cls)) {
                    ((AndroidPluginBluetooth) activePlugin).init(config, bluetoothDeviceName);
                } else {
                    activePlugin.init(config);
                }
            } else {
                Dispatcher.getInstance().sendEventWithValue(EventType.ERROR_DEVICE, "error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
            }
            if (pluginNames.contains("Powa") || (extraPluginsEnabled && extraPluginNames.contains("Powa"))) {
                // Created once and never stopped by disconnectPlugin, so it persists across device
                // switches.
                if (powaPlugin == null) {
                    powaPlugin = Class.forName("com.elvevo.core.Powa").asSubclass(AndroidPlugin.class).getConstructor(Context.class).newInstance(context);
                    powaPlugin.init(config);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void disconnectPlugin() {
        if (activePlugin != null) {
            activePlugin.stop();
            activePlugin = null;
        }
    }

    void setContext(Context context) {
        this.context = context;
    }

    @Override
    void handle(Event event) {
        // Connection, disconnection and cancel events are consumed here and not passed to the
        // connected plugin. The Powa plugin below still receives them.
        if (event.getType().equals(EventType.DEVICE_CONNECTED)) {
            connectedPlugin = activePlugin;
            CoreLogger.getInstance().log(logTag + " Connected to device : " + connectedPlugin.getDeviceType().name());
        } else if (event.getType().equals(EventType.DEVICE_DISCONNECTED)) {
            connectedPlugin = null;
        } else if (event.getType().equals(EventType.CANCEL_TRANSACTION)) {
            cancelTransaction();
        } else if (connectedPlugin != null) {
            connectedPlugin.handle(event);
        }
        if (powaPlugin != null) {
            powaPlugin.handle(event);
        }
    }

    public DeviceEnum getConnectedDevice() {
        if (connectedPlugin != null) {
            return connectedPlugin.getDeviceType();
        } else {
            return DeviceEnum.NODEVICE;
        }
    }

    List<String> getAvailablePluginNames() {
        LinkedList<String> plugins = new LinkedList<>(pluginNames);
        // Unlike the constructor, this lists the extra names only after
        // setExtraPluginsEnabled(true).
        if (extraPluginsEnabled && allNonEmpty(extraPluginNames)) {
            plugins.addAll(extraPluginNames);
        }
        if (plugins.contains("Powa")) {
            plugins.remove("Powa");
        }

        return plugins;
    }

    private void cancelTransaction() {
        if (connectedPlugin != null) {
            connectedPlugin.cancelTransaction();
        }
    }

    List<String> getDeviceInfo() {
        if (connectedPlugin != null) {
            return connectedPlugin.deviceInfo();
        }
        return null;
    }

    public void setExtraPluginsEnabled(boolean enabled) {
        extraPluginsEnabled = enabled;
    }

    /**
     * Returns false for null and for any list holding an empty string. An empty list gives true.
     */
    private boolean allNonEmpty(LinkedList<String> names) {
        if (names != null) {
            for (String name : names) {
                if (name.isEmpty()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
