// Stand-in for Capacitor's PluginLoadException: a plugin class that cannot be made or loaded.
package com.getcapacitor;

public class PluginLoadException extends Exception {

    public PluginLoadException(String message) {
        super(message);
    }

    public PluginLoadException(Throwable cause) {
        super(cause);
    }
}
