// Stand-in for Baidu's trace SDK (not served here): a real-time location query for one service.
package com.baidu.trace.api.entity;

public class LocRequest {
    private final long serviceId;

    public LocRequest(long serviceId) {
        this.serviceId = serviceId;
    }
}
