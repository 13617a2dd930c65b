package com.dc.esb.project;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the files of a deployed project (sar) unpacked in a folder. Each kind of resource is a
 * sub-folder; a getter answers its entries by name (empty when the folder is absent).
 * The project's id is the folder's name; its deployment information is deploy_info.xml.
 */
public class ProjectReader {

    private final File root;

    public ProjectReader(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    public String getProjectID() {
        // The id is only the last name of the root path. For example, a root of deploy/order gives
        // order.
        return root.getName();
    }

    public File getDeployInfo() {
        // The file is only named here, not checked, so it may not exist.
        return new File(root, "deploy_info.xml");
    }

    /** Request and response metadata of the IN side (folders of xml files): metadata/in/ */
    public Map<String, File> getMdtIN() throws ReadResourceException {
        return list("metadata/in");
    }

    /** Metadata of the OUT side: metadata/out/ */
    public Map<String, File> getMdtOUT() throws ReadResourceException {
        return list("metadata/out");
    }

    /** Metadata dictionaries, merged into the node's metadata.xml: metadatadict/ */
    public Map<String, File> getMetadatadict() throws ReadResourceException {
        return list("metadatadict");
    }

    /** Service definitions: servicedefinition/ */
    public Map<String, File> getServiceDefinition() throws ReadResourceException {
        return list("servicedefinition");
    }

    /** System-service relations: relation/ */
    public Map<String, File> getRelation() throws ReadResourceException {
        return list("relation");
    }

    /** Service cast rules: servicecast/ */
    public Map<String, File> getServiceCast() throws ReadResourceException {
        return list("servicecast");
    }

    /** Service interfaces: serviceinterfaces/ */
    public Map<String, File> getServiceInterfaces() throws ReadResourceException {
        return list("serviceinterfaces");
    }

    /** Common libraries: commonlib/ */
    public Map<String, File> getCommonJar() throws ReadResourceException {
        return list("commonlib");
    }

    /** Common configuration files: commonconfig/ */
    public Map<String, File> getCommonConfig() throws ReadResourceException {
        return list("commonconfig");
    }

    /** Database resources: dbresource/ */
    public Map<String, File> getDbresource() throws ReadResourceException {
        return list("dbresource");
    }

    /** Protocol type libraries: protocoltype/ */
    public Map<String, File> getProtocolType() throws ReadResourceException {
        return list("protocoltype");
    }

    /** Base service libraries: baseservice/ */
    public Map<String, File> getBaseServiceJar() throws ReadResourceException {
        return list("baseservice");
    }

    /** Business service libraries: bussservice/ */
    public Map<String, File> getBussServiceJar() throws ReadResourceException {
        return list("bussservice");
    }

    /** Proxy service configurations: proxyservice/ */
    public Map<String, File> getProxyServiceConf() throws ReadResourceException {
        return list("proxyservice");
    }

    /** WSDL files: wsdl/ */
    public Map<String, File> getWSDLResource() {
        // Unlike list, an unreadable wsdl folder answers an empty map instead of throwing
        // ReadResourceException.
        return new File(root, "wsdl").exists() ? files(new File(root, "wsdl")) : new TreeMap<String, File>();
    }

    private Map<String, File> list(String folder) throws ReadResourceException {
        // Folders are written with '/' and converted to the platform separator, so metadata/in
        // also resolves on Windows.
        File dir = new File(root, folder.replace('/', File.separatorChar));
        if (!dir.exists()) {
            return new TreeMap<String, File>();
        }
        // listFiles answers null when the path cannot be listed, for example when it is a file or
        // unreadable.
        if (dir.listFiles() == null) {
            throw new ReadResourceException("can not read " + dir);
        }
        return files(dir);
    }

    private static Map<String, File> files(File dir) {
        // The TreeMap keeps entries sorted by name, so callers see the same order on every
        // platform.
        Map<String, File> files = new TreeMap<String, File>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                // Sub-folders are included as entries; metadata/in, for instance, holds folders of
                // xml files.
                files.put(entry.getName(), entry);
            }
        }
        return files;
    }
}
