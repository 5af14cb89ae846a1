package de.telvito.tislog.mobile.util;

import com.getcapacitor.PluginLoadException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader of the plugin classes listed in the assets (the app registers its plugins itself), and a
 * reference holder of the Location plugin for its monitor.
 */
public final class PluginRef {

    public final int a;
    public final Object b;
    /** The owner of a reference holder. */
    public Object b_2;

    public PluginRef(int kind, Object arg) {
        this.a = kind;
        this.b = arg;
    }

    public PluginRef(Object owner) {
        this.a = 0;
        this.b = null;
        this.b_2 = owner;
    }

    /** The plugin classes of the assets' list: none. */
    public List z() throws PluginLoadException {
        return new ArrayList();
    }
}
