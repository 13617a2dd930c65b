/*
 * Copies selected values from an interceptor context's incoming transferable context into its out
 * map for logging. process walks the configured keys and then a fixed default list, passing each
 * to filterAndPut. filterAndPut looks a key up in the delocalized values first and the localized
 * values second, or turns the begin and end timestamps into date strings. Last, process stores the
 * cluster.identify setting under "loop".
 */
package com.dc.esb.log.interceptor.processor;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.interceptor.InterceptorContext;
import com.dc.esb.log.interceptor.model.KeysDefinition;
import com.dc.esb.log.interfaces.MyContextConstants;
import com.renribex.impls.esb.ESBConfig;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class KeysProcessor<T extends KeysDefinition> extends AbstractProcessor<T> {

    private static MyLog LOG = MyLogHelper.getFactory().getLog(KeysProcessor.class);

    protected KeysProcessor(T definition) {
        super(definition);
    }

    /**
     * Looked up on every run after the configured keys. A configured key that repeats one of these
     * is simply looked up twice and put again with the same result.
     */
    protected static final List<String> DEFAULT_KEYS = new LinkedList<String>();

    static {
        DEFAULT_KEYS.add(MyContextConstants.ADAPTOR_NODENAME);
        DEFAULT_KEYS.add(MyContextConstants.LOG_NAME_ID);
        DEFAULT_KEYS.add(MyContextConstants.TIMESTAMP_BEGIN);
        DEFAULT_KEYS.add(MyContextConstants.TIMESTAMP_END);
        DEFAULT_KEYS.add(MyContextConstants.CONTAINER_TYPE);
        DEFAULT_KEYS.add(MyContextConstants.NANO_TIME);
        DEFAULT_KEYS.add("UniqueFlowNo");
    }

    public void process(InterceptorContext context) {
        // With a null or empty configured key list nothing is copied at all, not even the defaults
        // or the loop entry.
        if (getDefinition().getKeys() != null && !getDefinition().getKeys().isEmpty()) {
            for (String key : getDefinition().getKeys()) {
                // Null and empty configured keys are skipped; the defaults below need no such
                // check because they are fixed non-empty strings.
                if (key != null && !"".equals(key))
                    filterAndPut(context, key);
            }
            for (String key : DEFAULT_KEYS) {
                filterAndPut(context, key);
            }
            Map<String,Object> out = context.getOut();
            // Put after every key lookup, so a context value found under the key "loop" is
            // replaced by this setting.
            String loop = ESBConfig.getConfig().getProperty("cluster.identify");
            out.put("loop", loop);

        }
    }

    protected void filterAndPut(InterceptorContext context, String key) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Current context's delocalizedValues are" + context.getIn().getDelocalizedValues().toString());
            LOG.debug("Current context's localizedValues are" + context.getIn().getLocalizedValues().toString());
            LOG.debug("Current lookup key is [" + key + "]");
        }
        Map<String, Object> out = context.getOut();
        ITransferableContext in = context.getIn();
        // Timestamp keys match case-insensitively, all others exactly. A timestamp hit rewrites
        // both begin and end, so with both in DEFAULT_KEYS the conversion runs at least twice per
        // process call.
        if(key.equalsIgnoreCase(MyContextConstants.TIMESTAMP_BEGIN) || key.equalsIgnoreCase(MyContextConstants.TIMESTAMP_END)) {
            timeConverter(in, key, out);
        }else if (in.getDelocalizedValues().containsKey(key))
            out.put(key, in.getDelocalizedValue(key));
        else if (in.getLocalizedValues().containsKey(key))
            out.put(key, in.getLocalizedValue(key));
        else
            LOG.warn("No found the key named [" + key + "] in the IN-CACHE.");
    }

    /**
     * Reads both timestamps as Long epoch milliseconds from the localized values and stores their
     * Date.toString text under the constant key names. Any failure, such as unboxing a missing
     * value from null, is logged and ends the method, so begin may already be written while end is
     * not.
     */
    private void timeConverter(ITransferableContext in, String key, Map<String, Object> out) {
        try{
            long start_time = (Long)in.getLocalizedValue(MyContextConstants.TIMESTAMP_BEGIN);
            out.put(MyContextConstants.TIMESTAMP_BEGIN, new Date(start_time).toString());
            long end_time = (Long)in.getLocalizedValue(MyContextConstants.TIMESTAMP_END);
            out.put(MyContextConstants.TIMESTAMP_END, new Date(end_time).toString());
        }catch (Exception e){
            LOG.error(e.getMessage());
        }
    }
}
