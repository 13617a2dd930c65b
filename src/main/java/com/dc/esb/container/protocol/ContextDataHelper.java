/*
 * Static shortcuts for context values: the raw payload lives under the localized key
 * "originalData", while parameters are written as delocalized values typed RGLOBALVAR or CONSTANT.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;

public class ContextDataHelper {

    public static Object drawOriginalObject(IBaseContext ctx) {
        return ctx.getLocalizedValue("originalData");
    }

    public static void injectOriginalData(IBaseContext ctx, Object data) {
        ctx.setLocalizedValue("originalData", data);
    }

    /**
     * Requires a context implementing ITransferableContext; any other context fails with
     * ClassCastException, as does injectConstantParameter.
     */
    public static void injectTransferParameter(IBaseContext ctx, String key,
            String value) {
        ((ITransferableContext) ctx).setDelocalizedValue(key, value,
                PropertyType.RGLOBALVAR);
    }

    public static void injectConstantParameter(IBaseContext ctx, String key,
            String value) {
        ((ITransferableContext) ctx).setDelocalizedValue(key, value,
                PropertyType.CONSTANT);
    }
}
