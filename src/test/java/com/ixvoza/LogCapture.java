package com.ixvoza;

import com.ixvoza.dubbo.trace.TraceContext;
import com.ixvoza.dubbo.trace.brave.BraveConfig;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects what the library writes to one of its log4j loggers ("zipkinlog" or "tracelog") during a test.
 */
public class LogCapture extends ExternalResource {

    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private final Logger logger;
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            lines.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    public LogCapture(String loggerName) {
        // Both classes configure their logger when they load, which drops appenders added before.
        BraveConfig.getBrave();
        TraceContext.clear();
        logger = Logger.getLogger(loggerName);
    }

    @Override
    protected void before() {
        logger.addAppender(appender);
    }

    @Override
    protected void after() {
        logger.removeAppender(appender);
    }
}
