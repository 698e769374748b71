package com.ixvoza.dubbo.trace;

import com.ixvoza.LogCapture;
import com.ixvoza.dubbo.trace.util.LogUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TraceContextTest {

    @Rule
    public LogCapture traceLog = new LogCapture("tracelog");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static HttpServletRequest withTraceIdHeader(String traceId) {
        return (HttpServletRequest) Proxy.newProxyInstance(TraceContextTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> TraceContext.TRACE_ID_NAME.equals(args[0]) ? traceId : null);
    }

    @Test
    public void httpEntryKeepsOrCreatesTheTraceIdPerThread() {
        TraceContext.httpEntry(withTraceIdHeader("abc"));
        assertEquals("httpabc", TraceContext.get().traceId);
        TraceContext.httpEntry(withTraceIdHeader(null));
        assertTrue(TraceContext.get().traceId.startsWith("uuid"));
        TraceEntry entry = new TraceEntry();
        TraceContext.put(entry);
        assertSame(entry, TraceContext.get());
        TraceContext.clear();
        assertNull(TraceContext.get());
    }

    @Test
    public void recordWritesFieldsJoinedByCharOne() {
        TraceContext.record("10.0.0.1", "t1", "com.example.Api", "find", null, "s1", 1, 2, true, "ok");
        TraceContext.record("10.0.0.1", null, "com.example.Api", "find", "p1", "s1", 1, 2, false, "ok");
        TraceContext.record("10.0.0.1", "t1", "boom");
        assertEquals("dp\u000110.0.0.1\u0001t1\u0001com.example.Api\u0001find\u0001\u0001s1\u00011\u00012\u0001ok", traceLog.lines.get(0));
        String[] consumer = traceLog.lines.get(1).split("\u0001");
        assertEquals("dc", consumer[0]);
        assertTrue(consumer[2].startsWith("gen"));
        String[] exception = traceLog.lines.get(2).split("\u0001");
        assertEquals(Arrays.asList("ex", "10.0.0.1", "t1"), Arrays.asList(exception).subList(0, 3));
        assertEquals("boom", exception[4]);
    }

    @Test
    public void printLogAppendsALinePerElementUnderTheGivenDir() throws Exception {
        LogUtil.setLoggerDir(folder.getRoot().getPath() + "/");
        assertEquals(folder.getRoot().getPath(), LogUtil.rootPath);
        File log = new File(folder.getRoot(), "trace.log");
        // An existing file for the day before keeps a run between 00:00 and 01:00 from rolling over.
        Calendar lastDay = Calendar.getInstance();
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
        folder.newFile("trace.log." + new SimpleDateFormat("yyyy-MM-dd").format(lastDay.getTime()));
        LogUtil.printLog(Collections.<String>emptyList());
        assertFalse(log.exists());
        LogUtil.printLog(Arrays.asList("a", "b"));
        LogUtil.printLog(Arrays.asList("c"));
        assertEquals(Arrays.asList("a", "b", "c"), Files.readAllLines(log.toPath()));
    }
}
