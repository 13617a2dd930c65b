/*
 * Exposes registered mappings as a container service. invoke reads the currentid value from the
 * context and fetches that id's item list from MappingManager. It passes the list to
 * MappingEngine.doMapping with empty parent paths and no target, and returns the resulting data
 * object. start and stop only toggle a flag.
 */
package com.dc.esb.mapping.newmapping;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MappingService implements IBaseService {
    private static MyLog log = MyLogHelper.getFactory().getLog(MappingService.class);

    private AtomicBoolean isStarted = new AtomicBoolean();

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
        String baseServiceID = (String) context.getLocalizedValue("currentid");
        IServiceDataObject targetsdo = MappingEngine.doMapping(new ArrayList<String>(),
                new ArrayList<String>(), null, data, MappingManager.getMappingService(baseServiceID));
        return targetsdo;
    }

    @Override
    public boolean isStarted() {
        return isStarted.get();
    }

    @Override
    public void start() throws ServiceMaintainException {
        // compareAndSet makes a repeated start or stop a no-op, so each message is logged only on
        // an actual state change.
        if (isStarted.compareAndSet(false, true)) {
            log.debug("start MappingService baseService finished...");
        }
    }

    @Override
    public void stop() throws ServiceMaintainException {
        if (isStarted.compareAndSet(true, false)) {
            log.debug("stop MappingService baseService finished...");
        }
    }
}
