// Stand-in for Capacitor's JSArray: a JSONArray as the bridge hands arrays to plugins.
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }

    public JSArray(Collection<?> values) {
        super(values);
    }
}
