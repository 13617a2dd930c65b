/*
 * Builds the import payload for a database resource from an ImportDataBean. For "add" it is a
 * DBResourceModel carrying the project id, resource name and the raw bytes stored under "basexml";
 * for "del" it is an empty model; any other command gives an empty list.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.rest.model.DBResourceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBReSourceParser implements IParser {
    @Override
    public Object parse(ImportDataBean dataBean) throws Exception {
        String cmd = dataBean.getResourceCmd();
        Map<String, byte[]> in = dataBean.getIn();
        List returnObj = new ArrayList();
        DBResourceModel serviceModel = new DBResourceModel();
        if ("add".equals(cmd)){
            serviceModel.setProjectid(dataBean.getProjectid());
            serviceModel.setDbResourceName(dataBean.getResourceName());
            // The bytes are taken as they are from the input map, and a missing basexml entry
            // leaves the content null.
            serviceModel.setContent(in.get("basexml"));
            returnObj.add(serviceModel);
        }
        else if("del".equals(cmd)){
            returnObj.add(serviceModel);
        }
        return returnObj;
    }
}
