/*
 * Serves two roles chosen by constructor: a kind and argument pair, or a holder whose mutable
 * owner field points at the Location plugin.
 */
package de.telvito.tislog.mobile.util;

import com.getcapacitor.PluginLoadException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader of the plugin classes listed in the assets (the app registers its plugins itself), and a
 * reference holder of the Location plugin for its monitor.
 */
public final class PluginRef {

    public final int kind;
    public final Object arg;
    /** The owner of a reference holder. */
    public Object owner;

    public PluginRef(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    public PluginRef(Object owner) {
        this.kind = 0;
        this.arg = null;
        this.owner = owner;
    }

    /** The plugin classes of the assets' list: none. */
    public List loadPluginClasses() throws PluginLoadException {
        // Returns a fresh empty list on each call, so no plugin class is loaded from the assets.
        return new ArrayList();
    }
}
