/*
 * Holds per-thread trace state and writes trace records to a dedicated log4j logger. A static
 * block configures the "tracelog" logger once, when the class loads, to write to a daily-rolling
 * file. httpEntry or put binds a TraceEntry to the current thread, get reads it back, and clear
 * removes it when the thread's work ends. The record methods join call or event details into one
 * line whose fields are separated by the char 1 control character.
 */
package com.ixvoza.dubbo.trace;

import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 调用链上下文,需要项目引入log4j
 */
public class TraceContext {
    /**
     * Names for trace values carried between processes; httpEntry reads the incoming trace id from
     * the header named by TRACE_ID_NAME.
     */
    public static final String TRACE_ID_NAME = "traceId";
    public static final String TRACE_LEVEL_NAME = "traceLevel";
    public static final String TRACE_CLIENTIP_NAME = "traceClientIp";
    public static final String TRACE_SPAN_ID = "spanId";
    public static final String TRACE_PARENT_SPAN_ID = "parent_spanId";
    
    private static Logger traceLogger;
    private static SimpleDateFormat dateFormat;
    static {
        //初始化logger
        Properties pro = new Properties();
        pro.put("log4j.logger.tracelog", "INFO,tracelog");
        // Additivity off keeps trace lines out of the root logger's appenders, and the "%m%n"
        // pattern writes only the record text on each line.
        pro.put("log4j.additivity.tracelog", "false");
        pro.put("log4j.appender.tracelog", "org.apache.log4j.DailyRollingFileAppender");
        pro.put("log4j.appender.tracelog.File", "/data/www/logs/apps/trace/trace.log");
        pro.put("log4j.appender.tracelog.Append", "true");
        pro.put("log4j.appender.tracelog.DatePattern", "'.'yyyy-MM-dd'.log'");
        pro.put("log4j.appender.tracelog.Threshold", "INFO");
        pro.put("log4j.appender.tracelog.layout", "org.apache.log4j.PatternLayout");
        pro.put("log4j.appender.tracelog.layout.ConversionPattern", "%m%n");
        PropertyConfigurator.configure(pro);
        traceLogger = Logger.getLogger("tracelog");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
	
	/**
	 * One TraceEntry per thread; on pooled threads it stays bound until clear is called or put
	 * replaces it.
	 */
	private static ThreadLocal<TraceEntry> context = new ThreadLocal<TraceEntry>();
    
    public static String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        return "uuid" + uuid;
    }
    public static void httpEntry(HttpServletRequest request) {
        String traceId = request.getHeader(TraceContext.TRACE_ID_NAME);
        TraceEntry entry = new TraceEntry();
        // A missing header gets a fresh random id with the prefix "uuid". A header value "abc" is
        // kept as "httpabc", so the prefix shows where the id came from.
        if (traceId == null) {
            UUID uuid = UUID.randomUUID();
            entry.traceId = "uuid" + uuid.toString();
        }
        else {
            entry.traceId = "http" + traceId;
        }
        context.set(entry);
    }
    public static void put(TraceEntry traceEntry) {
        context.set(traceEntry);
    }
    public static TraceEntry get() {
        return context.get();
    }
    
    public static void clear() {
		context.remove();
    }

    /**
     * 
     * @param ip
     * @param traceId 追踪的id,如果为空,则产生一个以gen开头、基于当前时间的id
     * @param serviceInterface 接口
     * @param method 方法
     * @param parentId 父id
     * @param spanId 当前id
     * @param st 开始时间
     * @param et 结束时间
     * @param provider 是否为提供端
     * @param message 消息
     */
    public static void record(String ip, String traceId, String serviceInterface, String method, String parentId, String spanId, long st, long et, boolean provider,String message) {
    	if(traceId == null) {
    		// For example, a call at millisecond 1000 with no trace id is logged as "gen1000".
    		traceId = "gen" + System.currentTimeMillis();
    	}
        if (provider) {
            // Provider calls are tagged "dp" and consumer calls "dc"; the ten fields are joined by
            // char 1 in the order shown.
            String record = StringUtils.join(new Object[] {"dp", ip, traceId, serviceInterface,method, parentId, spanId, st,et,message}, (char)1);
            traceLogger.info(record);
        }
        else {
            String record = StringUtils.join(new Object[] {"dc", ip, traceId, serviceInterface,method, parentId, spanId, st,et,message}, (char)1);
            traceLogger.info(record);
        }
    }
    
    public static void record(String ip, String traceId, String message) {
        // Event records are tagged "ex" and stamped with the current time instead of a start and
        // end time.
        String record = StringUtils.join(new Object[] {"ex", ip, traceId, System.currentTimeMillis() ,message}, (char)1);
        traceLogger.info(record);
    }
}
