/*
 * Reads the calls, the fix and the user's answer from system properties, sets up one CordovaHost
 * with them, and runs the calls through it in order. Later calls therefore see what earlier ones
 * left, such as a started trace or a running service. The fix is stamped with the current time.
 */
package com.zennomex;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays a Cordova app calling the plugin on a device, with input from the command line:
 * -Dcalls='[["start",["car-1",30,30,0,0,123]],["stop",["car-1",0,0,123]]]' (the JavaScript calls),
 * -Dfix=lat,lng (the device's WGS-84 fix; left out, no fix) and -Dgrant=false (the user denies the
 * permission request). Prints what each call's JavaScript callback gets. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceExample {
    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        // Any value but exactly "false", including no property at all, grants.
        host.grant = !"false".equals(System.getProperty("grant"));
        String fix = System.getProperty("fix");
        if (fix != null) {
            // Only the first two pieces are read; a value without a comma throws
            // ArrayIndexOutOfBoundsException.
            String[] latLng = fix.split(",");
            host.setFix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), System.currentTimeMillis());
        }
        JSONArray calls = new JSONArray(System.getProperty("calls",
                "[[\"start\",[\"car-1\",30,30,0,0,123]],[\"stop\",[\"car-1\",0,0,123]]]"));
        for (int i = 0; i < calls.length(); i++) {
            String action = calls.getJSONArray(i).getString(0);
            // The argument array goes back to JSON text because exec takes the raw string that
            // PluginManager gets from JavaScript.
            PluginResult result = host.exec(action, calls.getJSONArray(i).getJSONArray(1).toString());
            System.out.println(action + ": " + (result == null ? "no answer" : CordovaHost.describe(result)));
        }
    }
}
