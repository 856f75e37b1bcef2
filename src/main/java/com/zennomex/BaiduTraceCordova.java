/*
 * Bridges the JavaScript actions "start" and "stop" to MyBaiduTraceService and relays its results
 * back to the same JavaScript callback. execute stores the callback and action, registers a
 * "TraceCallback" broadcast receiver once, reads the arguments, and starts the service through
 * dowork once the location permissions (plus storage below API 33) are held; if they are not, it
 * asks first and onRequestPermissionResult continues. It then answers NO_RESULT with keepCallback,
 * so the receiver can later resolve or reject from the service's broadcast. callbackContext and
 * mAction are replaced on every call, so each broadcast answers the most recent call.
 */
package com.zennomex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BaiduTraceCordova extends CordovaPlugin {
    String entityName = "";
    int serviceID = 0;
    /**
     * Only a "start" call sets packInterval and gatherInterval, so a "stop" call passes on
     * whatever the last start left here.
     */
    int packInterval = 30;
    int gatherInterval=30;
    public CallbackContext callbackContext;
    private BroadcastReceiver mReceiver;
    private String status;
    String mAction="";
    /**
     * Identifies this plugin's permission request when Cordova hands the outcome to
     * onRequestPermissionResult.
     */
    private static final int REQUEST_ACCESS_PERMISSION = 300001;
    private String result="";
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
    // Android 13 (API 33) and later always deny the legacy storage write permission, so it is
    // neither asked for nor checked there.
    String[] permissions = Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}
            : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        mAction = action;
        initBroadcast();
        // For start with args ["car1", 5, 10, x, x, 123], entityName is "car1", packInterval 5,
        // gatherInterval 10 and serviceID 123; indexes 3 and 4 are never read.
        if("start".equals(action)){
            entityName = args.getString(0);
            serviceID = args.getInt(5);
            packInterval = args.getInt(1);
            gatherInterval = args.getInt(2);
        }else {
            // Every other action reads indexes 0 and 3, so an unknown action still parses its
            // arguments and throws JSONException on a short array before reaching the error reply.
            entityName = args.getString(0);
            serviceID = args.getInt(3);
        }
        Log.e("BaiduTraceCordova", "entityName: "+ entityName);
        Log.e("BaiduTraceCordova", "serviceID: "+ serviceID);
        Log.e("BaiduTraceCordova", "packInterval: "+ packInterval);
        Log.e("BaiduTraceCordova", "gatherInterval: "+ gatherInterval);
        if( "start".equals(action) || "stop".equals(action) ) {
            if(Build.VERSION.SDK_INT >= 23){
                if(cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                (Build.VERSION.SDK_INT >= 33 || cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
                    dowork();
                }else {
                    // The service is not started here; onRequestPermissionResult calls dowork only
                    // if nothing was denied.
                    cordova.requestPermissions(this, REQUEST_ACCESS_PERMISSION, permissions);
                }
            }else {
                dowork();
            }
            // Sent even while the permission dialog is open; keeping the callback alive lets the
            // receiver deliver the real outcome later.
            PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
            mPlugin.setKeepCallback(true);
            callbackContext.sendPluginResult(mPlugin);
            return true;
        }else {
            callbackContext.error("error");
            return false;
        }
    }
    /**
     * The extra keys must match what MyBaiduTraceService.onStartCommand reads; starting an already
     * running service delivers this intent to its onStartCommand again.
     */
    void dowork(){
        Intent mIntent = new Intent();
        mIntent.putExtra("entityName",entityName);
        mIntent.putExtra("serviceID",serviceID);
        mIntent.putExtra("packInterval",packInterval);
        mIntent.putExtra("gatherInterval",gatherInterval);
        mIntent.putExtra("action",mAction);
        mIntent.setClass(cordova.getActivity(),MyBaiduTraceService.class);
        cordova.getActivity().startService(mIntent);
    }
    private void initBroadcast() {
        // Registered once: the receiver answers the current callbackContext and mAction.
        if(mReceiver != null)return;
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("TraceCallback");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status = intent.getStringExtra("status");
                // The service sends a JSON body without braces, so status
                // "status":"repeat","message":"x" becomes the object text
                // {"status":"repeat","message":"x"}.
                result = "{"+status+"}";
                Log.e("BaiduTraceCordova", "onReceive: "+result );
                // Substring tests decide the outcome: a "repeat" reply resolves without stopping
                // the service, and any text holding neither word, such as a raw SDK message,
                // rejects.
                if(status.contains("repeat")){
                    callbackContext.success(result);
                }else if(status.contains("success")){
                    // Stopping the service runs its onDestroy, which calls stopTrace only if
                    // tracing is still flagged as running.
                    if(mAction.equals("stop")) {
                        Intent mIntent = new Intent();
                        mIntent.setClass(cordova.getActivity(), MyBaiduTraceService.class);
                        cordova.getActivity().stopService(mIntent);
                    }
                    callbackContext.success(result);
                }else {
                    callbackContext.error(result);
                }
            }
        };
        // From API 33 the receiver must declare itself not exported; it still gets the service's
        // broadcasts because they are limited to this app's package.
        if (Build.VERSION.SDK_INT >= 33) {
            cordova.getActivity().registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(mReceiver,mIntentFilter);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        cordova.getActivity().unregisterReceiver(mReceiver);
    }

    public void showToast(String msg){
        Toast.makeText(cordova.getActivity(), msg, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A denial reports one error. An empty grantResults array counts as success and runs
        // dowork.
        boolean success = true;
        // The loop stops at the first denial, so only one error goes to the callback.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                callbackContext.error("未获取权限！");// 没有权限
                success = false;
                break;
            }
        }
        if(success)dowork();
    }
}
