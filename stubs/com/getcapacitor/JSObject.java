// Stand-in for Capacitor's JSObject (the bridge runtime is not on Maven Central): a JSONObject whose put never throws.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return putValue(key, value);
    }

    public JSObject put(String key, String value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            // The error is logged here, while Capacitor's JSObject drops it silently.
            Logger.error("Unable to put " + key, ex);
        }
        return this;
    }

    /** The string under the key, or the default when it is missing or not a string. */
    public String getString(String key, String defaultValue) {
        Object value = opt(key);
        // A number or boolean under the key gives the default here, while Capacitor's getString
        // returns it as a string, so 5 comes back as "5".
        return value instanceof String ? (String) value : defaultValue;
    }
}
