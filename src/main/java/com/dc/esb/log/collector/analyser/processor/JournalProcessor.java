/*
 * Finds every log line that contains a given flow number. process reads UniqueFlowNo from the
 * conditions and returns null without it. It keeps the files whose time span fits the
 * startdate/enddate window, groups the remaining .log files by name prefix, and scans each file
 * line by line, collecting matches into one list. The list is returned as is in local mode, which
 * is the default here; otherwise it is returned as UTF-8 bytes with a line separator after each
 * line.
 */
package com.dc.esb.log.collector.analyser.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.analyser.Processible;
import com.dc.esb.log.handler.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JournalProcessor implements Processible {
    private static MyLog LOG = MyLogHelper.getFactory().getLog(JournalProcessor.class);
    /**
     * True by default, unlike AbstractProcessor and LineProcessor, so process returns the list
     * unless setLocal(false) is called.
     */
    private boolean isLocal = true;

    @Override
    public Object process(List<File> files, Map conditions) {
        List<String> result = new LinkedList<String>();
        String journal = "";
        Object flowNo=conditions.get("UniqueFlowNo");
        if(flowNo!=null){
        	journal=(String)flowNo;
        }else{
        	return null;
        }

        // Only the files that pass the date filter are classified and searched.
        files = fileFilter(files, conditions);
        Map<String, List<File>> map = new HashMap<String, List<File>>();
        classifyLogFile(files, map);
        // Files are visited group by group in HashMap order, so the output order across groups is
        // not fixed. Within a group, files keep their filtered order.
        for (List<File> fs : map.values()) {
            for (File file : fs) {
                searchLogs(file, result, journal);
            }
        }
        if (!isLocal) {
            return toBytes(result);
        } else {
            return result;
        }
    }

    /**
     * Reads the file as UTF-8. A read failure is logged, and lines already added stay in the list;
     * both reader and stream are closed in finally.
     */
    private void searchLogs(File file, List<String> logs, String queueCondition) {
        BufferedReader reader = null;
        FileInputStream fis = null;
        String line;
        try {
            fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis, "utf-8"));
            while ((line = reader.readLine()) != null) {
                // This is a plain substring match: any line containing the flow number anywhere is
                // kept.
                if (line.contains(queueCondition)) {
                    logs.add(line);
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            FileUtil.close(reader);
            FileUtil.close(fis);
        }
    }

    @Override
    public void setLocal(boolean flag) {
        isLocal = flag;
    }

    // Groups the non-empty .log files by the name part before the first '['.
    private void classifyLogFile(List<File> files, Map<String, List<File>> map) {
        // A null or empty list leaves the map untouched.
        if (null == files || files.size() == 0) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Files not ending in .log, or shorter than two bytes, are skipped without a log
            // entry.
            if (!name.endsWith(".log") || file.length() < 2) {
                continue;
            }
            int index = name.indexOf("[");
            if (-1 == index) {
                LOG.warn("log file name format error! [" + file.getPath() + "]");
                continue;
            }
            // Example: esb[1500].log goes under the key esb.
            String label = name.substring(0, index);
            List<File> list = map.get(label);
            if (null == list) {
                list = new ArrayList<File>();
                list.add(file);
                map.put(label, list);
            } else {
                list.add(file);
            }
        }
    }

    /**
     * Writes each line as UTF-8, followed by FileUtil.LINE_SEPARATOR in the platform default
     * encoding. On an error it logs and returns null.
     */
    private byte[] toBytes(List<String> contents) {
        byte[] result = null;
        if (contents != null) {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                for (Object obj : contents) {
                    output.write(obj.toString().getBytes("utf-8"));
                    output.write(FileUtil.LINE_SEPARATOR.getBytes());
                }
                result = output.toByteArray();
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Same date-window rule as AbstractProcessor.fileFilter: an absent or 0 bound is open, the
     * start comes from the bracketed number in the file name, and the end comes from lastModified.
     * With no bounds the input list is returned unchanged.
     */
    private List<File> fileFilter(List<File> files, Map conditions) {

        long beginTime = 0;
        long endTime = 0;
        Object beginTimeStr = conditions.get("startdate");
        if(null != beginTimeStr){
            beginTime = (long)beginTimeStr;
        }
        Object endStr = conditions.get("enddate");
        if(null != endStr){
            endTime = (long)endStr;
        }

        if (beginTime == 0 && endTime == 0) {
            return files;
        }
        List<File> list = new ArrayList<File>();
        for (File file : files) {
            long createTime = getFileCreateTime(file);
            long lastModifiedTime = file.lastModified();
            if (beginTime == 0) {
                if (createTime < endTime) {
                    list.add(file);
                }
            } else if (endTime == 0) {
                if (beginTime < createTime || lastModifiedTime >= beginTime) {
                    list.add(file);
                }
            } else if ((lastModifiedTime >= beginTime && lastModifiedTime <= endTime) ||
                    (createTime >= beginTime && createTime <= endTime)) {
                list.add(file);
            } else if (createTime <= beginTime && lastModifiedTime >= endTime) {
                list.add(file);
            }
        }
        return list;
    }

    /**
     * Returns the number between the first '[' and the first ']' of the name. If that text is
     * missing or not a number, it logs an error and returns 0.
     */
    private long getFileCreateTime(File file) {
        long createTime = 0;
        String fileName = file.getName();
        int startIndex = fileName.indexOf("[");
        int endIndex = fileName.indexOf("]");
        try {
            String timeStr = fileName.substring(startIndex + 1, endIndex);
            createTime = Long.valueOf(timeStr);
        } catch (Exception e) {
            LOG.error("file name error ! [" + file + "]");
        }
        return createTime;
    }
}
