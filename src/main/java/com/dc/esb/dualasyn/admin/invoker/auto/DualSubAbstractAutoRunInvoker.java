/*
 * Runs the inherited invoke with a null body and headers holding MXSD_ADMIN_CLUSTER_NOTIFY set to
 * false, and logs any failure instead of throwing it.
 */
package com.dc.esb.dualasyn.admin.invoker.auto;

import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.util.Properties;

public abstract class DualSubAbstractAutoRunInvoker extends AbstractAutoRunInvoker {
    public void autoInvoke() {
        try {
            Properties appHeaders = new Properties();
            appHeaders.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
            Properties extend = this.getExtendsHeader();
            if (extend != null) {
                // Merged after the default, so an extension key of the same name replaces the
                // false value.
                appHeaders.putAll(( Properties ) extend.clone());
            }
            this.invoke(null, appHeaders);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
    }
}
