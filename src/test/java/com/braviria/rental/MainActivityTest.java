/*
 * Builds the real activity through WebLayer and checks two things: that its bridge has registered
 * each of the four plugins with a live instance, and that its WebView last loaded the bridge's own
 * local start URL.
 */
package com.braviria.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The app's start: MainActivity's bridge registers and loads the four plugins and the start page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsFourPluginsAndStartPage() {
        Bridge bridge = new WebLayer().bridge;
        // The bridge keeps its plugins in a private field, so the field is read by reflection and
        // copied into a TreeMap so that the printed ids come out sorted.
        Map<String, PluginHandle> plugins = new TreeMap<>(ReflectionHelpers.<Map<String, PluginHandle>>getField(bridge, "plugins"));
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("Plugins registered: " + plugins.keySet());
        System.out.println("WebView loads: " + url);
        for (String id : new String[] {"ScaffoldExport", "ProjectListExport", "ProjectDeviceLocation", "ProjectAttachmentExport"}) {
            assertTrue(id, plugins.containsKey(id) && plugins.get(id).getInstance() != null);
        }
        assertEquals(bridge.getLocalUrl(), url);
    }
}
