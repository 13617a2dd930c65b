/*
 * Writes per-project data source configuration files that arrive as one serialized object. The
 * body is a Java-serialized map from project name to a second map, which maps data source name to
 * file bytes. autoRun reads it with an ObjectInputStream limited to a fixed set of map, String and
 * byte-array classes. unpack then writes each byte array as hibernate.cfg.xml in
 * projects/<project>/dbresource/<data source>/. A null or empty body is treated as success.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.util.ByteArrayInputStream;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class LoadDBResourceInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            LoadDBResourceInvoker.class);

    private String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";

    private static final String fileName = "hibernate.cfg.xml";
    private static final String DBRESOURCE = "dbresource";
    /**
     * Class names accepted during deserialization ("[B" is the JVM name for byte[]); any other
     * class in the stream ends reading with an InvalidClassException.
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap",
            "java.util.Hashtable", "java.lang.String", "[B"));

    @Override
    public byte[] autoRun(byte[] body, Properties properties) {
        if (null == body || body.length == 0) {
            return ICompInvoker.SUCCESS;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        HashMap<String, Map<String, byte[]>> map = new HashMap<String, Map<String, byte[]>>();
        try {
            ObjectInputStream objIn = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The name is checked before super.resolveClass, so a class outside the list
                    // is not loaded by this stream.
                    if (!ALLOWED_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unsupported class");
                    }
                    return super.resolveClass(desc);
                }
            };
            // If reading fails for any reason, the trace is printed and map stays the empty map
            // created above. No files are written and SUCCESS is still returned.
            map = (HashMap<String, Map<String, byte[]>>) objIn.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String projectName = (String) it.next();
            Map dataSources = map.get(projectName);
            Iterator childIt = dataSources.keySet().iterator();
            while (childIt.hasNext()) {
                String dataSourceName = (String) childIt.next();
                byte[] bodyBytes = (byte[]) dataSources.get(dataSourceName);
                unpack(bodyBytes,projectName,dataSourceName);
            }
        }
        return ICompInvoker.SUCCESS;
    }

    private void unpack(byte[] body,String projectName,String dataSourceName) {
        // Example: project p1 and data source ds1 give <install root>/projects/p1/dbresource/ds1.
        String destDir = rootPath + File.separatorChar + projectName+File.separatorChar+DBRESOURCE+File.separatorChar+dataSourceName;
        if(null == body || body.length < 0) {
            return;
        }
        File destFilePath = new File(destDir);
        // Any missing directories on the path, including the project folder, are created.
        if (!destFilePath.exists()) {
            destFilePath.mkdirs();
        }
        File destFile = new File(destDir, fileName);
        FileOutputStream fOut = null;
        try {
            // Opening the stream replaces any existing hibernate.cfg.xml in that folder with the
            // new bytes.
            fOut = new FileOutputStream(destFile);
            fOut.write(body);
            if(log.isDebugEnabled()) {
                log.debug("工程："+projectName+",数据源名称是:"+dataSourceName+"保存到"+destFile.getAbsolutePath()+"成功");
            }
        } catch (Exception e) {
            // A write failure is only logged; the caller moves on to the next data source.
            if(log.isErrorEnabled()) {
                log.error("工程："+projectName+",数据源名称是:"+dataSourceName+"保存到"+destFile.getAbsolutePath()+"失败",e);
            }
        } finally {
            // Closed in finally so the file handle is released whether or not the write succeeded.
            if(fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
