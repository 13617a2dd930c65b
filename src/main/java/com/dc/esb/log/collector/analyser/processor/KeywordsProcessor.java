/*
 * Finds the flow numbers of log lines that contain all of a set of keywords within a time window.
 * It plugs into AbstractProcessor, whose search tasks call process once per file. process keeps
 * lines holding every keyword, takes the flow number from the first bracketed text and the time
 * from a leading timestamp, and adds flowNo;fileName once per task if the time fits. In local mode
 * the merged set goes into an SQLite table and the count of distinct flow numbers is returned;
 * otherwise the set is written out as UTF-8 lines.
 */
package com.dc.esb.log.collector.analyser.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.sqlite.SQLiteHelp;
import com.dc.esb.log.handler.FileUtil;
import com.dc.esb.util.StringConverterUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class KeywordsProcessor extends AbstractProcessor {
    private static MyLog LOG = MyLogHelper.getFactory().getLog(KeywordsProcessor.class);
    /**
     * Matches the first 23 characters of a line in the form yyyy-MM-dd HH:mm:ss,SSS, which
     * parseTime then reads by fixed positions.
     */
    private static final String TIMESTAMP_REGEX = "\\d{4}\\-\\d{2}\\-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3}";

    public KeywordsProcessor() {
        // Both ordering flags are set to true.
        super(true, true);
    }

    @Override
    protected void process(File file, Map conditions, List result) throws Exception {
        List<String> keywords = null;
        long lineStamp;
        long beginTime = 0;
        long endTime = 0;
        boolean isMatch;
        String line = null;
        Object key = conditions.get("keywords");
        if (null != key) {
            // Unchecked cast: the keywords condition is expected to be a List of strings.
            keywords = (List) key;
        }
        Object beginTimeStr = conditions.get("startdate");
        if (null != beginTimeStr) {
            // startdate and enddate are epoch-millisecond longs; 0 or absent leaves that side of
            // the window open.
            beginTime = (long) beginTimeStr;
        }
        Object endStr = conditions.get("enddate");
        if (null != endStr) {
            endTime = (long) endStr;
        }
        String uniqueFlowNo;

        FileInputStream fis = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "utf-8"));
        while ((line = reader.readLine()) != null) {
            isMatch = true;
            isMatch = keywordsFilter(line, keywords);
            if (isMatch) {
                // The flow number is the text between the first '[' and ']' of the line.
                uniqueFlowNo = "";
                int start = line.indexOf("[");
                int end = line.indexOf("]");
                // Lines with no brackets, or with a ']' before the first '[', are skipped.
                if (start == -1 || end == -1 || end < start) {
                    continue;
                }
                // Example: a line containing [F123] gives F123. An empty bracket pair gives an
                // empty string, which is rejected just below along with the literal text null.
                char[] noChar = new char[end - start - 1];
                line.getChars(start + 1, end, noChar, 0);
                uniqueFlowNo = new String(noChar);
                if (StringUtils.isBlank(uniqueFlowNo) || uniqueFlowNo.equalsIgnoreCase("null")) {
                    continue;
                }
                String timestamp = "";
                // A line must be longer than the 23-character timestamp or it is skipped. A prefix
                // that fails the pattern is also skipped, without an error.
                if (line.length() > 23) {
                    timestamp = line.substring(0, 23);
                } else {
                    continue;
                }
                if (timestamp.matches(TIMESTAMP_REGEX)) {
                    lineStamp = 0;
                    lineStamp = parseTime(timestamp);
                    timeFilter(beginTime, endTime, uniqueFlowNo, lineStamp, file.getName(), result);
                }
            }
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * Adds the key flowNo;fileName at most once per result list. With only one bound the check is
     * strict: the line must be below the end or above the start. With both bounds the window is
     * inclusive at each end. Example: with begin 100 and end 200, a line at 200 is kept, but with
     * only end 200 it is dropped.
     */
    private void timeFilter(long beginTime, long endTime, String uniqueFlowNo, long lineStamp, String fileName, List result) {
        String str = uniqueFlowNo + ";" + fileName;
        if (beginTime == 0 && endTime == 0) {
            if (!result.contains(str)) {
                result.add(str);
            }
        } else if (beginTime == 0) {
            if (lineStamp < endTime && !result.contains(str)) {
                result.add(str);
            }
        } else if (endTime == 0) {
            if (lineStamp > beginTime && !result.contains(str)) {
                result.add(str);
            }
        } else {
            if (lineStamp >= beginTime && lineStamp <= endTime && !result.contains(str)) {
                result.add(str);
            }
        }
    }

    /**
     * Returns true only if the line contains every keyword; an empty list matches every line.
     */
    private boolean keywordsFilter(String line, List<String> keywords) {
        for (String string : keywords) {
            if (!line.contains(string)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void sort(Object[] array) {
        // Uses natural ordering, so every element must be mutually comparable, such as the String
        // keys built here.
        Arrays.sort(array);
    }

    /**
     * Reads the fixed positions of the timestamp. The month is lowered by one because Calendar
     * months count from 0, and the milliseconds are added after the calendar conversion. Any part
     * that fails to parse becomes 0 through string2Int's default.
     */
    private long parseTime(String str) {
        int year = StringConverterUtil.string2Int(str.substring(0, 4), 0);
        int month = StringConverterUtil.string2Int(str.substring(5, 7), 0) - 1;
        int day = StringConverterUtil.string2Int(str.substring(8, 10), 0);
        int hour = StringConverterUtil.string2Int(str.substring(11, 13), 0);
        int minute = StringConverterUtil.string2Int(str.substring(14, 16), 0);
        int second = StringConverterUtil.string2Int(str.substring(17, 19), 0);
        int millisecond = StringConverterUtil.string2Int(str.substring(20, 23), 0);
        Calendar c = new GregorianCalendar(year, month, day, hour, minute, second);
        c.setTimeZone(TimeZone.getDefault());
        return c.getTimeInMillis() + millisecond;
    }

    @Override
    protected void storeData(Set result, String tableName) {
        LOG.debug("query result size" + result.size());
        // Without a table name nothing is stored; the empty name is only logged.
        if (StringUtils.isNotEmpty(tableName)) {
            SQLiteHelp help = SQLiteHelp.getInstance();
            help.insertFlowNo(tableName, result);
        } else {
            LOG.error("tableName is " + tableName);
        }
    }

    @Override
    protected int getDataSize(String tableName) {
        // Counts distinct flow numbers, so the same flow found in several files counts once.
        String sql = "select count(distinct flowNo) from " + quoteIdentifier(tableName);
        List<List> res = SQLiteHelp.getInstance().queue(sql);
        return (Integer) res.get(0).get(0);
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any double quote inside it, so the name
        // stays a single quoted SQL identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    protected byte[] convertBytes(Set contents) {
        ByteArrayOutputStream output = null;
        if (contents != null) {
            try {
                output = new ByteArrayOutputStream();
                for (Object obj : contents) {
                    output.write(obj.toString().getBytes("utf-8"));
                    output.write(FileUtil.LINE_SEPARATOR.getBytes());
                }
                return output.toByteArray();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            } finally {
                FileUtil.close(output);
            }
        }
        return null;
    }

}
