/*
 * Serves a service's metadata as UTF-8 XML. The body carries the service id, and the
 * MXSD_METADATA_TYPE header chooses the "in" section, the "out" section, or for any other value
 * the whole metadata tree. MetadataQueryHandler loads the metadata, getData searches it for the
 * labelled section, and XmlMetadata renders the chosen container. Any request that cannot be
 * answered gets the same fixed four-byte reply.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.MetadataQueryHandler;
import com.dc.esb.monitor.impls.metadata.XmlMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataChild;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataQueryHandler;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Properties;

public class GetMetadataInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(GetMetadataInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        if (body != null && headers != null && headers.getProperty("MXSD_METADATA_TYPE") != null) {
            try {
                String serviceid = new String(body,"utf-8");
                String cfgType = headers.getProperty("MXSD_METADATA_TYPE");
                if (serviceid != null && !"".equals(serviceid)) {
                    IMetadataQueryHandler handler = new MetadataQueryHandler();
                    IMetadataContainer metadata = handler.queryService(serviceid);
                    // Only a "success" state is rendered; any other state falls through to the
                    // fixed reply.
                    if(metadata.getProperty("state").equalsIgnoreCase("success")){
                        XmlMetadata xmda = new XmlMetadata();
                        String cfg = null;
                        // The type match ignores case, so "IN" and "In" also select the input
                        // section.
                        if (cfgType.equalsIgnoreCase("in"))
                            cfg = getData("in", metadata);
                        else
                            if (cfgType.equalsIgnoreCase("out")) {
                                cfg = getData("out", metadata);
                            } else {
                                cfg = xmda.getXml(metadata);
                            }
                        // A null here means the requested section was not found, which also ends
                        // in the fixed reply.
                        if (cfg != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("获取服务元数据配置" + serviceid +":" + cfgType +":"+ cfg);
                            }
                            return cfg.getBytes("utf-8");
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled()) {
                    log.error(e, e);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("获取服务元数据配置");
        }
        // Reached for a null body or headers, a missing type header, an empty service id, a
        // non-success state, a missing section, or an encoding failure.
        return new byte[]{1,1,1,1};
    }
    
    /**
     * Depth-first search for a container child whose label matches. Container children at each
     * level are searched in order, and entries that are not containers are skipped.
     */
    private String getData(String lable, IMetadataContainer data) {
        
        if (data.getChild() != null && data.getChild().size() > 0) {
            Iterator it = data.getChild().iterator();
            while(it.hasNext()) {
                IMetadataChild metaData = (IMetadataChild)it.next();
                if (metaData instanceof IMetadataContainer) {
                    // The label comparison ignores case.
                    if (lable.equalsIgnoreCase(metaData.getDataLable())) {
                        XmlMetadata metadata = new XmlMetadata();
                        return metadata.getXml((IMetadataContainer)metaData);
                    } else {
                        // A non-matching container is searched in full before its later siblings.
                        // So with children [A holding an "in" container, B labelled "in"], the
                        // "in" inside A is returned.
                        String found = getData(lable, (IMetadataContainer)metaData);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        // Null when the tree has no children or no container carries the label.
        return null;
    }

}
