// Stand-in for Baidu's trace SDK (not served here): receives the answer to a real-time location query.
package com.baidu.trace.api.entity;

import com.baidu.trace.model.TraceLocation;

public interface OnEntityListener {
    void onReceiveLocation(TraceLocation location);
}
