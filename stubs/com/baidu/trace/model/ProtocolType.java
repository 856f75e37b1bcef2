// Stand-in for Baidu's trace SDK (not served here): the protocol the client talks to the server in.
package com.baidu.trace.model;

public enum ProtocolType {
    HTTP
}
