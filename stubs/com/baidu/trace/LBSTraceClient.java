// Stand-in for Baidu's trace SDK and its trace server (neither is served here). It answers the way
// the server does, straight from each call, and takes the device's fix from Android's
// LocationManager (GPS provider).
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProtocolType;
import com.baidu.trace.model.TraceLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LBSTraceClient {
    /** Status of a TraceLocation when the device has no fix. */
    private static final int NO_FIX = 1;

    private final Context context;
    private LocationMode locationMode;
    private ProtocolType protocolType;
    private int gatherInterval;
    private int packInterval;

    public LBSTraceClient(Context context) {
        this.context = context;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /**
     * Both intervals are stored but never read in this stub, which gathers nothing on a timer. The
     * SDK's client uses them to time its gathering and packing.
     */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
        this.packInterval = packInterval;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    /**
     * Answers before it returns, on the caller's thread, unlike the SDK, whose callback arrives
     * later after the server replies.
     */
    public void startTrace(Trace trace, OnTraceListener listener) {
        if (trace.getEntityName() == null || trace.getEntityName().isEmpty()) {
            listener.onStartTraceCallback(10001, "entity name is empty");
        } else if (trace.getServiceId() <= 0) {
            listener.onStartTraceCallback(10002, "service ID is not valid");
        } else {
            listener.onStartTraceCallback(0, "trace started");
        }
    }

    public void startGather(OnTraceListener listener) {
        listener.onStartGatherCallback(0, "gather started");
    }

    public void stopTrace(Trace trace, OnTraceListener listener) {
        listener.onStopTraceCallback(0, "trace stopped");
    }

    public void queryRealTimeLoc(LocRequest request, OnEntityListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix == null) {
            listener.onReceiveLocation(new TraceLocation(NO_FIX, CoordType.wgs84, 0, 0, null));
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        listener.onReceiveLocation(new TraceLocation(0, CoordType.wgs84, fix.getLatitude(), fix.getLongitude(), time));
    }
}
