/*
 * Converts between a live context and a cacheable CacheBean, carrying the context's element stack
 * and, when "MultiPackage" is true, the raw "originalData" bytes.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.List;

public class Context2CacheBean {

    private static MyLog log = MyLogHelper.getFactory().getLog(Context2CacheBean.class);

    /**
     * Both the context and the bean are taken as they are: the context must implement
     * ITransferableContext or the casts throw ClassCastException.
     */
    public static void cacheBean2Ctx(CacheBean cb, IBaseContext c) {
        List<String> stack = cb.getElements();
        ((ITransferableContext) c).setStack(stack);
        ((ITransferableContext) c).setPushed(true);
        ((ITransferableContext) c).popStack();
        // The payload is restored only when "MultiPackage" is exactly true; a missing or false
        // flag leaves "originalData" untouched.
        Boolean multiPackage = (Boolean) c.getLocalizedValue("MultiPackage");
        if (multiPackage != null && multiPackage) {
            byte[] bytes = null;
            bytes = (byte[]) cb.getData();
            // An empty or null byte array is skipped, so an empty payload leaves any existing
            // "originalData" in place.
            if (bytes != null && bytes.length > 0) {
                c.setLocalizedValue("originalData", bytes);
            }
            if (log.isDebugEnabled())
                log.debug("Convert message to context, the length of body is "
                        + (bytes == null ? 0 : bytes.length));
        }
    }

    public static CacheBean ctx2CacheBean(IBaseContext c) {
        CacheBean cb = new CacheBean();
        ITransferableContext ctx = (ITransferableContext) c;
        // The pushed flag is cleared and pushStack runs before the stack is read, so the bean gets
        // the stack as it is after the push.
        ctx.setPushed(false);
        ctx.pushStack();
        List<String> stack = ctx.getStack();
        // Defaults to an empty array, so with "MultiPackage" true but no byte[] under
        // "originalData" the bean stores zero bytes, not null.
        byte[] bytes = new byte[0];
        Boolean multiPackage = (Boolean) c.getLocalizedValue("MultiPackage");
        if (multiPackage != null && multiPackage) {
            Object obj = c.getLocalizedValue("originalData");
            if (obj != null && obj instanceof byte[]) {
                bytes = (byte[]) obj;
            }
            cb.setData(bytes);
        }
        cb.setElements(stack);
        cb.setStackSize(stack.size());
        return cb;
    }
}
