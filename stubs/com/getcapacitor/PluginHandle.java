// Stand-in for Capacitor's PluginHandle: one registered plugin, made from its class and @CapacitorPlugin, with its
// @PluginMethod methods found by name.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginHandle {

    public final CapacitorPlugin pluginAnnotation;
    public final Plugin instance;
    private final String id;
    private final Map<String, Method> methods = new HashMap<>();

    public PluginHandle(Bridge bridge, Plugin instance) throws PluginLoadException {
        this.pluginAnnotation = instance.getClass().getAnnotation(CapacitorPlugin.class);
        // A plugin marked only with the legacy @NativePlugin annotation is refused here, while
        // Capacitor's PluginHandle also accepts that annotation.
        if (pluginAnnotation == null) {
            throw new PluginLoadException("No @CapacitorPlugin on " + instance.getClass().getName());
        }
        this.id = pluginAnnotation.name().isEmpty() ? instance.getClass().getSimpleName() : pluginAnnotation.name();
        this.instance = instance;
        for (Method method : instance.getClass().getMethods()) {
            if (method.isAnnotationPresent(PluginMethod.class)) {
                methods.put(method.getName(), method);
            }
        }
        instance.bridge = bridge;
        instance.handle = this;
        instance.registerLaunchers();
        instance.load();
    }

    public String getId() {
        return id;
    }

    public CapacitorPlugin getPluginAnnotation() {
        return pluginAnnotation;
    }

    public Plugin getInstance() {
        return instance;
    }

    /** Runs the plugin method that the call names; an unknown method or a throw rejects the call. */
    public void invoke(PluginCall call) {
        Method method = methods.get(call.getMethodName());
        // Capacitor's Bridge does not reject here: it logs an unknown method and rethrows a
        // plugin's own exception.
        if (method == null) {
            call.reject("Method " + call.getMethodName() + " not implemented by " + id, "UNIMPLEMENTED", null);
            return;
        }
        try {
            method.invoke(instance, call);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            call.reject(String.valueOf(cause), null, cause instanceof Exception ? (Exception) cause : ex);
        } catch (IllegalAccessException ex) {
            call.reject(ex.getMessage(), null, ex);
        }
    }
}
