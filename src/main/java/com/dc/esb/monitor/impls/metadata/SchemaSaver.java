/*
 * Offers a save method that takes a service id, type, argument index, schema, metadata and mapping
 * configuration, all as strings, alongside its own logger.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class SchemaSaver {
    private static final MyLog log = MyLogHelper.getFactory().getLog(SchemaSaver.class);

    public void save(String serviceid, String type, String argIndex, String schema, String metadata, String mappingconfig) {
    }
}
