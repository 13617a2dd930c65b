/*
 * Loads memcached server addresses from a properties file under the installation's "protocol"
 * directory and exposes them as an array.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public class MemCachedConfig {

    private String[] memCachedAds;
    private MyLog log = MyLogHelper.getFactory().getLog(MemCachedConfig.class);

    /**
     * Each property value becomes one address, and keys are ignored. Order follows Properties'
     * hash iteration, not file order. An empty file yields a zero-length array.
     */
    MemCachedConfig() throws FileNotFoundException, IOException {
        Properties pro = _load();
        int size = pro.size();
        memCachedAds = new String[size];
        Collection<Object> cl = pro.values();
        int index = 0;
        Iterator<Object> it = cl.iterator();
        while (it.hasNext()) {
            // Values read by Properties.load are strings, so this cast holds for file-loaded
            // entries.
            String nextElement = (String) it.next();
            memCachedAds[index] = nextElement;
            log.debug("MemCached[" + index + "] -> [" + nextElement + "].");
            index++;
        }
    }

    /**
     * The file is <installRoot>/protocol/memCached.properties; if it is absent,
     * FileNotFoundException propagates and construction fails.
     */
    private Properties _load() throws FileNotFoundException, IOException {
        String confDir = ESBConfig.getConfig().getInstallRoot()
                + File.separator + "protocol";
        File confFile = new File(confDir, "memCached.properties");
        Properties pro = new Properties();
        FileInputStream inStream = new FileInputStream(confFile);
        pro.load(inStream);
        inStream.close();
        return pro;
    }

    /**
     * Returns a copy, so callers cannot alter the stored addresses.
     */
    public String[] getMemCachedAddresses() {
        return Arrays.copyOf(memCachedAds, memCachedAds.length);
    }
}
