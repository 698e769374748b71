/*
 * Writes each finished Brave span as one text line to its own log4j logger, "zipkinlog". The
 * logger is set up once, when the class loads, with a daily-rolling file and additivity off, so
 * spans stay out of other logs. Annotations added through addDefaultAnnotation wait in a set until
 * the next span is collected.
 */
package com.ixvoza.dubbo.trace.brave;

import com.github.kristofa.brave.SpanCollector;
import com.twitter.zipkin.gen.BinaryAnnotation;
import com.twitter.zipkin.gen.Span;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 输出Span到日志
 * 
 * 要保证日志和dubbo和servlet之间的日志分开配置,不对业务造成影响
 */
public class LoggingSpanCollector implements SpanCollector {
    
	private static final Logger traceLogger;
	static{
        //初始化logger
        Properties pro = new Properties();
        pro.put("log4j.logger.zipkinlog", "INFO,zipkinlog");
        pro.put("log4j.additivity.zipkinlog", "false");
        pro.put("log4j.appender.zipkinlog", "org.apache.log4j.DailyRollingFileAppender");
        pro.put("log4j.appender.zipkinlog.File", "/data/www/logs/apps/trace/zipkin_trace.log");
        pro.put("log4j.appender.zipkinlog.Append", "true");
        pro.put("log4j.appender.zipkinlog.DatePattern", "'.'yyyy-MM-dd'.log'");
        pro.put("log4j.appender.zipkinlog.Threshold", "INFO");
        pro.put("log4j.appender.zipkinlog.layout", "org.apache.log4j.PatternLayout");
        pro.put("log4j.appender.zipkinlog.layout.ConversionPattern", "%m%n");

        PropertyConfigurator.configure(pro);
		traceLogger = Logger.getLogger("zipkinlog");
	}

    private final Set<BinaryAnnotation> defaultAnnotations ;//默认的参数

    public LoggingSpanCollector() {
    	defaultAnnotations = new LinkedHashSet<BinaryAnnotation>();
    }

    @Override
    public void collect(Span span) {
        // A null span is ignored and leaves any waiting annotations in place.
        if (span == null) {
            return;
        }

        // Default annotations go onto the next collected span only, and then the set is emptied; a
        // second span gets none unless more are added.
        if(defaultAnnotations.isEmpty() == false) {
        	for(BinaryAnnotation ba : defaultAnnotations) {
        		span.addToBinary_annotations(ba);
        	}
        	// 清除默认Annotation
        	defaultAnnotations.clear();
        }
        getLogger().info(span.toString());
    }

    public void addDefaultAnnotation(String key, String value) {
    	// The LinkedHashSet keeps insertion order and drops an annotation equal to one already
    	// waiting.
    	defaultAnnotations.add(BinaryAnnotation.create(key, value, null));
    }

    Logger getLogger() {
		return traceLogger;
	}
}
