/*
 * Rewrites a project's mxsd_process.properties from a JSON list of key, value and description
 * entries, then reloads the project's resource loaders. Entries from the message replace keys of
 * the same name. Keys that exist only in the current file are kept, with their comments, through
 * _merge. The current file is loaded first, so if it is missing or unreadable the call fails
 * before anything is written.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.ProjectConfigManager;
import com.dc.esb.container.project.interfaces.IProjectResourceLoader;
import com.dc.esb.container.util.file.AdvancedProperties;
import com.dc.esb.monitor.view.configMng.appenvMng.EnvBean;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class UpdateAppEnvInvoker implements ICompInvoker {

    private static MyLog log = MyLogHelper.getFactory().getLog(UpdateAppEnvInvoker.class);
    /**
     * This is an instance field, so the install root is read each time an invoker is constructed.
     */
    private String rootpath = ESBConfig.getConfig().getInstallRoot() + File.separator + "projects" + File.separator;


    @Override
    public byte[] invoke(byte[] pack, Properties properties) throws AdminServiceException {
        String projectid = properties.getProperty("MXSD_PROJECT");
        String json = null;
        try {
            json = new String(pack, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            log.error("下发工程" + projectid + "参数报文有误", e1);
            return ICompInvoker.FAILED;
        }
        // A blank project id or a blank body is rejected before any file is touched.
        if (projectid == null || projectid.trim().length() < 1 || json == null || json.trim().length() < 1) {
            log.error("下发工程" + projectid + "参数失败");
            return ICompInvoker.FAILED;

        }
        // For example, project P1 gives
        // <installRoot>/projects/P1/resource/config/mxsd_process.properties.
        String filepath = rootpath + projectid + File.separator + "resource" + File.separator + "config";
        File file = new File(filepath, "mxsd_process.properties");
        PropertiesConfiguration prop = new PropertiesConfiguration();
        AdvancedProperties extprop = new AdvancedProperties();
        prop.setEncoding("utf-8");
        // Delimiter parsing is disabled so that a value containing commas stays a single string
        // instead of becoming a list, which the String cast in _merge relies on.
        prop.setDelimiterParsingDisabled(true);
        try {
            prop.load(file);
        } catch (ConfigurationException e) {
            log.error("读取" + projectid + "工程mxsd_process.properties文件错误", e);
            return ICompInvoker.FAILED;
        }

        Gson gson = new Gson();
        List<EnvBean> beanlist = (List) gson.fromJson(json, new TypeToken<List<EnvBean>>() {
        }.getType());
        for (EnvBean bean : beanlist) {
            String key = bean.getPkey();
            String value = bean.getPvalue();
            String comment = bean.getDescs();
            // If the same key appears more than once in the message, the later entry overwrites
            // the earlier one.
            extprop.setProperty(key, value);
            extprop.setComment(key, comment);

        }
        // The merge runs after the message entries are set, so message values win over the file's
        // values for the same key.
        _merge(prop, extprop);

        try {
            extprop.store(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            log.error(projectid + "工程mxsd_process.properties文件找不到", e);
            return ICompInvoker.FAILED;
        } catch (IOException e) {
            log.error("写入" + projectid + "工程mxsd_process.properties文件错误", e);
            return ICompInvoker.FAILED;
        }
        // Each loader is unloaded and then loaded again, so it picks up the rewritten file.
        List<IProjectResourceLoader> list = ProjectConfigManager.getProjectConfig(projectid).get();
        for (IProjectResourceLoader source : list) {
            source.unload();
            source.load();
        }
        if (log.isInfoEnabled()) log.debug("Update Property success!");
        return ICompInvoker.SUCCESS;
    }

    // 将原文件中新配置没有的属性及注释合并进来
    private void _merge(final PropertiesConfiguration prop, AdvancedProperties extprop) {
        for (Iterator it = prop.getKeys(); it.hasNext(); ) {
            String key = (String) it.next();
            if (!extprop.containsKey(key)) {
                extprop.setProperty(key, (String) prop.getProperty(key));
                extprop.setComment(key, prop.getLayout().getComment(key));
            }
        }
        if (log.isDebugEnabled()) log.debug("merge properties success");
    }


}
