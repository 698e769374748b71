/*
 * Records one message as a complete client span; it is started, annotated, marked sent and marked
 * received within a single call.
 */
package com.ixvoza.trace.call;

import com.github.kristofa.brave.ClientTracer;
import com.ixvoza.dubbo.trace.brave.BraveConfig;

public class LogRecordTrace {
	private static final ClientTracer tracer = BraveConfig.getBrave().clientTracer();
	private static final int IPV4 = (127 << 24) | (1);
	
	public static void recordTrace(String info) {
		try {
			tracer.startNewSpan("app-recordTrace-info");
			tracer.submitBinaryAnnotation("message",info);
			tracer.setClientSent(IPV4, 8888, "app-recordTrace-info");
		} catch (Exception e) {
			tracer.setClientSent();
		} finally {
			tracer.setClientReceived();
		}
	}


}
