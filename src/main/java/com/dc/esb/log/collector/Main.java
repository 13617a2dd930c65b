package com.dc.esb.log.collector;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.renribex.impls.esb.ESBConfig;

/**
 * Manual test entry point: it runs the "business" trigger and writes the returned bytes to a local
 * file (-Dlog.collector.output, test11.log by default).
 */
public class Main {
    public static void main(String ...args) throws Exception {
        // conf/collectors.xml under the install root (-Dcom.dc.install_path, else the working directory)
        ESBConfig.setRoot(System.getProperty("com.dc.install_path", System.getProperty("user.dir")));
        CollectorFactory.getInstance().init();
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("UniqueFlowNo", "cluster1-local_in-20120423140753-000003");
        String uniqueFlowNo = "cluster1-local_in-20120423140753-000003";
        // the KEYWORDS analysis (business) reads its keyword list: the lines that hold the flow number
        conditions.put("keywords", Arrays.asList(uniqueFlowNo));
        long b = 1334739439501L;
        long e = System.currentTimeMillis();

        // "hh" is the 12-hour clock, so afternoon times such as 16:57 do not round-trip through
        // format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss,SSS");
        System.out.println("========"+ sdf.parse("2012-04-18 16:57:18,767").getTime());

        System.out.println(e);
        System.out.println(sdf.format(new Date(e)));
        
        // Assumes the trigger exists and returns bytes; a timeout returns null and the write then
        // throws.
        byte[] result = (byte[])CollectorFactory.getInstance().lookup("business").execute(conditions, false);
        int pos = 0;
        FileOutputStream fos = new FileOutputStream(new File(System.getProperty("log.collector.output", "test11.log")));
        fos.write(result);
        fos.close();
        // the analysers' pool threads would keep the JVM alive
        System.exit(0);

    }
}
