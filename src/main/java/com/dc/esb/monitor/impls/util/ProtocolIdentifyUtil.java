/*
 * Keeps an XML document of service systems, each listing its services and their protocol ids, in
 * memory and mirrors it to installRoot/type/type.xml. type is "channelSystem" for node type 1 and
 * "serviceSystem" for node type 2. A single instance from getInstance loads that file if it
 * exists. Each change method edits the document, keeps ProtocolIdentifyManager in step and then
 * rewrites the whole file. update is delete followed by add on the same list.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.protocol.ProtocolIdentifyManager;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.xmlbean.protocolIdentify.ProtocolIdentifyDocument;
import com.dc.esb.xmlbean.protocolIdentify.ServiceType;
import com.dc.esb.xmlbean.protocolIdentify.SysType;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.xmlbeans.XmlOptions;

public class ProtocolIdentifyUtil {
    /**
     * Save options shared by every saveToFile call: pretty-printed output that uses the default
     * namespace.
     */
    private static XmlOptions xmlop = (new XmlOptions()).setSavePrettyPrint().setUseDefaultNamespace();

    private static ProtocolIdentifyUtil instance;

    private ProtocolIdentifyManager identifyManager;

    private String configPath;

    private String fileName;

    /**
     * Stays "" for any other node type, leaving the directory as installRoot with two separators
     * and the file as ".xml".
     */
    private String type = "";

    /**
     * The document that every method edits and saveToFile writes. It holds a ProtocolIdentify root
     * from construction on.
     */
    private ProtocolIdentifyDocument document = null;

    private ProtocolIdentifyUtil() {
        this.identifyManager = ProtocolIdentifyManager.getInstance();
        int nodeType = ESBConfig.getConfig().getNodeType();
        switch (nodeType) {
            case 1:
                type = "channelSystem";
                break;
            case 2:
                type = "serviceSystem";
                break;
        }
        configPath = ESBConfig.getConfig().getInstallRoot() + File.separator + type + File.separator;
        fileName = type + ".xml";
        try {
            // An empty root is created first, so the document is usable when the file is missing.
            // It also stays usable when parsing throws, since the parsed document is only assigned
            // on success.
            document = ProtocolIdentifyDocument.Factory.newInstance();
            document.addNewProtocolIdentify();
            File file = new File(configPath, fileName);
            if (file.exists()) {
                document = ProtocolIdentifyDocument.Factory.parse(file);
            }
        } catch (Exception e) {
            // Load errors are printed and the instance is still created, using the empty document.
            e.printStackTrace();
        }
    }

    public static ProtocolIdentifyUtil getInstance() {
        if (instance == null) {
            synchronized (ProtocolIdentifyUtil.class) {
                if (instance == null) {
                    instance = new ProtocolIdentifyUtil();
                }
            }
        }

        return instance;
    }

    public void add(List<ServiceSystem> systems) {
        for (Iterator<ServiceSystem> itr = systems.iterator(); itr.hasNext();) {
            ServiceSystem serviceSystem = itr.next();
            // a system of the same name loaded from the file is replaced, so the full list the
            // console sends at each start does not add it twice
            SysType[] loaded = document.getProtocolIdentify().getServiceSystemArray();
            // Walks backwards so each removal does not shift the indexes still to be checked.
            for (int i = loaded.length - 1; i >= 0; i--) {
                if (serviceSystem.getName().equals(loaded[i].getName())) {
                    document.getProtocolIdentify().removeServiceSystem(i);
                }
            }
            SysType sys = document.getProtocolIdentify().addNewServiceSystem();
            sys.setName(serviceSystem.getName());

            for (String ser : serviceSystem.getSubService()) {
                ServiceType serviceType = sys.addNewService();
                serviceType.setName(ser);
                // Each service gets the single protocol id that the ServiceSystem maps it to.
                serviceType.addProtocolID(serviceSystem.getProtocolByService(ser));
            }
            // Mappings are registered only after the system's XML is complete, because
            // registerMapping reads them from the new element.
            registerMapping(sys);
        }

        // The file is written once, after all systems are added.
        saveToFile();
    }

    public void update(List<ServiceSystem> systems) {
        delete(systems);
        add(systems);
    }

    public void delete(List<ServiceSystem> systems) {
        SysType[] sysArray = document.getProtocolIdentify().getServiceSystemArray();
        List<SysType> list = Arrays.asList(sysArray);
        // Arrays.asList gives a fixed-size view, so removals go to this copy.
        List<SysType> listCopy = new ArrayList<SysType>(list);

        for (Iterator<ServiceSystem> itr = systems.iterator(); itr.hasNext();) {
            String name = itr.next().getName();
            // The manager is told to drop every name, even one that is absent from the document.
            identifyManager.deleteSys(name);
            for (SysType sysType : list) {
                if (sysType.getName().equals(name)) {
                    listCopy.remove(sysType);
                    // Only the first entry with a matching name is removed.
                    break;
                }
            }
        }

        // Replaces the whole system array with the remaining entries.
        document.getProtocolIdentify().setServiceSystemArray(listCopy.toArray(new SysType[listCopy.size()]));
        saveToFile();
    }

    public void deleteProtocol(String protocolID) {
        SysType[] sysArray = document.getProtocolIdentify().getServiceSystemArray();
        for (SysType sysType : sysArray) {
            ServiceType[] service = sysType.getServiceArray();
            for (ServiceType serviceType : service) {
                String[] protocols = serviceType.getProtocolIDArray();
                for (int i = 0; i < protocols.length; i++) {
                    if (protocolID.equals(protocols[i])) {
                        // Matching ids are overwritten with "" rather than removed, so each
                        // service keeps its array length and the positions of its other ids.
                        serviceType.setProtocolIDArray(i, "");
                    }
                }
            }
        }
        identifyManager.deleteProtocol(protocolID);
        saveToFile();
    }

    public void deleteService(String serviceID) {
        SysType[] sysArray = document.getProtocolIdentify().getServiceSystemArray();
        for (SysType sysType : sysArray) {
            ServiceType[] services = sysType.getServiceArray();
            // iterate backwards so removals do not shift the remaining indexes
            for (int i = services.length - 1; i >= 0; i--) {
                if (serviceID.equals(services[i].getName())) {
                    sysType.removeService(i);
                }
            }
        }
        identifyManager.deleteService(serviceID);
        saveToFile();
    }

    /**
     * An id holding "|" is split at the first one into request and response ids; for example,
     * "P1|P2" registers request P1 and response P2. An id without "|" is registered whole, and
     * null ids are skipped.
     */
    private void registerMapping(SysType sysType) {
        String sysId = sysType.getName();
        String serviceId = null;
        ServiceType[] services = sysType.getServiceArray();
        for (ServiceType serviceType : services) {
            serviceId = serviceType.getName();
            String[] protocols = serviceType.getProtocolIDArray();
            for (String protocol : protocols) {
                if (protocol != null) {
                    int index = protocol.indexOf("|");
                    if (index == -1) {
                        identifyManager.registerMapping(sysId, serviceId, protocol);
                    } else {
                        String req = protocol.substring(0, index);
                        String resp = protocol.substring(index + 1);
                        identifyManager.registerMapping(sysId, serviceId, req, resp);
                    }
                }
            }
        }
    }

    /**
     * Creates the directory if needed and writes the whole document. An IOException is printed and
     * not rethrown, so the file can then lag behind memory.
     */
    private void saveToFile() {
        File dir = new File(configPath);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }

        try {
            document.save(new File(dir, fileName), xmlop);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
