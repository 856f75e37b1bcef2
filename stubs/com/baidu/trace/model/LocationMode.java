// Stand-in for Baidu's trace SDK (not served here): how the client locates the device.
package com.baidu.trace.model;

public enum LocationMode {
    High_Accuracy
}
