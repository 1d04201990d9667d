/*
 * Registers the four app plugins with the Capacitor bridge activity; registration happens before
 * super.onCreate so the bridge can load them when it starts.
 */
package com.braviria.rental;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ScaffoldExportPlugin.class);
        registerPlugin(ProjectListExportPlugin.class);
        registerPlugin(ProjectDeviceLocationPlugin.class);
        registerPlugin(ProjectAttachmentExportPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
