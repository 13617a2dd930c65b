/*
 * Fetches this node's log4j settings from the console and applies them locally. invoke builds a
 * request naming the node's location when the caller passes no body, then hands off to the base
 * invoker. autoRun receives the reply and, for the database type, writes the content over
 * log4j.properties in the install root and resets logging from that file.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.Log4jReset;
import com.dc.esb.journallog.impls.DataSerializable;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class GetLogConfigInvoker extends AbstractAutoRunInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(GetLogConfigInvoker.class);
    /**
     * Static final, so the path is worked out once when the class loads.
     */
    private static final String log4jConfigPath = ESBConfig.getConfig().getInstallRoot() + File.separator
            + "log4j.properties";
    /**
     * Every occurrence of this escaped tag in the received content is replaced with the platform
     * line separator before saving.
     */
    private static final String htmlTag = "&lt;br&gt;";

    /**
     * Asks for the log settings of this node's location, as the console's LogConfigInitInvoker
     * reads it (LocationId).
     */
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        if (body == null) {
            DataSerializable ds = new DataSerializable();
            try {
                // A failure reading the location is wrapped in AdminServiceException, so no
                // request is sent.
                ds.setProperty("LocationId", ClientConfig.getInstance().getLocation());
            } catch (Exception e) {
                throw new AdminServiceException(e);
            }
            body = DataSerializable.toBytes(ds);
        }
        return super.invoke(body, headers);
    }

    /**
     * The console's answer, as LogConfigUpdateInvoker reads it: the log4j settings
     * (Log4jConfigContent) of the type "database" are saved and reloaded; another type, or none
     * (no settings stored), leaves the node's own.
     */
    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        try {
            DataSerializable ds = DataSerializable.toObject(body);
            // equalsIgnoreCase on a null property gives false, so a reply with no type is skipped
            // and still reports SUCCESS.
            if ("database".equalsIgnoreCase(ds.getProperty("Log4jConfigType"))) {
                String logconfig = ds.getProperty("Log4jConfigContent");
                logconfig = logconfig.replaceAll(htmlTag, System.getProperty("line.separator"));
                // Saving must come first because reloadConfig reads the file back from the same
                // path.
                saveConfigToFile(logconfig);
                reloadConfig();
            }
        } catch (IOException e) {
            // Any IOException in the block ends here and yields FAILED; the settings may then be
            // only partly applied.
            log.error(e);
            return ICompInvoker.FAILED;
        }
        return ICompInvoker.SUCCESS;
    }

    private void saveConfigToFile(String config) throws IOException {
        // FileWriter truncates any existing file and writes with the platform default charset.
        FileWriter writer =  new FileWriter(log4jConfigPath);
        writer.write(config);
        writer.flush();
        writer.close();
    }

    private void reloadConfig() {
        Log4jReset.resetMyLogConfig(log4jConfigPath);
    }

}
