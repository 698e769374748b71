/*
 * Wraps a SQL statement run against a named group in a client span. beginTrace opens it with the
 * flattened SQL text, and endTrace closes it, adding the error code if the statement failed.
 */
package com.ixvoza.trace.cdl;

import com.github.kristofa.brave.ClientTracer;
import com.ixvoza.dubbo.trace.brave.BraveConfig;

import java.sql.SQLException;

public class CDLBraveTrace {
	private static final ClientTracer tracer = BraveConfig.getBrave().clientTracer();
	private static final int IPV4 = (127 << 24) | (1);

	public static void beginTrace(String sql,String groupName) {
		try {
			tracer.startNewSpan(groupName);
			// Newlines and tabs are removed, so "SELECT *\n\tFROM t" becomes "SELECT *FROM t".
			tracer.submitBinaryAnnotation("sql", sql.replaceAll("\n","").replaceAll("\t",""));
			tracer.setClientSent(IPV4, 3306, "CDL:GROUP:["+groupName+"]");
		} catch (Exception e) {
			tracer.setClientSent();
		}
	}

	public static void endTrace(SQLException statementException) {
		try {
			if (statementException != null) {
				tracer.submitBinaryAnnotation("cdl.exception", statementException.getErrorCode());
			}
		} finally {
			tracer.setClientReceived();
		}
	}

}
