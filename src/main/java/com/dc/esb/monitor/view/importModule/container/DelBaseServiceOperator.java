/*
 * Deletes a base service named by the bean's string form through BaseService.deleteBusService,
 * passing an empty string as the second argument, and returns that call's reply as it is.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.BaseService;

public class DelBaseServiceOperator implements IOperator {
    private static final MyLog log=MyLogHelper.getFactory().getLog(DelBaseServiceOperator.class);

    @Override
    public String operate(Object bean) {
        BaseService mng = new BaseService();
        return mng.deleteBusService(String.valueOf(bean),"");
    }
}
