/*
 * Appends batches of trace lines to trace.log under a root directory and renames the file to a
 * dated archive after midnight. The methods are synchronized, so directory changes and writes from
 * different threads don't interleave. Errors are printed rather than thrown.
 */
package com.ixvoza.dubbo.trace.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class LogUtil {
    
    public static String rootPath="/data/www/logs/apps/trace";
    private static SimpleDateFormat sf;
    
    
    static {
        // A failed mkdir is only printed, so the class still loads.
        try {
            initDefaultLogDirPath();
        }catch (Exception e) {
            System.out.println(e);
        }
        sf=new SimpleDateFormat("yyyy-MM-dd");
    }
    
    private static void initDefaultLogDirPath() throws IOException {
        File logDir = new File(rootPath);
        FileUtils.forceMkdir(logDir);
    }
    
    public static synchronized void setLoggerDir(String dir) {
        if( StringUtils.isNotBlank(dir) ) {
            rootPath= dir;
            // For example, "/logs/trace/" becomes "/logs/trace", so the later "/trace.log" join
            // has one slash.
            if (rootPath.endsWith("/")) {
                rootPath =rootPath.substring(0, rootPath.length()-1);
            }
            try {
                initDefaultLogDirPath();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static synchronized void printLog(List<String> log) {
        try{
            if (log == null || log.isEmpty()) {
                return;
            }
            File today=new File(rootPath+"/trace"+ ".log");
            if (today.exists() == false) {
                today.createNewFile();
            }else {
                Calendar lastDay = Calendar.getInstance();
                // Rolling happens only when a write arrives during hour 0. If no archive named for
                // the previous day exists, trace.log is moved there and a new empty file is
                // started; later writes in that hour see the archive and append normally.
                if (lastDay.get(Calendar.HOUR_OF_DAY) == 0) {//第二天
                    lastDay.add(Calendar.DAY_OF_MONTH, -1);//前一天日志
                    File lastDayFile=new File(rootPath+"/trace"+ ".log"+"."+sf.format(lastDay.getTime()));
                    if (lastDayFile.exists() == false) {
                        FileUtils.moveFile(today, lastDayFile);   
                        today=new File(rootPath+"/trace"+ ".log");
                        today.createNewFile();
                    }
                }
            }
            FileUtils.writeLines(today, log, true);
        }catch (Exception e) {
            System.out.println(e);
        }
    }
}
