// Stand-in for Baidu's trace SDK (not served here): the coordinate system of a TraceLocation.
package com.baidu.trace.model;

public enum CoordType {
    wgs84
}
