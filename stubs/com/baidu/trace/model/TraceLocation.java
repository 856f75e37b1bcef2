// Stand-in for Baidu's trace SDK (not served here): a fix answered by LBSTraceClient.queryRealTimeLoc.
package com.baidu.trace.model;

public class TraceLocation {
    private final int status;
    private final CoordType coordType;
    private final double latitude;
    private final double longitude;
    private final String time;

    public TraceLocation(int status, CoordType coordType, double latitude, double longitude, String time) {
        this.status = status;
        this.coordType = coordType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public CoordType getCoordType() {
        return coordType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** "yyyy-MM-dd HH:mm:ss" in the default time zone. */
    public String getTime() {
        return time;
    }
}
