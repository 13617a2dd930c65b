/*
 * Builds an XML document with two collectors and writes it, tab-indented, to collectors.xml in the
 * install root's conf directory. The business collector gets one dirPath per comma-separated
 * entry, and the platform collector gets exactly the first two platform entries. Any exception is
 * printed and not rethrown.
 */
package com.dc.esb.log.conf;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Collectors {
	//此处更改采集点路径开始
    public static void update(String dirBusiness, String dirPlatform) {
        try {
            String configPath = ESBConfig.getConfig()
                    .getInstallRoot()+ File.separator
                    + "conf";
            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement("collectors", "http://esb.dc.com/log/collectors");
            Element b = root.addElement("collector");
            b.addAttribute("analysisMode", "STRUCTURE");
            b.addAttribute("collectMode", "COMPLETE");
            b.addAttribute("name", "business");
            // A null dirBusiness adds no dirPath elements; "a,b" adds two.
            for (String d : null == dirBusiness ? new String[0] : dirBusiness.split(",")) {
                b.addElement("dirPath").setText(d);
            }

            Element p = root.addElement("collector");
            p.addAttribute("analysisMode", "LINE");
            p.addAttribute("collectMode", "COMPLETE");
            p.addAttribute("name", "platform");

            // Needs at least two comma-separated parts: "in,out" gives dir[0]="in" and
            // dir[1]="out", and extra parts are ignored. Null or a single part throws, the outer
            // catch handles it, and no file is written.
            String[] dir = dirPlatform.split(",");
            Element pin = p.addElement("dirPath");
            pin.setText(dir[0]);

            Element pout = p.addElement("dirPath");
            pout.setText(dir[1] );

            XMLWriter writer = null;
            try {
                OutputFormat formatter = new OutputFormat("\t", true);
                File file = new File(configPath, "collectors.xml");
                if (!file.exists()) {
                    file.createNewFile();
                }
                // FileOutputStream truncates an existing file, so its previous content is
                // replaced.
                writer = new XMLWriter(new FileOutputStream(file),
                        formatter);
                writer.write(doc);
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //此处更改采集点路径结束
}
