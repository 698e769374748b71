/*
 * Brackets a unit of work in a client span. beginTrace opens the span, named after the class, and
 * marks it sent. endTrace must follow it, and it attaches any exception before marking the span
 * received.
 */
package com.ixvoza.trace.call;

import com.github.kristofa.brave.ClientTracer;
import com.ixvoza.dubbo.trace.brave.BraveConfig;
import com.ixvoza.trace.ExcpetionUtil;

public class StackBraveTrace {
	private static final ClientTracer tracer = BraveConfig.getBrave().clientTracer();
	private static final int IPV4 = (127 << 24) | (1);
	
	public static void beginTrace(String className,String message) {
		try {
			tracer.startNewSpan(className);
			tracer.submitBinaryAnnotation("message",message);
			tracer.setClientSent(IPV4, 8888, className);
		} catch (Exception e) {
			tracer.setClientSent();
		}
	}

	public static void endTrace(Exception exception) {
		try {
			// A null exception closes the span without an error annotation.
			if (exception != null) {
				tracer.submitBinaryAnnotation("app.exception",ExcpetionUtil.exception(exception));
			}
		} finally {
			tracer.setClientReceived();
		}
	}


}
