package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.Log4jReset;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLogConfigInvoker extends AbstractAutoRunInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(GetLogConfigInvoker.class);
    private static final String log4jConfigPath = ESBConfig.getConfig().getInstallRoot() + File.separator
            + "log4j.properties";
    private static final String htmlTag = "&lt;br&gt;";

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        try {
            String jsonResult = new String(body, "utf-8");
            JSONObject resultParam = new JSONObject(jsonResult);
            if (resultParam.has("stateArray")) {
                JSONArray paramArray = resultParam.getJSONArray("stateArray");
                if (paramArray != null && paramArray.length() > 0) {
                    for (int index = 0; index < paramArray.length(); index++) {
                        JSONObject obj = (JSONObject) paramArray.get(index);
                        String logconfig = obj.getString("logconfig");
                        logconfig = logconfig.replaceAll(htmlTag, System.getProperty("line.separator"));
                        saveConfigToFile(logconfig);
                        reloadConfig();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            log.error(e);
            return ICompInvoker.FAILED;
        } catch (JSONException e) {
            log.error(e);
            return ICompInvoker.FAILED;
        } catch (IOException e) {
            log.error(e);
            return ICompInvoker.FAILED;
        }
        return ICompInvoker.SUCCESS;
    }

    private void saveConfigToFile(String config) throws IOException {
        FileWriter writer =  new FileWriter(log4jConfigPath);
        writer.write(config);
        writer.flush();
        writer.close();
    }

    private void reloadConfig() {
        Log4jReset.resetMyLogConfig(log4jConfigPath);
    }

}
