/*
 * Drives a real Dubbo call through TraceExample's consumer and provider filters. It then checks
 * the "zipkinlog" output: each call must yield exactly two spans, one per side, that share ids and
 * name. Only a failing call may carry the exception annotation.
 */
package com.ixvoza.dubbo.trace;

import com.ixvoza.LogCapture;
import com.ixvoza.example.TraceExample;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DubboTraceTest {

    @Rule
    public LogCapture spans = new LogCapture("zipkinlog");

    /** The provider's span and the consumer's span of one call: same ids, name, and their own marks. */
    private void assertOneTracedCall(boolean failed) {
        assertEquals(2, spans.lines.size());
        // Which side is logged first is not fixed, so each span is picked by its own annotation.
        String server = spans.lines.get(0).contains("\"value\":\"sr\"") ? spans.lines.get(0) : spans.lines.get(1);
        String client = spans.lines.get(0).contains("\"value\":\"cs\"") ? spans.lines.get(0) : spans.lines.get(1);
        assertTrue(server, server.contains("\"value\":\"ss\"") && client.contains("\"value\":\"cr\""));
        // The JSON text before "name" holds the trace, span and parent ids, so equal prefixes mean
        // both sides logged the same span.
        assertEquals(client.substring(0, client.indexOf("\"name\"")), server.substring(0, server.indexOf("\"name\"")));
        assertTrue(client, client.contains("\"name\":\"com.ixvoza.example.traceexample$greeter.greet\""));
        assertTrue(server, server.contains("\"name\":\"com.ixvoza.example.traceexample$greeter.greet\""));
        // On the failed call, both sides must carry dubbo.exception. On the good call, neither
        // may.
        assertEquals(failed, client.contains("\"key\":\"dubbo.exception\""));
        assertEquals(failed, server.contains("\"key\":\"dubbo.exception\""));
        // Cleared so the next call's check again expects exactly two lines.
        spans.lines.clear();
    }

    @Test
    public void bothEndsOfACallJoinOneSpan() throws Exception {
        TraceExample.Greeter greeter = TraceExample.dubbo();
        assertEquals("hello ann", greeter.greet("ann"));
        assertOneTracedCall(false);
        try {
            // A blank name makes the service throw. The IllegalArgumentException reaches the
            // caller unwrapped, with its message kept.
            greeter.greet("");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("empty name", e.getMessage());
        }
        assertOneTracedCall(true);
    }
}
