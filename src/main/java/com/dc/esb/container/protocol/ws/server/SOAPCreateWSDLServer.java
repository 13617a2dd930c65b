/*
 * Builds one combined WSDL for the services whose metadata ids a web-service protocol config
 * lists, and saves it under the container's web-service build path.
 * publishWebServiceWSDLFromMetadata resolves each id to its own WSDL file through
 * getImportWSDLFiles and names the unit through SOAPMetadataWSDLHelper. It then points the config
 * at the output directory, port type and default security class, and writes the text that
 * SOAPMetadataWSDLHelper.createMetadataWSDL returns.
 */
package com.dc.esb.container.protocol.ws.server;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.meta.ServiceMetaConfig;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.server.security.impl.DefaultWebServiceSecurity;
import com.dc.esb.container.protocol.ws.server.utils.SOAPMetadataWSDLHelper;
import com.dc.esb.meta.ServiceMeta;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SOAPCreateWSDLServer {
    private static final transient MyLog log = MyLogHelper.getFactory().getLog(SOAPCreateWSDLServer.class);

    private static SOAPCreateWSDLServer me = new SOAPCreateWSDLServer();

    public static SOAPCreateWSDLServer getInstance() {
        return me;
    }

    public SOAPCreateWSDLServer() {
        ContainerConfig c = ContainerConfig.getInstance();
        c.getWebServiceBuildpath();
    }

    /**
     * Read once when the class initialises, so a later change to the container's build path is not
     * seen here.
     */
    static String rootPath = ContainerConfig.getInstance().getWebServiceBuildpath();
    String destnationurl = null;

    /**
     * Copies the array into a new list in the same order; a null array gives null, not an empty
     * list.
     */
    public static List<String> strarr2list(String[] ss) {
        if (ss == null) return null;
        List<String> lss = new ArrayList<>();
        for (int i = 0; i < ss.length; i++) {
            String name = ss[i];
            lss.add(name);
        }
        return lss;
    }

    public boolean isdeployment = true;

    public static final String webservicehttpurl = "webservicehttpurl";
    public static final String webservicejmsurl = "webservicejmsurl";

    public static String getNewUrl(String url) {
        try {
            URL newurl = new URL(url);
            return newurl.getProtocol() + "://" + InetAddress.getLocalHost().getHostName() + (newurl.getPort() == -1 ? "" : ":" + newurl.getPort()) + newurl.getPath() + ((newurl.getQuery() == null || "".equals(newurl.getQuery())) ? "" : "?" + newurl.getQuery());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Gives one File per id in argument order, or null for a null or empty argument. Each id must
     * have loaded metadata; the path is the metadata directory joined with the trimmed text of
     * that metadata's wsdl element.
     */
    public static File[] getImportWSDLFiles(String... serviceIds) {
        if (serviceIds == null || serviceIds.length == 0) return null;
        File[] wsdlfs = new File[serviceIds.length];
        String path = ServiceMetaConfig.getInstance().getMetaDataPath();
        for (int i = 0; i < serviceIds.length; i++) {
            ServiceMeta sm = ServiceMetaConfig.getInstance().getMeta(serviceIds[i]);
            String wsdlfpath = path + File.separator + sm.getWsdl().newCursor().getTextValue().trim();
            wsdlfs[i] = new File(wsdlfpath);
        }
        return wsdlfs;
    }

    /**
     * <p> Description: generate wsdl based on the metadata IDs of the config and write it to the build path.</p>
     *
     * @param config : the web service protocol config; its wsdl path, security and port type are updated.
     */
    public void publishWebServiceWSDLFromMetadata(WSProtocolConfig config) throws Exception {
        List<String> serviceidlist = config.getCommonConfig().getServiceids();
        if (serviceidlist == null || serviceidlist.size() <= 0) {
            return;
        }
        String[] serviceIds = serviceidlist.toArray(new String[]{});
        File[] importwsdlfs = getImportWSDLFiles(serviceIds);
        String serviceId = SOAPMetadataWSDLHelper.getUnitName(strarr2list(serviceIds));
        String suffix = serviceId.toLowerCase();
        if (log.isDebugEnabled()) {
            log.debug("标识号:" + suffix);
            log.debug("设置临时操作目录:" + rootPath);
        }
        // The directory is named from the lower-cased unit name, e.g. unit "OrderSvc" gives
        // <rootPath>/wsdlordersvc holding OrderSvcPortType.wsdl; File.mkdir creates only this last
        // level, so rootPath must already exist.
        String wsdlpath = rootPath + File.separator + "wsdl" + suffix;
        File f = new File(wsdlpath);
        //只用id形式存储
        if (!f.exists()) f.mkdir();
        String protTypeName = serviceId + "PortType";
        String wsdlfpath = wsdlpath + File.separator + protTypeName + ".wsdl";

        config.getCommonConfig().setWsdlPath(wsdlpath);
        config.getCommonConfig().setWsSecurity(DefaultWebServiceSecurity.class.getName());
        config.getCommonConfig().setPortType(protTypeName);
        boolean isJMSGround = "jms".equals(config.getCommonConfig().getGroundProtocol());

        // On a JMS ground the WSDL URI goes in as the second argument with null first; on any
        // other ground the two are swapped.
        String wsdl = SOAPMetadataWSDLHelper.createMetadataWSDL(isJMSGround ? null : config.getCommonConfig().getWsdlURI(), isJMSGround ? config.getCommonConfig().getWsdlURI() : null, importwsdlfs, serviceIds);
        FileWriter fw = new FileWriter(wsdlfpath);
        fw.write(wsdl);
        fw.close();
    }
}
