package androidx.appcompat.app;

import com.getcapacitor.PluginLoadException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader of the plugin classes listed in the assets; the app registers its plugins itself.
 */
public final class q0 {

    public final int a;
    public final Object b;

    public q0(int kind, Object arg) {
        this.a = kind;
        this.b = arg;
    }

    /** The plugin classes of the assets' list: none. */
    public List z() throws PluginLoadException {
        return new ArrayList();
    }
}
