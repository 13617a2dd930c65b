/*
 * Saves or updates the DBResourceModel taken from the first position of the request list through
 * DBResourceSvc, and reports the result by data-source name.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.service.DBResourceSvc;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.model.DBResourceModel;
import com.dc.esb.rest.util.Message;

import java.util.List;

public class AddDBReSourceOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List reqList = (List) bean;
        DBResourceModel model = (DBResourceModel) reqList.get(0);
        DBResourceSvc svc = new DBResourceSvc();
        // A null return from saveOrUpdate counts as success. Any other value gives a failure
        // message that names only the resource, not the returned text.
        if (svc.saveOrUpdate(model) == null) {
            return Message.buildSuccessMessage("下发数据源成功: " + model.getDbResourceName());
        } else {
            return Message.buildFieldMessage("下发数据源失败: " + model.getDbResourceName());
        }
    }
}
