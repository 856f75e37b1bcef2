/*
 * Runs the trace SDK client as an Android service and reports each outcome through "TraceCallback"
 * broadcasts limited to this app's package. onStartCommand copies the intent extras into fields
 * and calls init, which branches on the static isTraceStart flag and the action. Starting runs
 * startTrace, then onStartTraceCallback, startGather, onStartGatherCallback, queryRealTimeLoc and
 * onReceiveLocation, which reports each position. A stop while running first queries the location;
 * onReceiveLocation then calls stopTrace, and onStopTraceCallback replies with the last stored
 * position. The client, trace, listener and flag are static, so they outlive any single service
 * instance within the process.
 */
package com.zennomex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProtocolType;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyBaiduTraceService extends Service {
    private static final String TAG = "MyBaiduTraceService";

    /**
     * 轨迹客户端
     */
    public static LBSTraceClient mTraceClient = null;

    /**
     * 轨迹服务
     */
    protected static Trace mTrace = null;

    /**
     * 轨迹服务监听器
     */
    private static OnTraceListener traceListener = null;

    /**
     * Set true only after the SDK accepts the start, and false only after it confirms the stop, so
     * between a start call and its callback, init still sees false.
     */
    protected static boolean isTraceStart = false;

    /**
     * Entity标识
     */
    private String entityName;

    /**
     * 轨迹服务ID
     */
    private int serviceId;

    /**
     * 实体监听器
     * 用于接收实时定位回调
     */
    private OnEntityListener entityListener = null;

    /**
     * Rebuilt in every init call with the serviceId of the latest intent.
     */
    private LocRequest locRequest = null;

    /**
     * Placeholder values; onStartCommand overwrites both from the intent, falling back to 60 when
     * extras exist but a key is missing.
     */
    private int gatherInterval = 10;
    private int packInterval = 10;
    private String action;

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without extras leaves the fields from the previous command in
        // place.
        if (intent != null) {
            if (intent.getExtras() != null) {
                this.entityName = intent.getStringExtra("entityName");
                this.serviceId = intent.getIntExtra("serviceID",0);
                this.packInterval = intent.getIntExtra("packInterval",60);
                this.gatherInterval = intent.getIntExtra("gatherInterval",60);
                this.action = intent.getStringExtra("action");
            }
        }
        Log.e(TAG, "onStartCommand: entityName: " + entityName);
        Log.e(TAG, "onStartCommand: serviceId: " + serviceId);
        init();

        // If the process is killed, Android restarts the service with the last intent, so init
        // runs again with the same action.
        return START_REDELIVER_INTENT;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTrace();
    }

    private void init() {
        // The four branches cover each pairing of the flag with "start" or "stop"; any other
        // action does nothing beyond building this request.
        locRequest = new LocRequest(serviceId);
        if (!isTraceStart && "start".equals(action)) {
            // 初始化轨迹服务客户端
            mTraceClient = new LBSTraceClient(getApplicationContext());
            mTraceClient.setLocationMode(LocationMode.High_Accuracy);
            // 初始化轨迹服务
            mTrace = new Trace(serviceId, entityName, false);

            // 设置定位和打包周期
            mTraceClient.setInterval(gatherInterval, packInterval);
            mTraceClient.setProtocolType(ProtocolType.HTTP);

            // Must run before startTrace, which passes traceListener; the entity listener it
            // creates is also needed by the later location queries.
            initListener();
            Log.i(TAG, "stopTrace(), isTraceStart : " + isTraceStart);
            startTrace();
        }
        else if (isTraceStart && "stop".equals(action)){
            Log.i(TAG, "stopTrace(), isTraceStart : " + isTraceStart);
            // The stop reply is built from a fresh position: onReceiveLocation sees action "stop"
            // and calls stopTrace.
            mTraceClient.queryRealTimeLoc(locRequest, entityListener);
        }
        else if (isTraceStart && "start".equals(action)) {
            // Neither repeat branch touches the SDK; the plugin resolves these replies without
            // stopping the service.
            SendCallback("\"status\":\"repeat\" ,\"message\" :\"鹰眼已打开\" ");
        }
        else if (!isTraceStart && "stop".equals(action)) {
            SendCallback("\"status\":\"repeat\" ,\"message\" :\"鹰眼已关闭\" ");
        }
    }

    public void startTrace() {

        // 通过轨迹服务客户端开启轨迹服务
        mTraceClient.startTrace(mTrace, traceListener);
    }

    public static void stopTrace() {
        Log.i(TAG, "stopTrace(), isTraceStart : " + isTraceStart);
        if (isTraceStart) {
            // 停止轨迹服务
            mTraceClient.stopTrace(mTrace, traceListener);
        }
    }

    private void initListener() {

        traceListener = new OnTraceListener() {

            // 绑定服务回调接口
            @Override
            public void onBindServiceCallback(int errorNo, String message) {
            }

            // 开启服务回调接口
            @Override
            public void onStartTraceCallback(int errorNo, String message) {
                // Zero or any code of 10003 and above counts as started, so gathering begins and
                // the flag is set; other codes send the SDK message as is.
                if (0 == errorNo || 10003 <= errorNo) {
                    // =0：开启轨迹服务成功
                    mTraceClient.startGather(traceListener);
                    isTraceStart = true;
                }else {
                    SendCallback(message);
                }
            }

            // 停止服务回调接口
            @Override
            public void onStopTraceCallback(int errorNo, String message) {
                // Zero or 11004 counts as stopped; if no position was ever received, the reply
                // carries "null" for locTime and 0.0 for both coordinates.
                if (0 == errorNo || 11004 == errorNo) {
                    isTraceStart = false;
                    SendCallback("\"status\":\"success\" ,\"locTime\":\""+locTimeString+"\" , \"latitude\":\""+latitude+"\" , \"longitude\":\""+longitude+"\"");
                }else {
                    SendCallback(message);
                }
            }

            // 开启采集回调接口
            @Override
            public void onStartGatherCallback(int errorNo, String message) {
                // Zero or 12003 counts as gathering, and a location query follows at once so the
                // caller gets a first position.
                if (0 == errorNo || 12003 == errorNo) {
                    mTraceClient.queryRealTimeLoc(locRequest, entityListener);
                }else {
                    SendCallback(message);
                }
            }

            // 停止采集回调接口
            @Override
            public void onStopGatherCallback(int errorNo, String message) {
                // Only failures are reported; a successful stop of gathering sends nothing.
                if (0 != errorNo && 13003 != errorNo) {
                    SendCallback(message);
                }
            }

            // 推送回调接口
            @Override
            public void onPushCallback(byte messageNo, PushMessage message) {

            }

            @Override
            public void onInitBOSCallback(int errorNo, String message) {

            }
        };

        // 实时定位回调监听器
        entityListener = new OnEntityListener() {

            @Override
            public void onReceiveLocation(TraceLocation location) {
                // Fixes with a nonzero status, or within 0.01 degrees of (0, 0) on both axes, are
                // dropped without any reply.
                if (0 == location.getStatus() && !isZeroPoint(location.getLatitude(), location.getLongitude())) {

                    LatLng currentLatLng = convertTraceLocation2Map(location);

                    if (null == currentLatLng) {
                        return;
                    }
                    // locTime holds epoch seconds; locTimeString keeps the SDK's own text, and
                    // only that text goes into replies.
                    locTime = toTimeStamp(location.getTime());
                    locTimeString = location.getTime();
                    latitude = currentLatLng.latitude;
                    longitude = currentLatLng.longitude;
                    Log.e(TAG, "onReceiveLocation: locTime:"+location.getTime() );
                    // Reads the action of the latest command, so a stop command switches this
                    // listener from reporting to stopping.
                    if("start".equals(action)){
                        SendCallback("\"status\":\"success\" ,\"locTime\":\""+locTimeString+"\" , \"latitude\":\""+latitude+"\" , \"longitude\":\""+longitude+"\"");
                    }else {
                        stopTrace();
                    }
                }
            }
        };

    }

    /**
     * Last accepted position, shared by onReceiveLocation and the stop reply in
     * onStopTraceCallback.
     */
    long locTime;
    String locTimeString;
    double latitude;
    double longitude;
    public void ShowToast(String msg){
        Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * status is a JSON body without braces, which the plugin's receiver wraps; setPackage keeps
     * the broadcast inside this app.
     */
    private void SendCallback(String status){
        Intent mIntent = new Intent();
        mIntent.putExtra("status",status);
        mIntent.setAction("TraceCallback");
        mIntent.setPackage(getPackageName());
        sendBroadcast(mIntent);
    }

    /**
     * 将TraceLocation转换为Map接受的LatLng对象
     */
    public static LatLng convertTraceLocation2Map(TraceLocation traceLocation) {
        if (null == traceLocation) {
            return null;
        }

        double latitude = traceLocation.getLatitude();
        double longitude = traceLocation.getLongitude();

        // 兼容性处理
        if (Math.abs(latitude - 0.0) < 0.000001 && Math.abs(longitude - 0.0) < 0.000001) {
            return null;
        }

        LatLng currentLatLng = new LatLng(latitude, longitude);

        // Only wgs84 points are converted, through the GPS source type; points in any other
        // coordinate type are returned unchanged.
        if (CoordType.wgs84 == traceLocation.getCoordType()) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(currentLatLng);
            currentLatLng = converter.convert();
        }

        return currentLatLng;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns whole seconds, or
     * 0 if the text does not parse.
     */
    public static long toTimeStamp(String date_str){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date date = null;
        try {
            date = sdf.parse(date_str);
            Log.e(TAG, "toTimeStamp: " + date.toString());
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        return date.getTime()/1000;

    }

    /**
     * With a 0.01 tolerance, a point such as (0.005, -0.009) counts as the zero point.
     */
    public static boolean isEqualToZero(double value) {
        return Math.abs(value - 0.0) < 0.01;
    }

    public static boolean isZeroPoint(double latitude, double longitude) {
        return isEqualToZero(latitude) && isEqualToZero(longitude);
    }


}
