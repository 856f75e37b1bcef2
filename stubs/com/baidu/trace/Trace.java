// Stand-in for Baidu's trace SDK (not served here): the trace that LBSTraceClient starts and stops.
package com.baidu.trace;

public class Trace {
    private final long serviceId;
    private final String entityName;

    /**
     * The storage flag is dropped here, unlike the SDK's Trace, which keeps it.
     */
    public Trace(long serviceId, String entityName, boolean isNeedObjectStorage) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public long getServiceId() {
        return serviceId;
    }

    public String getEntityName() {
        return entityName;
    }
}
