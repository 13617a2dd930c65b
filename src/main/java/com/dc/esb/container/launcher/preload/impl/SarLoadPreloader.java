/*
 * Loads, in priority order, the projects named in launcher.xml under the common_conf directory.
 * loadLaunchers reads each child element of the XML root into a Launcher with a name and an
 * integer priority, sorts the entries in ascending order and caches them in a static list. preload
 * and getLauncherProjects share that list and build it on first use by either. preload then loads
 * each named project archive through ProjectReaderFactory, InnerProjectInfo and SarLoadUtils,
 * restoring the thread's original context class loader before each one.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.sarload.SarLoadUtils;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.InnerProjectInfo;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.ProjectReaderFactory;
import com.dc.esb.project.ResourceFactory;
import com.dc.esb.project.bean.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SarLoadPreloader extends AbstractPreLoader {
    private static final MyLog log = MyLogHelper.getFactory().getLog(SarLoadPreloader.class);
    private static final String COMMEN = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar + "configs"
            + File.separatorChar + "common_conf";

    /**
     * Null until the first loadLaunchers call. After that, an empty list means launcher.xml was
     * missing or had no entries, and the file is not read again.
     */
    private static List<Launcher> launcherProjects;

    @Override
    public void preload() throws ConfigException {
        if(launcherProjects == null){
            loadLaunchers();
        }

        ClassLoader tempClsLoader = Thread.currentThread().getContextClassLoader();
        for(Launcher  launcher : launcherProjects){
            // Reset before every project because loading a project may change the context class
            // loader, so each project starts from the loader that was current when preload began.
            Thread.currentThread().setContextClassLoader(tempClsLoader);
            loadProject(launcher);
        }
    }

    private void loadProject(Launcher launcher){
        if(log.isDebugEnabled()){
            log.debug("开始加载" + launcher.getName() + "工程");
        }
        // The launcher name is used directly as a file name inside common_conf; a missing file
        // only skips that entry.
        File sarFile = new File(COMMEN + File.separatorChar+launcher.getName());
        if(!sarFile.exists()){
            if(log.isDebugEnabled()){
                log.debug("不存在" + launcher.getName() + "工程，此步骤直接跳过");
            }
            return;
        }

        Resources resource = ResourceFactory.getResource(sarFile);
        ProjectReader reader = null;
        try {
            reader = ProjectReaderFactory.getProjectReader(sarFile);
        } catch (Exception e) {
            if(log.isErrorEnabled()){
                log.error(launcher.getName() + "解析出错", e);
            }
            // A project whose reader cannot be created is logged and skipped, and later launchers
            // still load.
            return;
        }

        // The project info is registered before SarLoadUtils.load runs on the same reader and
        // resource.
        InnerProjectInfo.load(reader.getDeployInfo(), reader.getProjectID());
        SarLoadUtils.load(reader, resource);
        if(log.isDebugEnabled()){
            log.debug(launcher.getName() + "工程加载完成");
        }

    }
    private void loadLaunchers(){
        SAXReader saxReader = new SAXReader();
        // Assigned before the file check, so a missing launcher.xml leaves an empty list rather
        // than null.
        launcherProjects = new ArrayList<Launcher>();
        try{
            File file = new File(COMMEN + File.separatorChar + "launcher.xml");
            if(!file.exists())
                return;
            Document doc = saxReader.read(file);
            Element root = doc.getRootElement();
            Iterator ei = root.elementIterator();
            while(ei.hasNext()){
                Element next = (Element)ei.next();
                // Each child element needs name and priority attributes. Their values are trimmed
                // and priority is parsed as a decimal int, so " 2 " becomes 2.
                String name = next.attribute("name").getStringValue().trim();
                int priority = Integer.parseInt(next.attribute("priority").getStringValue().trim());
                Launcher launcher = new Launcher(name, priority);
                launcherProjects.add(launcher);
            }
        }catch(DocumentException e){
            // On a read failure, any entries already collected are kept and still sorted below.
            e.printStackTrace();
        }
        Collections.sort(launcherProjects, new Comparator<Launcher>(){
                @Override
                public int compare(Launcher o1, Launcher o2) {
                    // Ascending order, so priorities 5, 1, 3 load as 1, 3, 5. Collections.sort is
                    // stable, so entries with equal priorities keep their file order.
                    return o1.getPriority() - o2.getPriority();
                }
        });

    }

    public static List<Launcher> getLauncherProjects(){
        if(launcherProjects == null){
            // A temporary instance is created only because loadLaunchers is an instance method; it
            // fills the static list.
            new SarLoadPreloader().loadLaunchers();
        }
        return launcherProjects;
    }

    public class Launcher {
        String name;
        int priority;

        public Launcher(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
}
