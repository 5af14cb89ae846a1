// Stand-in for Cordova's ConfigXmlParser: reads the preferences and plugin features of res/xml/config.xml, and
// only logs when the app has no such file.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.getcapacitor.Logger;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ConfigXmlParser {

    private final CordovaPreferences prefs = new CordovaPreferences();
    private final ArrayList<PluginEntry> pluginEntries = new ArrayList<>();

    public CordovaPreferences getPreferences() {
        return prefs;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Logger.debug("res/xml/config.xml is missing; no Cordova preferences or plugins");
            return;
        }
        try (XmlResourceParser xml = context.getResources().getXml(id)) {
            String service = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("preference".equals(xml.getName())) {
                    prefs.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                } else if ("feature".equals(xml.getName())) {
                    service = xml.getAttributeValue(null, "name");
                } else if ("param".equals(xml.getName()) && service != null) {
                    // Each param adds an entry with its value as the class and onload false;
                    // Cordova's parser makes one entry per feature, with the class from
                    // android-package and onload from the onload param.
                    pluginEntries.add(new PluginEntry(service, xml.getAttributeValue(null, "value"), false));
                }
            }
        } catch (Exception ex) {
            Logger.error("Unable to read config.xml", ex);
        }
    }
}
