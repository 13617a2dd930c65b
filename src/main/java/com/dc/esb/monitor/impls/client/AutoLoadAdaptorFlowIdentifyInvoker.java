/*
 * Reloads the adapter flow identification model when the body carries an XML document.
 * AdaptorFlowIdentifyContainer parses the XML, replaces its in-memory model with it and saves it
 * as adapterIdentify.xml under the install root's adapterIdentify directory. The constructor fixes
 * that directory path once, and autoRun does the rest on each call.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.adaptorflowidentify.AdaptorFlowIdentifyContainer;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class AutoLoadAdaptorFlowIdentifyInvoker extends AbstractAutoRunInvoker {

    private MyLog log = MyLogHelper.getFactory().getLog(
            AutoLoadAdaptorFlowIdentifyInvoker.class);
    private String rootPath;

    public AutoLoadAdaptorFlowIdentifyInvoker() {
        //		 已发布接入接出适配服务流程识别模型文件路径
        rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar
                + "adapterIdentify";
    }

    @Override
    public byte[] autoRun(byte[] body,Properties header){
        // An empty body, or one equal to the SUCCESS marker bytes, means there is nothing to load,
        // and the current model and file stay as they are.
        if (body == null || body.length == 0
                 || Arrays.equals(body, ICompInvoker.SUCCESS)) {
            if (log.isDebugEnabled()) {
				log.debug(" \u63a5\u5165\u63a5\u51fa\u9002\u914d\u6d41\u7a0b\u8bc6\u522b\u6587\u4ef6\u5185\u5bb9\u4e3a\u7a7a\uff01");
			}
            return ICompInvoker.SUCCESS;
        }
        AdaptorFlowIdentifyContainer instance = AdaptorFlowIdentifyContainer
                .getInstance();
        try {

            // 判断识别文件目录是否存在
            File identifyFolder = new File(rootPath);
            if (!identifyFolder.exists()) {
                // 如果不存在，则需要创建该目录
                identifyFolder.mkdirs();
            }

            // This file is only written, never read here: the model always comes from the message
            // body.
            File identifyFile = new File(rootPath, "adapterIdentify.xml");

            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // 从报文内容读取XML
			Document doc = reader.read(new ByteArrayInputStream(body));

            // 解析文件
            Map<String, Map<String, String>> parseXml = instance.parseXml(doc);
            // 更新内存
            instance.clearAll();
            // Parsing runs before clearAll, so a malformed document throws while the old model is
            // still in memory; clearing first means entries missing from the new document do not
            // remain after updateMem.
            instance.updateMem(parseXml);
            // 保存为文件
            instance.save(identifyFile);

        } catch (Exception e) {
            // If saving the file fails, memory already holds the new model even though the caller
            // receives the exception.
            e.printStackTrace();
            // Errors are printed and passed on to the caller, so a failed reload is not reported
            // as a success.
            throw new RuntimeException(e);
        }
        return ICompInvoker.SUCCESS;
    }

}
