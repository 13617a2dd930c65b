/*
 * Holds the data of one request in two maps: arbitrary objects under "localized", and string
 * properties under "delocalized", each wrapped in a PropertyBean that also carries a PropertyType
 * and a depth. pushStack encodes the current delocalized beans and merge rules into a string with
 * ContextCoderDecoder and appends it to a stack. popStack decodes the top entry, restores those
 * beans and merges any embedded context back with ContextMerger. Values longer than 65535
 * characters are stored as numbered chunks under a "_toolongflag" key, and the getters and remover
 * put them back together. close wipes all state, resets the unique flow number and, when a pool
 * was given, hands the instance back to it.
 */
package com.dc.esb.container.sclite;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.container.sclite.trans.ContextCoderDecoder;
import com.dc.esb.container.sclite.trans.ContextMerger;
import com.dc.esb.container.util.common.LogHelper;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PoolableBaseContext implements ITransferableContext {
    private ContextPool pool;

    /**
     * Arbitrary per-request objects; a ConcurrentHashMap holds no null values, which is why
     * setting null removes the key.
     */
    private ConcurrentHashMap<String, Object> localized = new ConcurrentHashMap<String, Object>();
    /**
     * String properties by name; a value over 65535 characters has no entry under its own name,
     * only the flag entry "name_toolongflag" and chunk entries "name_toolongflag_0", "_1" and so
     * on.
     */
    private ConcurrentHashMap<String, PropertyBean> delocalized = new ConcurrentHashMap<String, PropertyBean>();

    private String serial = null;
    /**
     * Encoded snapshots of the delocalized beans; the last element is the top of the stack.
     */
    private List<String> stack = new ArrayList<String>();
    private IEmbeddedContext embedded = null;
    private List<IRule> mergeRules = null;
    /**
     * Set by pushStack and cleared by popStack or close; while set, the top snapshot belongs to
     * the current level, so another pushStack replaces it instead of adding one.
     */
    private boolean alreadyPushed = false;

    PoolableBaseContext(ContextPool pool) {
        this.pool = pool;
        // Random serial: a UUID string with each '-' replaced by '0', so it keeps its 36
        // characters.
        this.serial = UUID.randomUUID().toString().replace('-', '0');
    }

    public PoolableBaseContext(ContextPool pool, String serial) {
        this.pool = pool;
        this.serial = serial;
    }

    /**
     * With no pool, close clears the state but releases nothing.
     */
    public PoolableBaseContext(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public void setLocalizedValue(String name, Object value) {
        if (value == null) {
            this.localized.remove(name);
        } else {
            this.localized.put(name, value);
        }
    }

    public void setLocalizedValues(Map<String, Object> map) {
        // ConcurrentHashMap.putAll throws NullPointerException on any null key or value, unlike
        // the single setter, which removes on null.
        this.localized.putAll(map);
    }

    public Object getLocalizedValue(String name) {
        return this.localized.get(name);
    }

    public Map<String, Object> getLocalizedValues() {
        // Returns the live map, so changes made by the caller act on this context directly.
        return this.localized;
    }

    public Object removeLocalizedValue(String name) {
        return this.localized.remove(name);
    }

    public void setDelocalizedValue(String name, String value) {
        // Plain sets are stored as LOCALVAR at the depth chosen by the four-argument overload.
        setDelocalizedValue(name, value, PropertyType.LOCALVAR);
    }

    public void setDelocalizedValues(Map<String, String> props) {
        for (String key : props.keySet()) {
            // Bulk sets are stored as PGLOBALVAR, so entries already held as CONSTANT or
            // RGLOBALVAR are left unchanged.
            setDelocalizedValue(key, props.get(key), PropertyType.PGLOBALVAR);
        }
    }

    public String getDelocalizedValue(String name) {
        PropertyBean pb = delocalized.get(name);
        // Fallback for chunked values: if the flag entry holds "3", the result joins the values of
        // name_toolongflag_0, _1 and _2 in that order.
        if (pb == null) {
            String tooLongFlag = name + "_toolongflag";
            PropertyBean pb_tooLongFlag = delocalized.get(tooLongFlag);
            if (pb_tooLongFlag != null) {
                int num = Integer.parseInt(pb_tooLongFlag.getValue());
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < num; i++) {
                    String subString = delocalized.get(tooLongFlag + "_" + i).getValue();
                    buffer.append(subString);
                }
                return buffer.toString();
            }
        }
        return pb == null ? null : pb.getValue();
    }

    /**
     * Copies raw keys, so a chunked value appears as its flag and chunk entries, not under its own
     * name.
     */
    public Map<String, String> getDelocalizedValues() {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : delocalized.keySet()) {
            map.put(key, this.delocalized.get(key).getValue());
        }
        return map;
    }

    public String removeDelocalizedValue(String name) {
        // Removes the plain entry first, then any flag and chunk entries; when chunks exist their
        // joined text is returned instead of the plain value.
        PropertyBean pb = this.delocalized.remove(name);
        String tooLongFlag = name + "_toolongflag";
        PropertyBean pb_tooLongFlag = delocalized.get(tooLongFlag);
        if (pb_tooLongFlag != null) {
            int num = Integer.parseInt(pb_tooLongFlag.getValue());
            delocalized.remove(tooLongFlag);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < num; i++) {
                String subString = delocalized.remove(tooLongFlag + "_" + i).getValue();
                buffer.append(subString);
            }
            return buffer.toString();
        }
        return pb == null ? null : pb.getValue();
    }

    public void close() {
        // The reset is done under the instance lock, and the pool release happens after it,
        // outside the lock.
        synchronized (this) {
            this.alreadyPushed = false;
            this.localized.clear();
            this.delocalized.clear();
            this.stack.clear();
            this.embedded = null;
        }
        // Resets the flow number kept by UniqueFlowNoGetter to an empty string before the context
        // goes back to the pool.
        UniqueFlowNoGetter.setUniqueFlowNo("");
        if (this.pool != null) {
            this.pool.release(this);
        }
    }

    /**
     * Builds a readable dump: the header fields, each delocalized bean with its depth and type,
     * then each localized value formatted by LogHelper.
     */
    public String toString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        String divided = "-----------------------------------";
        pw.println();
        pw.println(divided);
        pw.printf("%20s\n", "CONTEXT");
        pw.printf("%15s = %-15s\n", "SERIAL", getSerial());
        pw.printf("%15s = %-15s\n", "CURRSTACKSIZE", this.stack.size());
        pw.printf("%15s = %-15s\n", "ISPUSHED", this.isPushed());
        pw.println(divided);
        pw.printf("%s\n", "<DELOCALIZED>");
        Set<String> set = this.delocalized.keySet();
        for (String key : set) {
            PropertyBean pb = this.delocalized.get(key);
            if (pb != null) {
                pw.printf("%15s = (%d : %s) %-15s\n", key, pb.getDepth(), pb.getType(), pb.getValue());
            }
        }
        // Encoding used to format localized values: the "message_encoding" property, or "utf-8"
        // when it is absent, null or blank.
        PropertyBean encode = this.delocalized.get("message_encoding");
        String transferEncoding = "utf-8";
        if (encode != null) {
            transferEncoding = encode.getValue();
            transferEncoding = (transferEncoding == null || transferEncoding.trim().length() == 0) ? "utf-8" : transferEncoding;
        }
        Set set2 = this.localized.keySet();
        pw.println();
        pw.printf("%s\n", "<LOCALIZED>");
        for (Object o : set2) {
            Object value = this.localized.get(o);
            pw.printf("%15s = %-15s\n", o, LogHelper.format2String(value, transferEncoding));
        }
        pw.println(divided);
        pw.close();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toString();
    }

    /**
     * Matches the type by identity; chunks share their value's type, so a long value shows up as
     * its flag and chunk entries.
     */
    public Map<String, String> getDelocalizedValues(PropertyType type) {
        Map<String, String> values = new HashMap<String, String>();
        for (String key : this.delocalized.keySet()) {
            PropertyBean pb = this.delocalized.get(key);
            if (pb.getType() == type) {
                values.put(key, pb.getValue());
            }
        }
        return values;
    }

    public IEmbeddedContext getEmbeddedContext() {
        return this.embedded;
    }

    /**
     * For a chunked value the type is read from the flag entry, which is stored with the same type
     * as its chunks.
     */
    public PropertyType getPropertyType(String name) {
        PropertyBean pb = this.delocalized.get(name);
        if (pb == null) {
            String tooLongFlag = name + "_toolongflag";
            PropertyBean pb_tooLongFlag = delocalized.get(tooLongFlag);
            if (pb_tooLongFlag != null) {
                return pb_tooLongFlag.getType();
            }
        }
        return pb == null ? null : pb.getType();
    }

    public int getStackSize() {
        return stack.size();
    }

    public List<String> getStack() {
        // Returns the live list, not a copy.
        return stack;
    }

    public void setStack(List<String> stack) {
        this.stack = stack;
    }

    /**
     * Restores the delocalized beans saved by the matching pushStack.
     */
    public IBaseContext popStack() {
        /**
         * *** 弹栈时如果不是处于压栈的状态，则忽略该操作 ***
         */
        if (!isPushed()) {
            return this;
        }

        // An empty stack while the flag is set leaves the flag as it is and changes nothing.
        if (getStackSize() != 0) {
            this.alreadyPushed = false;
            String topStr = stack.remove(getStackSize() - 1);
            IEmbeddedContext topElement = ContextCoderDecoder.decode(topStr);
            // All current beans are replaced by the snapshot, so values set since the push are
            // dropped unless the merge below brings them back.
            this.delocalized.clear();
            this.delocalized.putAll(topElement.getValues());
            this.mergeRules = topElement.getMergeRules();

            if (this.embedded != null) {
                // Merges the embedded context into the restored state using the rules saved with
                // the snapshot, before the embedded reference is cleared.
                ContextMerger.mergeBackward(this, this.embedded, this.mergeRules);
            }

            this.embedded = null; // 恢复栈元素后, 清空嵌入式上下文
        }
        return this;
    }

    public IBaseContext pushStack() {
        // Takes a snapshot of every delocalized bean and of the current merge rules as one encoded
        // string.
        IEmbeddedContext top = ScliteFactory.newEmbeddedContext();
        for (String key : this.delocalized.keySet()) {
            PropertyBean pb = this.delocalized.get(key);
            top.setValue(key, pb);
        }
        top.setMergeRules(this.mergeRules);
        String strTop = ContextCoderDecoder.encode(top);
        // When already pushed, the old top is dropped first, so repeated pushes with no pop
        // between them keep one snapshot for this level.
        if (isPushed()) {
            this.stack.remove(getStackSize() - 1);
        }
        this.stack.add(strTop);

        this.alreadyPushed = true;
        return this;
    }

    public boolean isPushed() {
        return this.alreadyPushed;
    }

    public void setPushed(boolean isPushed) {
        this.alreadyPushed = isPushed;
    }

    public IEmbeddedContext removeEmbeddedContext() {
        IEmbeddedContext temp = this.embedded;
        this.embedded = null;
        return temp;
    }

    public void setDelocalizedValue(String name, String value, PropertyType type) {
        // Depth is the stack level being written: with 2 snapshots and the flag set the top is
        // this level's own, giving 1; with the flag clear it gives 2.
        setDelocalizedValue(name, value, type, isPushed() ? getStackSize() - 1 : getStackSize());
    }

    public void setDelocalizedValue(String name, String value, PropertyType type, int depth) {
        // Null or empty values are ignored, so this method cannot clear a property;
        // removeDelocalizedValue does that.
        if (value == null || value.equals(""))
            return;
        PropertyBean bean = this.delocalized.get(name);
        /**
         * *************************************************************************************
         * 根据变量(参数)的类型, 决定是否能够进行值的替换 CONSTANT -> 常量 LOCALVAR -> 局部变量 PARAMVAR ->
         * 参数变量 RETURNVAR -> 返回变量 PGLOBALVAR / RGLOBALVAR -> 全局变量 ***********************************
         */
        switch (type) {
            // A CONSTANT can be written unless the name already holds a CONSTANT, so the first
            // constant wins.
            case CONSTANT:
                if (bean != null) {
                    if (bean.getType() == PropertyType.CONSTANT) {
                        return;
                    }
                }
                break;
            // LOCALVAR, PARAMVAR and RETURNVAR may overwrite a name only if it is absent or
            // already holds one of these three types; constants and globals are kept.
            case LOCALVAR:
                if (bean != null) {
                    if (!(bean.getType() == PropertyType.LOCALVAR
                            || bean.getType() == PropertyType.PARAMVAR || bean.getType() == PropertyType.RETURNVAR)) {
                        return;
                    }
                }
                break;
            case PARAMVAR:
                if (bean != null) {
                    if (!(bean.getType() == PropertyType.LOCALVAR
                            || bean.getType() == PropertyType.PARAMVAR || bean.getType() == PropertyType.RETURNVAR)) {
                        return;
                    }
                }
                break;
            case RETURNVAR:
                if (bean != null) {
                    if (!(bean.getType() == PropertyType.LOCALVAR
                            || bean.getType() == PropertyType.RETURNVAR || bean.getType() == PropertyType.PARAMVAR)) {
                        return;
                    }
                }
                break;
            // PGLOBALVAR yields to an existing CONSTANT or RGLOBALVAR and replaces any other type.
            case PGLOBALVAR:
                if (bean != null) {
                    if (bean.getType() == PropertyType.CONSTANT || bean.getType() == PropertyType.RGLOBALVAR) {
                        return;
                    }
                }
                break;
            // RGLOBALVAR yields only to an existing CONSTANT.
            case RGLOBALVAR:
                if (bean != null) {
                    if (bean.getType() == PropertyType.CONSTANT) {
                        return;
                    }
                }
                break;

        }

        int length = value.length();
        // Values up to 65535 characters are stored as one bean under their own name.
        if (length <= 65535) {
            this.delocalized.put(name, new PropertyBean(name, value, type, depth));
        } else {
            // The plain entry is removed so that lookups by name fall through to the chunk path.
            this.delocalized.remove(name);
            String tooLongFlag = name + "_toolongflag";
            int index = 0;
            // Chunk count rounds up: 150000 characters give 150000 / 65535 = 2 plus 1 = 3 chunks
            // of 65535, 65535 and 18930.
            if (length % 65535 == 0) {
                index = length / 65535;
            } else {
                index = length / 65535 + 1;
            }
            // The flag entry holds the chunk count as text and keeps the value's type and depth.
            delocalized.put(tooLongFlag, new PropertyBean(tooLongFlag,
                    String.valueOf(index), type, depth));
            for (int i = 0; i < index; i++) {
                String subName = tooLongFlag + "_" + i;
                delocalized
                        .put(subName, new PropertyBean(
                                subName,
                                value.substring(i * 65535,
                                        length < 65535 * (i + 1) ? length
                                                : 65535 * (i + 1)), type,
                                depth));
            }
        }
    }

    public void setEmbeddedContext(IEmbeddedContext context) {
        this.embedded = context;
    }

    public List<IRule> getMergeRules() {
        return mergeRules;
    }

    public void setMergeRules(List<IRule> rules) {
        // Non-null rules are copied into a new list, so later changes to the caller's list do not
        // reach this context; null is stored as is.
        if (rules != null) {
            this.mergeRules = new ArrayList<IRule>();
            mergeRules.addAll(rules);
        } else {
            mergeRules = rules;
        }
    }

    public Map<String, PropertyBean> getDelocalizedBeans() {
        return this.delocalized;
    }

    public void setDelocalizedBeans(Map<String, PropertyBean> beans) {
        // Null is treated as an empty map, so the call just clears all properties.
        if (beans == null)
            beans = Collections.emptyMap();
        this.delocalized.clear();
        this.delocalized.putAll(beans);
    }

}
