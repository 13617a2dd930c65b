/*
 * Moves ESB context state into and out of the MXSD_* message properties, and copies values between
 * contexts. On the request side, buildReqAppHeader writes the context stack, the uuid and the
 * cluster's reply loop value. buildReqContext then reads the stack back, merges its top entry
 * forward and stores the reply routing values that buildRespAppHeader later writes out. On the
 * reply side, buildRespAppHeader sends all but the last stack entry and sends that last entry
 * separately as MXSD_embedded; buildRespContext restores them and pops the stack. The copy methods
 * need both contexts to be ITransferableContext.
 */
package com.dc.esb.container.adaptor.helper;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.trans.ContextCoderDecoder;
import com.dc.esb.container.sclite.trans.ContextMerger;
import com.dc.esb.container.sclite.trans.EmbeddedContext;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ContextBuildHelper
{
    private static final MyLog log = MyLogHelper.getFactory().getLog(ContextBuildHelper.class);

    /**
     * The context is cast to ITransferableContext only when needTransfer is true; otherwise any
     * IBaseContext works and no stack properties are written.
     */
    public static void buildReqAppHeader(IBaseContext context, Properties props, boolean needTransfer)
    {
        if (needTransfer)
        {
            ((ITransferableContext) context).pushStack();

            // Each stack entry i becomes MXSD_element<i>, and the count goes to MXSD_stackSize: a
            // three-entry stack gives MXSD_element0 to MXSD_element2 and MXSD_stackSize "3", which
            // buildReqContext reads back in the same order.
            List<String> stack = ((ITransferableContext) context).getStack();
            for (int i = 0; i < stack.size(); i++)
            {
                props.setProperty("MXSD_element" + i, stack.get(i));
            }
            props.setProperty("MXSD_stackSize", stack.size() + "");
        }
        // Properties rejects null values with NullPointerException, so uuid must be set; the
        // protocol mode and recover chain below are written only when present.
        props.setProperty("MXSD_UUID", context.getDelocalizedValue("uuid"));

        String inPMode = context.getDelocalizedValue("InProtocolMode");
        if (null != inPMode)
            props.setProperty("MXSD_IN_PMODE", inPMode);

        String rChain = context.getDelocalizedValue("recoverChain");
        if (null != rChain)
            props.setProperty("MXSD_RCHAIN", rChain);
        
        // The cluster.identify setting must be configured for the same reason; buildReqContext
        // copies this property into the context, and buildRespAppHeader writes it from there into
        // the reply header.
        props.setProperty("MXSD_REPLY_LOOP", ESBConfig.getConfig().getProperty("cluster.identify"));
    }

    public static void buildReqAppHeader(IBaseContext context, Properties props)
    {

        buildReqAppHeader(context, props, true);
    }

    public static void buildRespAppHeader(ITransferableContext context, Properties props, boolean needTransfer)
    {
        if (needTransfer)
        {
            List<String> stack = context.getStack();

            context.pushStack();
            // After pushStack, the last entry of the list from getStack is removed and sent alone
            // as MXSD_embedded, so the list needs at least one entry; with [a, b, c] the result is
            // MXSD_element0=a, MXSD_element1=b, MXSD_stackSize "2" and MXSD_embedded=c.
            String embedded = stack.remove(stack.size() - 1);
            for (int i = 0; i < stack.size(); i++)
            {
                props.setProperty("MXSD_element" + i, stack.get(i));
            }
            props.setProperty("MXSD_stackSize", stack.size() + "");
            props.setProperty("MXSD_embedded", embedded);
        }
        // These three values have no null check, so DISTINCT_TO, InProtocolMode and
        // MXSD_REPLY_LOOP must be in the context; buildReqContext and buildContext set the first
        // and the last.
        props.setProperty("MXSD_DISTINCT_TO", context.getDelocalizedValue("DISTINCT_TO"));
        props.setProperty("MXSD_IN_PMODE", context.getDelocalizedValue("InProtocolMode"));
        props.setProperty("MXSD_isReply", "true");

        props.setProperty("MXSD_REPLY_LOOP", context.getDelocalizedValue("MXSD_REPLY_LOOP"));
    }

    public static void buildRespAppHeader(ITransferableContext context, Properties props)
    {
        buildRespAppHeader(context, props, true);
    }

    /**
     * MXSD_stackSize must be at least 1: a missing value makes parseInt throw
     * NumberFormatException, and zero makes stack.get(-1) throw.
     */
    public static void buildReqContext(Properties props, ITransferableContext context)
    {
        int stackSize = Integer.parseInt(props.getProperty("MXSD_stackSize"));
        List<String> stack = new ArrayList<String>();
        for (int i = 0; i < stackSize; i++)
        {
            stack.add(props.getProperty("MXSD_element" + i));
        }
        context.setStack(stack);

        // Only the last stack entry is decoded and merged forward into the context; the earlier
        // entries stay encoded in the stored stack.
        IEmbeddedContext top = ContextCoderDecoder.decode(stack.get(stackSize - 1));
        ContextMerger.mergeForward(context, top);

        // fromid is removed and kept as respDestination, and DISTINCT_TO is taken from
        // MXSD_DISTINCT_FROM; buildRespAppHeader later writes it out as MXSD_DISTINCT_TO.
        context.setDelocalizedValue("respDestination", context.removeDelocalizedValue("fromid"));
        context.setDelocalizedValue("DISTINCT_TO", props.getProperty("MXSD_DISTINCT_FROM"));

        context.setDelocalizedValue("MXSD_REPLY_LOOP", props.getProperty("MXSD_REPLY_LOOP"));
    }

    /**
     * Initializes the reply routing values of the context.
     *
     * @param props
     * @param context
     */
    public static void buildContext(Properties props, ITransferableContext context)
    {
        // Same three steps as the end of buildReqContext, without touching the stack or merging an
        // embedded context.
        context.setDelocalizedValue("respDestination", context.removeDelocalizedValue("fromid"));
        context.setDelocalizedValue("DISTINCT_TO", props.getProperty("MXSD_DISTINCT_FROM"));

        context.setDelocalizedValue("MXSD_REPLY_LOOP", props.getProperty("MXSD_REPLY_LOOP"));
    }

    /**
     * Builds the embedded context from a map of delocalized beans instead of decoding the top
     * stack entry, and leaves the stack unchanged.
     */
    public static void buildReqContext(Properties props, ITransferableContext context, Map delocalized)
    {
        IEmbeddedContext top = getEmbeddedContext(delocalized);
        ContextMerger.mergeForward(context, top);

        context.setDelocalizedValue("respDestination", context.removeDelocalizedValue("fromid"));
        context.setDelocalizedValue("DISTINCT_TO", props.getProperty("MXSD_DISTINCT_FROM"));

        context.setDelocalizedValue("MXSD_REPLY_LOOP", props.getProperty("MXSD_REPLY_LOOP"));
    }

    /**
     * Returns a new EmbeddedContext on each call, with one value per map entry; keys must be
     * Strings and values PropertyBeans, or the casts throw ClassCastException.
     */
    public static IEmbeddedContext getEmbeddedContext(Map delocalized)
    {
        IEmbeddedContext top = new EmbeddedContext();
        // A message without delocalized properties gives an empty context.
        if (delocalized == null)
            return top;
        Set set = delocalized.keySet();
        Iterator it = set.iterator();
        while (it.hasNext())
        {
            String key = (String) it.next();
            PropertyBean bean = (PropertyBean) delocalized.get(key);
            top.setValue(key, bean);
        }

        return top;
    }

    public static void buildRespContext(Properties props, ITransferableContext context, Map<String, PropertyBean> delocalized)
    {
        IEmbeddedContext embedded = getEmbeddedContext(delocalized);
        // Merges the bean map backward using the context's own merge rules; a null map merges an
        // empty embedded context.
        ContextMerger.mergeBackward(context, embedded, context.getMergeRules());
    }

    public static void buildRespContext(Properties props, ITransferableContext context)
    {
        // MXSD_embedded is optional here; when it is absent, the embedded context is set to null.
        String embeddedStr = props.getProperty("MXSD_embedded");
        IEmbeddedContext embedded = embeddedStr == null ? null : ContextCoderDecoder.decode(embeddedStr);
        context.setEmbeddedContext(embedded);

        // Unlike buildReqContext, a stack size of zero is accepted because no entry is indexed,
        // but a missing MXSD_stackSize still throws NumberFormatException.
        int stackSize = Integer.parseInt(props.getProperty("MXSD_stackSize"));
        List<String> stack = new ArrayList<String>();
        for (int i = 0; i < stackSize; i++)
        {
            stack.add(props.getProperty("MXSD_element" + i));
        }
        context.setStack(stack);
        // The pushed flag is set before popStack, matching the pushStack in buildRespAppHeader
        // that produced these properties.
        context.setPushed(true);
        context.popStack();
    }

    /**
     * Both contexts must be ITransferableContext or the casts throw ClassCastException; localized
     * values, delocalized beans, merge rules, stack and pushed flag are all carried over.
     */
    public static void fullCopyContext(IBaseContext srcContext, IBaseContext targetContext)
    {
        ITransferableContext srcTransContext = (ITransferableContext) srcContext;
        ITransferableContext targetTransContext = (ITransferableContext) targetContext;
        copyContextLocalized(srcTransContext, targetTransContext);
        copyContextDelocalized(srcTransContext, targetTransContext);
        copyContextEnv(srcTransContext, targetTransContext);
    }

    private static void copyContextLocalized(ITransferableContext srcContext, ITransferableContext targetContext)
    {
        targetContext.setLocalizedValues(srcContext.getLocalizedValues());
    }

    private static void copyContextDelocalized(ITransferableContext srcContext, ITransferableContext targetContext)
    {
        targetContext.setDelocalizedBeans(srcContext.getDelocalizedBeans());
    }

    private static void copyContextEnv(ITransferableContext srcContext, ITransferableContext targetContext)
    {
        targetContext.setMergeRules(srcContext.getMergeRules());
        // Only the stack goes into a new list, so later pushes and pops on the target leave the
        // source's list alone; the other values are passed on as the getters return them.
        targetContext.setStack(new ArrayList<String>(srcContext.getStack()));
        targetContext.setPushed(srcContext.isPushed());
    }

    /**
     * Copies only originalData and proxy_sdo; a key missing in the source leaves the target's
     * value unchanged.
     */
    public static void copyOriginalDataObject(IBaseContext srcContext, IBaseContext targetContext)
    {
        Object oldOriginalData = srcContext.getLocalizedValue("originalData");

        if (oldOriginalData != null)
            targetContext.setLocalizedValue("originalData", oldOriginalData);

        Object sdo = srcContext.getLocalizedValue("proxy_sdo");
        if (sdo != null)
            targetContext.setLocalizedValue("proxy_sdo", sdo);
    }

    /**
     * Copies the context, with a deep copy of the original data.
     *
     * @param srcContext
     * @param targetContext
     * @throws Exception
     */
    public static void cloneContext(IBaseContext srcContext, IBaseContext targetContext) throws Exception
    {
        ITransferableContext srcTransContext = (ITransferableContext) srcContext;
        ITransferableContext targetTransContext = (ITransferableContext) targetContext;
        // Unlike fullCopyContext, no localized value other than originalData is copied; the copy
        // uses the current thread's context class loader.
        Object originalData = srcContext.getLocalizedValue("originalData");
        if (originalData != null)
            targetContext.setLocalizedValue("originalData", ObjectHelper.copyObject(Thread.currentThread()
                    .getContextClassLoader(), originalData));
        targetTransContext.setDelocalizedBeans(srcTransContext.getDelocalizedBeans());
        targetTransContext.setMergeRules(srcTransContext.getMergeRules());
        targetTransContext.setStack(new ArrayList<String>(srcTransContext.getStack()));
        targetTransContext.setPushed(srcTransContext.isPushed());
    }

    /**
     * Same as cloneContext but without originalData, so the target gets no localized values from
     * the source.
     */
    public static void cloneContextNoData(IBaseContext srcContext, IBaseContext targetContext)
    {
        ITransferableContext srcTransContext = (ITransferableContext) srcContext;
        ITransferableContext targetTransContext = (ITransferableContext) targetContext;
        targetTransContext.setDelocalizedBeans(srcTransContext.getDelocalizedBeans());
        targetTransContext.setMergeRules(srcTransContext.getMergeRules());
        targetTransContext.setStack(new ArrayList<String>(srcTransContext.getStack()));
        targetTransContext.setPushed(srcTransContext.isPushed());
    }
}
