/*
 * Deploys design-tool jars in two steps. addJar copies each ZIP entry to a timestamped file under
 * the install root's uploadImport folder and records it by its simple name. submit then reads the
 * contribution in each recorded jar, validates it, undeploys any existing deployment of its
 * services, and deploys it again. Jars whose name starts with "base_" are deployed as base
 * services to in, out or both locations. All other jars are uploaded as business services.
 */
package com.dc.esb.monitor.importIDE;

import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.service.DeployBaseSvc;
import com.dc.esb.monitor.impls.service.DeploySvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.UndeploySvc;
import com.dc.esb.monitor.impls.util.ContributionUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.serviceMng.Jar;
import com.renribex.impls.esb.ESBConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportJars {
    static String UPLOAD_DIR = ESBConfig.getConfig().getInstallRoot() + File.separator + "uploadImport";
    /**
     * Keyed by the jar's simple name and holding its copied path. A second entry with the same
     * simple name replaces the first in the map, and HashMap order decides the deploy order.
     */
    Map<String, String> contributions = new HashMap<String, String>();

    public void addJar(ZipEntry fileEntry, ZipInputStream zipFile) throws Exception {
        String simpleName = new File(fileEntry.getName()).getName();
        // The last four characters are assumed to be ".jar". For example, "base_in_a.jar" becomes
        // "base_in_a" plus the current milliseconds plus ".jar", so repeated imports never
        // overwrite each other's copies.
        String path = UPLOAD_DIR + File.separator + simpleName.substring(0, simpleName.length() - 4) + new Date().getTime() + ".jar";
        File dir = new File(UPLOAD_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        BufferedOutputStream outEntry = new BufferedOutputStream(new FileOutputStream(path));
        int c = -1;
        byte[] buffer = new byte[2048];
        // Copies only the current entry, so the stream must already be positioned by getNextEntry.
        while ((c = zipFile.read(buffer)) != -1) {
            outEntry.write(buffer, 0, c);
        }
        outEntry.flush();
        outEntry.close();
        contributions.put(simpleName, path);
    }

    public void submit() throws Exception {
        SvcMngAdaptor svcMngAdaptor = Util.getSvcMngAdaptor();
        for (String jar : contributions.keySet()) {
            IContribution ecb = svcMngAdaptor.getContributionFromJar(contributions.get(jar));
            // A failed version check and a missing contribution name both raise the same
            // exception.
            String str = svcMngAdaptor.validateDeployVersion(ecb);
            String uploadName = null;
            if ("success".equals(str)) {
                uploadName = ecb.getName();
                if (Util.isNull(uploadName)) {
                    throw new Exception("jar包里面没有部署单元名称！");
                }
            } else {
                throw new Exception("jar包里面没有部署单元名称！");
            }
            if (jar.startsWith("base_")) {
                String deployType = "COMMON";
                // The check starts at offset 5, just past "base_". For example, "base_in_x.jar"
                // gives IN, "base_out_x.jar" gives OUT, and any other "base_" jar gives COMMON,
                // which covers both locations.
                if (jar.startsWith("in_", 5)) {
                    deployType = "IN";
                } else if (jar.startsWith("out_", 5)) {
                    deployType = "OUT";
                }
                // Existing base deployments are undeployed per location before redeploying. COMMON
                // jars pass both checks, so both locations are cleared.
                if (("IN".equals(deployType) || "COMMON".equals(deployType))
                        && new DeploySvc().hasExiste(ecb.getName(), GlobalParam.getInstance().getCurInLoc())) {
                    List<Jar> jars = new ArrayList<Jar>();
                    for (Iterator<IServiceCell> serivces = ecb.getServices().iterator(); serivces.hasNext(); ) {
                        String serviceName = serivces.next().getServiceName();
                        jars.add(ContributionUtil.getBaseContribsBySvc(serviceName, GlobalParam.getInstance().getCurInLoc()));
                    }
                    if (jars.size() > 0) {
                        new UndeploySvc().undeploy(jars);
                    }
                }
                if (("OUT".equals(deployType) || "COMMON".equals(deployType))
                        && new DeploySvc().hasExiste(ecb.getName(), GlobalParam.getInstance().getCurOutLoc())) {
                    List<Jar> jars = new ArrayList<Jar>();
                    for (Iterator<IServiceCell> serivces = ecb.getServices().iterator(); serivces.hasNext(); ) {
                        String serviceName = serivces.next().getServiceName();
                        jars.add(ContributionUtil.getBaseContribsBySvc(serviceName, GlobalParam.getInstance().getCurOutLoc()));
                    }
                    if (jars.size() > 0) {
                        new UndeploySvc().undeploy(jars);
                    }
                }
                DeployBaseSvc deployBaseSvc = new DeployBaseSvc();
                deployBaseSvc.setType("BASE");
                // Copies the jar to every location for the deploy type, then registers each
                // service the contribution declares. A non-null message from either step aborts.
                if (deployBaseSvc.deployService(SvcMngAdaptor.getLocationList(deployType), uploadName, new File(contributions.get(jar)), null)) {
                    List<BaseServiceBean> cl = new ArrayList<BaseServiceBean>();
                    for (Iterator<IServiceCell> serivces = ecb.getServices().iterator(); serivces.hasNext(); ) {
                        String serviceName = serivces.next().getServiceName();
                        BaseServiceBean b = new BaseServiceBean(serviceName, null);
                        cl.add(b);
                    }
                    String s = svcMngAdaptor.deployBaseSvcs(cl, deployType, uploadName, null);
                    if (s != null) {
                        throw new Exception(s);
                    }
                } else {
                    throw new Exception(deployBaseSvc.getMessage());
                }
            } else {
                // Business jars are only checked at the out-location. Every business contribution
                // found for each declared service is undeployed before the upload.
                if (new DeploySvc().hasExiste(ecb.getName(), GlobalParam.getInstance().getCurOutLoc())) {
                    List<Jar> jars = new ArrayList<Jar>();
                    for (Iterator<IServiceCell> serivces = ecb.getServices().iterator(); serivces.hasNext(); ) {
                        String serviceName = serivces.next().getServiceName();
                        jars.addAll(ContributionUtil.getBussContribsBySvc(serviceName, GlobalParam.getInstance().getCurOutLoc()));
                    }
                    if (jars.size() > 0) {
                        new UndeploySvc().undeploy(jars);
                    }
                }
                String msg = svcMngAdaptor.uploadFile("BUSS", uploadName, ecb, null);
                if (msg != null) {
                    throw new Exception(msg);
                }
            }
        }
    }
}
