/*
 * Per-thread trace state: a trace id and a level number.
 */
package com.ixvoza.dubbo.trace;

public class TraceEntry {
    public String traceId;
    public int level;
}
