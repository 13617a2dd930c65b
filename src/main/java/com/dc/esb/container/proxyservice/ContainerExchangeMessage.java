/*
 * Exchange message that carries a service data object along with its source context, original
 * data, a call stack, merge rules and named property beans. Built from a context, it copies those
 * values and the proxy flags out of it, and records an exception when the context reports failure.
 * Built with a null context, it keeps only the data and the defaults. Headers set here become
 * beans stamped with the current depth, main ids travel between messages as one '~'-joined string,
 * and deepCopy rebuilds a copy with no context.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.proxyservice.message.impl.DefaultExchangeMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContainerExchangeMessage extends DefaultExchangeMessage {
    private static final long serialVersionUID = 1L;
    private IServiceDataObject data;
    private IBaseContext context;
    private final static char joint = '~';
    private Object originalData;
    /**
     * Depth starts at 1 and is stamped on every bean that setHeader creates.
     */
    private int depth = 1;
    private List<String> stack = new ArrayList<String>();
    private List<IRule> mergeRules = new ArrayList<IRule>();
    private Map<String, PropertyBean> beans = new HashMap<String, PropertyBean>();

    public ContainerExchangeMessage(int index, IBaseContext context,
            IServiceDataObject data) {
        super(index);
        // Casting null succeeds in Java, so a null context passes this line and skips the whole
        // block below.
        ITransferableContext transContext = (ITransferableContext) context;
        if (context != null) {
            this.beans.putAll(transContext.getDelocalizedBeans());
            this.originalData = context.getLocalizedValue("originalData");
            this.stack.addAll(transContext.getStack());
            this.depth = transContext.getStackSize();
            this.mergeRules = transContext.getMergeRules();
            setServiceId(context.getDelocalizedValue("proxy_current_service"));
            pushMainIds(context.getDelocalizedValue("Proxy_MainID"));
            String firstMultiCast = context.getDelocalizedValue("Proxy_First_MC");
            // A missing Proxy_First_MC means true; any value other than "true" means false.
            setFirstMulticast(firstMultiCast == null ? true : "true".equals(firstMultiCast));
            String doBreak = context.getDelocalizedValue("Proxy_Loop_Break");
            setDoBreak(doBreak == null ? false : "true".equals(doBreak));
            String mcIndex = context.getDelocalizedValue("Proxy_MC_index");
            // The value is stored as an Integer, which ContainerCallSub reads back with a cast; a
            // non-numeric value throws NumberFormatException.
            if (mcIndex != null) setHeader("index", Integer.valueOf(Integer.parseInt(mcIndex)));

            if (!ESBCodes.isSuccessful(context)) {
                setException(new Exception(
                        "Exception found when invoking sub service, caused by: [Code="
                                + context.getDelocalizedValue("code")
                                + "; Message="
                                + context.getDelocalizedValue("message")
                                + "]"));
            }
            String isStop = context.getDelocalizedValue("Proxy_IS_STOP");
            // Only the exact string "true" sets the stop flag.
            if (isStop != null && !"".equals(isStop) && "true".equals(isStop)) {
                setStop(true);
            }
            this.context = context;
        }
        this.data = data;
    }


    public PropertyBean getBean(String key) {
        return beans.get(key);
    }

    public Map<String, PropertyBean> getAllBeans() {
        return beans;
    }

    public IServiceDataObject getData() {
        return data;
    }

    public IBaseContext getContext() {
        return context;
    }

    public void setContext(IBaseContext context) {
        this.context = context;
    }

    public Object getOriginalData() {
        return originalData;
    }

    public void setOriginalData(Object originalData) {
        this.originalData = originalData;
    }

    public List<String> getStack() {
        return stack;
    }

    public void setStack(List<String> stack) {
        // Appends to the current list instead of replacing it, so two calls accumulate both lists.
        this.stack.addAll(stack);
    }

    public List<IRule> getMergeRules() {
        return mergeRules;
    }

    public void setMergeRules(List<IRule> mergeRules) {
        // A null list is ignored and the current rules stay.
        if (mergeRules != null) this.mergeRules = mergeRules;
    }

    public void setHeader(String key, Object value, PropertyType type) {
        if (value == null)
            return;
        // Null values are skipped, and any other value must be a String because it is cast; a bean
        // with the same key is replaced.
        beans.put(key, new PropertyBean(key, (String) value, type, depth));
    }

    /**
     * Joins getMainIds from last to first with '~', e.g. [A, B, C] gives "C~B~A"; an empty list
     * gives null.
     */
    public String popMainIds() {
        StringBuffer sb = new StringBuffer();
        String top = null;
        List<String> mainids = getMainIds();
        for (int i = mainids.size() - 1; i >= 0; i--) {
            sb.append(mainids.get(i)).append(joint);
        }
        return sb.length() == 0 ? null : sb.substring(0, sb.length() - 1);
    }

    public void pushMainIds(String ids) {
        // Segments are pushed from the right, so "C~B~A" pushes A, then B, then C, the reverse of
        // the order popMainIds wrote them in; an empty segment, as in "A~~B", is pushed as an
        // empty string.
        if (ids == null || ids.length() == 0) return;
        int index = ids.lastIndexOf(joint);
        while (ids.length() > 0) {
            pushMainId(ids.substring(index + 1));
            ids = (index == -1) ? "" : ids.substring(0, index);
            index = ids.lastIndexOf(joint);
        }
    }

    @Override
    public ContainerExchangeMessage deepCopy() {
        ContainerExchangeMessage newMessage = null;
        // The copy gets a null context, so no context values are read; if cloning the data fails,
        // null is returned, and a later failure returns the partly filled copy.
        try {
            newMessage = new ContainerExchangeMessage(getIndex(), null, data == null ? null
                    : data.clone());
            newMessage.setStop(isStop());
            newMessage.setServiceId(getServiceId());
            newMessage.setIndex(getIndex());
            newMessage.setDepth(depth);
            if (getException() != null) newMessage.setException(this.getException());
            for (Object key : header.keySet()) {
                newMessage.setHeader((String) key, header.get(key));
            }
            for (String key : beans.keySet()) {
                newMessage.setBean(beans.get(key));
            }
            for (int index = 0; index < mainIdStack.size(); index++) {
                newMessage.pushMainId(mainIdStack.get(index));
            }
            // setStack appends, so the new message's empty stack receives the entries of a fresh
            // list built from this one's.
            newMessage.setStack(new ArrayList<String>(stack));
            if (mergeRules != null) newMessage.setMergeRules(new ArrayList<IRule>(mergeRules));
            if (originalData != null)
                newMessage.setOriginalData(ObjectHelper.copyObject(getClass().getClassLoader(), originalData));
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return newMessage;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setData(IServiceDataObject data) {
        this.data = data;
    }

    public void setBean(PropertyBean bean) {
        beans.put(bean.getName(), bean);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Beans:\n{");
        Map<String, PropertyBean> beans = getAllBeans();
        for (PropertyBean bean : beans.values()) {
            String name = bean.getName();
            String value = bean.getValue();
            sb.append("\tKey[").append(filter(name)).append("]=>Value[").append(
                    filter(value)).append("]\n");
        }
        IServiceDataObject sdo = getData();
        sb.append("}\n");
        if (sdo != null) sb.append("\n").append("SDO :").append(sdo.toString());
        return sb.toString();
    }

    private String filter(String str) {
        return str == null ? "null" : str;
    }
}
