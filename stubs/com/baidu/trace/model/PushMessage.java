// Stand-in for Baidu's trace SDK (not served here): a pushed message; this stand-in pushes none.
package com.baidu.trace.model;

public class PushMessage {
}
