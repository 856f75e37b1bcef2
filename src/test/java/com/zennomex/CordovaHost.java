/*
 * Builds a Robolectric application and activity, a CordovaInterfaceImpl on that activity, and a
 * PluginManager whose mocked web view files every real result under its callback ID. exec hands
 * one call to the plugin, then keeps pumping the main looper, answering permission requests, and
 * starting, commanding and destroying MyBaiduTraceService as Android would, until a pass finds
 * nothing left to do. The results map, the call counter, the last answered request and the service
 * controller carry over from call to call. One host therefore models one app process, and a fresh
 * process needs a fresh host.
 */
package com.zennomex;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the host for the tests and TraceExample: a Cordova app whose PluginManager holds the entry
 * that plugin.xml names, Android running MyBaiduTraceService and delivering broadcasts, the user
 * answering the permission request and the device's GPS fix.
 */
public class CordovaHost {
    /** AppCompat's resources are not here, so its delegate is a mock. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * CALLS_REAL_METHODS runs the delegate's concrete methods as written, while its abstract
         * ones return Mockito's defaults (null, zero, false).
         */
        private final AppCompatDelegate delegate = mock(AppCompatDelegate.class, Mockito.CALLS_REAL_METHODS);

        @Override
        public AppCompatDelegate getDelegate() {
            return delegate;
        }
    }

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * get() without create() gives the activity instance without running its lifecycle, which is
     * enough for permission requests and for CordovaInterfaceImpl.
     */
    final HostActivity activity = Robolectric.buildActivity(HostActivity.class).get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    /** What the JavaScript callback gets: the result that completes each call. */
    final Map<String, PluginResult> results = new HashMap<>();
    final PluginManager pluginManager;
    /**
     * Null while no service runs. It is set by the first start intent and cleared when a stop
     * request destroys the service.
     */
    ServiceController<MyBaiduTraceService> service;
    /** The user's answer to a permission request. */
    boolean grant = true;
    /**
     * Robolectric keeps returning the last request it saw, so comparing by identity stops the same
     * request from being answered on every pass.
     */
    private PermissionsRequest answered;
    /**
     * Counts exec calls. It builds each callback ID and is passed as the startId of
     * onStartCommand.
     */
    private int calls;

    public CordovaHost() {
        // A new app process has no trace running.
        MyBaiduTraceService.isTraceStart = false;
        CordovaWebView webView = mock(CordovaWebView.class);
        doAnswer(call -> {
            PluginResult result = call.getArgument(0);
            // NO_RESULT results are skipped, so a call that first answers "pending" still has its
            // real answer recorded. putIfAbsent keeps only the first real result for each ID and
            // drops any later ones.
            if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                results.putIfAbsent(call.getArgument(1), result);
            }
            return null;
        }).when(webView).sendPluginResult(any(PluginResult.class), anyString());
        // With onload false, the plugin is instantiated by the first exec that names it, not here.
        pluginManager = new PluginManager(webView, cordova, Arrays.asList(
                new PluginEntry("BaiduTraceCordova", "com.zennomex.BaiduTraceCordova", false)));
    }

    /** The device's GPS fix, in WGS-84. */
    public void setFix(double latitude, double longitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time);
        // The fix becomes the GPS provider's last known location, which is where
        // LBSTraceClient.queryRealTimeLoc reads it. A later call replaces it.
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs cordova.exec(..., "BaiduTraceCordova", action, args) and all that follows from it. */
    public PluginResult exec(String action, String args) throws Exception {
        // The third call on a host, for example, gets "BaiduTraceCordova3".
        String callbackId = "BaiduTraceCordova" + (++calls);
        pluginManager.exec("BaiduTraceCordova", action, callbackId, args);
        boolean busy = true;
        // One step can cause the next: a granted request can lead the plugin to start the service,
        // and that service's command can post the answer. So the loop runs again after any pass
        // that acted and stops after a quiet one.
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] grantResults = new int[request.requestedPermissions.length];
                for (int i = 0; i < grantResults.length; i++) {
                    // Android 13 and later deny the legacy storage write permission without asking.
                    boolean granted = grant && !(Build.VERSION.SDK_INT >= 33
                            && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(request.requestedPermissions[i]));
                    grantResults[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    if (granted) {
                        // The grant is given to the application before the callback runs, so a
                        // permission check made inside that callback already sees it.
                        shadowOf(application).grantPermissions(request.requestedPermissions[i]);
                    }
                }
                // CordovaInterfaceImpl routes the answer by request code to the plugin that asked.
                cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grantResults);
                busy = true;
            }
            // getNextStartedService takes one intent off the queue, so each start intent is
            // delivered once.
            Intent started = shadowOf(application).getNextStartedService();
            if (started != null) {
                // Only the first start creates the service. Later start intents go to the same
                // instance without another onCreate, as on a device.
                if (service == null) {
                    service = Robolectric.buildService(MyBaiduTraceService.class, started).create();
                }
                service.withIntent(started).startCommand(0, calls);
                busy = true;
            }
            // The stopped-service entry is taken off the queue even when no service runs, so a
            // stop with nothing running does nothing.
            if (shadowOf(application).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                busy = true;
            }
        }
        // Null when the plugin sent no real result for this call.
        return results.get(callbackId);
    }

    /** How the JavaScript callback sees a result: its status and message. */
    public static String describe(PluginResult result) {
        // For example, a denied permission gives "ERROR 未获取权限！".
        return PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage();
    }
}
