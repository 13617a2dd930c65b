/*
 * Parses one platform log line into a map of fields, reading from the file handle that the base
 * class supplies. It skips blank lines, turns the text into UTF-8, then splits it on the first two
 * bracket pairs. A line "<time> [F1] [L2] text" gives time, UniqueFlowNo "F1", loop "L2" and the
 * whole line as msg.
 */
package com.dc.esb.log.handler.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PlatformFileHelp extends AbstractLogFileOperationHelp {
    public PlatformFileHelp(File f) {
        super(f);
    }

    @Override
    public Map<String, Object> readRecord() {
        RandomAccessFile raf = getRaf();
        String record = null;
        try {
            record = readLine(raf);
            // Keeps reading while blank or null lines come back and the pointer is still short of
            // the file length, so a run of empty lines is skipped.
            while (raf.getFilePointer() < getLogFile().length()
                    && (null == record || record.length() <= 0)) {
                record = readLine(raf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Maps each char back to one byte under ISO-8859-1 and decodes those bytes as UTF-8,
            // which gives the right text when the line held one char per raw byte.
            record = new String(record.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Map<String, Object> elementMap = new HashMap<String, Object>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int indexOfFirst = record.indexOf("[");
        if (indexOfFirst >= 0) {
            String time = record.substring(0, indexOfFirst).trim();
            Date date = null;
            try {
                date = sdf.parse(time);
            } catch (ParseException e) {
                // On a parse failure the raw line is printed and time is stored as null.
                System.out.println(record);
            }
            elementMap.put("time", date);
        }
        int indexOfSecond = record.indexOf("]");
        // With no "[" the index is -1, so any "]" still yields a flow number taken from the start
        // of the line.
        if (indexOfSecond > indexOfFirst) {
            String flowNo = record.substring(indexOfFirst + 1, indexOfSecond);
            elementMap.put("UniqueFlowNo", flowNo);
        }
        // For "[F1] [L2] x", sub is "[L2] x", its "]" sits at 3, and substring(1, 3) gives "L2".
        String sub = record.substring(indexOfSecond + 1).trim();
        int subIndexSecond = sub.indexOf("]");
        if (subIndexSecond >= 1) {
            String loop = sub.substring(1, subIndexSecond).trim();
            elementMap.put("loop", loop);
        }
        elementMap.put("msg", record);

        return elementMap;
    }
}
