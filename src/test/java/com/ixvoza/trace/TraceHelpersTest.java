/*
 * Checks each helper's span through the "zipkinlog" capture. It covers log records, SQL and call
 * spans, the collector's default annotation and the fallback HTTP span name. The tests inspect the
 * logged JSON text for names, marks and annotation key/value pairs.
 */
package com.ixvoza.trace;

import com.github.kristofa.brave.SpanId;
import com.github.kristofa.brave.http.HttpRequest;
import com.ixvoza.LogCapture;
import com.ixvoza.dubbo.trace.brave.LoggingSpanCollector;
import com.ixvoza.trace.call.LogRecordTrace;
import com.ixvoza.trace.call.StackBraveTrace;
import com.ixvoza.trace.cdl.CDLBraveTrace;
import com.ixvoza.trace.http.HttpSpanNameProvider;
import org.junit.Rule;
import org.junit.Test;

import java.net.URI;
import java.sql.SQLException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TraceHelpersTest {

    @Rule
    public LogCapture spans = new LogCapture("zipkinlog");

    /**
     * Each helper must log exactly one span with both client-send and client-receive marks. The
     * span is removed, so later calls in the same test start from an empty list.
     */
    private String onlySpan() {
        assertEquals(1, spans.lines.size());
        String span = spans.lines.remove(0);
        assertTrue(span, span.contains("\"value\":\"cs\"") && span.contains("\"value\":\"cr\""));
        return span;
    }

    @Test
    public void recordTraceWritesOneSpanWithTheMessage() {
        LogRecordTrace.recordTrace("order 7 paid");
        String span = onlySpan();
        assertTrue(span, span.contains("\"name\":\"app-recordtrace-info\""));
        assertTrue(span, span.contains("\"key\":\"message\",\"value\":\"order 7 paid\""));
    }

    @Test
    public void sqlSpansKeepTheSqlOnOneLineAndTheErrorCode() {
        CDLBraveTrace.beginTrace("select *\n\tfrom t", "orders");
        CDLBraveTrace.endTrace(new SQLException("gone", "08S01", 1042));
        String span = onlySpan();
        assertTrue(span, span.contains("\"name\":\"orders\""));
        // Line breaks and tabs are dropped without a space in their place, so "select *\n\tfrom t"
        // becomes "select *from t".
        assertTrue(span, span.contains("\"key\":\"sql\",\"value\":\"select *from t\""));
        // The annotation holds the SQLException's vendor error code 1042, not its message "gone"
        // or its SQLState.
        assertTrue(span, span.contains("\"key\":\"cdl.exception\",\"value\":\"1042\""));

        // A null SQL string logs a span with no sql annotation.
        CDLBraveTrace.beginTrace(null, "orders");
        CDLBraveTrace.endTrace(null);
        assertFalse(onlySpan().contains("\"sql\""));
    }

    @Test
    public void callSpansCarryTheMessageAndTheStackTrace() {
        StackBraveTrace.beginTrace("com.example.Job", "run");
        StackBraveTrace.endTrace(new IllegalStateException("stuck"));
        String span = onlySpan();
        assertTrue(span, span.contains("\"key\":\"message\",\"value\":\"run\""));
        // The stack trace is logged as JSON-escaped text, so its line breaks appear as \n\tat.
        assertTrue(span, span.contains("\"key\":\"app.exception\",\"value\":\"java.lang.IllegalStateException: stuck\\n\\tat "));
    }

    @Test
    public void defaultAnnotationGoesOntoTheNextSpanOnly() {
        LoggingSpanCollector collector = new LoggingSpanCollector();
        // The default annotation goes only onto the next collected span. Span 1 gets host=web-1,
        // and span 2 has none.
        collector.addDefaultAnnotation("host", "web-1");
        collector.collect(SpanId.builder().spanId(1).build().toSpan());
        collector.collect(SpanId.builder().spanId(2).build().toSpan());
        assertTrue(spans.lines.get(0).contains("\"key\":\"host\",\"value\":\"web-1\""));
        assertFalse(spans.lines.get(1).contains("host"));
    }

    @Test
    public void otherHttpRequestsAreNamedByUriAndMethod() {
        HttpRequest request = new HttpRequest() {
            public URI getUri() {
                return URI.create("/a");
            }

            public String getHttpMethod() {
                return "GET";
            }
        };
        // A request that is not a servlet request is named "uri:method": "/a" with GET gives
        // "/a:GET".
        assertEquals("/a:GET", new HttpSpanNameProvider().spanName(request));
    }
}
