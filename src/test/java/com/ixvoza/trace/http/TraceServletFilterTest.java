/*
 * Sends real HTTP requests to Jetty behind TraceServletFilter. A plain request gets a new server
 * span named by its URL. A request with B3 headers gets a span that reuses the caller's trace and
 * span ids.
 */
package com.ixvoza.trace.http;

import com.ixvoza.LogCapture;
import com.ixvoza.example.TraceExample;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;

import java.net.URL;
import java.net.URLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TraceServletFilterTest {

    @Rule
    public LogCapture spans = new LogCapture("zipkinlog");

    @Test
    public void servletRequestsGetSpansNamedByTheirUrl() throws Exception {
        Server server = TraceExample.jetty();
        try {
            String url = TraceExample.url(server, "/path");
            assertEquals("hello /path", IOUtils.toString(new URL(url + "?x=1"), "UTF-8"));
            // remove(0) takes the first span out, so index 0 below is the second request's span.
            String span = spans.lines.remove(0);
            // The name is the request URL without "?x=1", which is why url, not url plus query, is
            // expected.
            assertTrue(span, span.contains("\"name\":\"" + url + "\""));
            assertTrue(span, span.contains("\"value\":\"sr\"") && span.contains("\"value\":\"ss\""));

            URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("X-B3-TraceId", "463ac35c9f6413ad");
            connection.setRequestProperty("X-B3-SpanId", "a2fb4a1d1a96d312");
            connection.setRequestProperty("X-B3-Sampled", "1");
            IOUtils.toString(connection.getInputStream(), "UTF-8");
            // The span carries the given X-B3-TraceId and X-B3-SpanId, which shows the server
            // joined the caller's span rather than starting its own.
            assertTrue(spans.lines.get(0), spans.lines.get(0).startsWith("{\"traceId\":\"463ac35c9f6413ad\",\"id\":\"a2fb4a1d1a96d312\""));
        } finally {
            server.stop();
        }
    }
}
