/*
 * Holds one token bucket for a consumer and service. A fixed number of tokens, created at
 * construction, move between a free first-in first-out list and a map of tokens in use keyed by
 * token ID. getToken takes the head of the free list, while setToken, setTokenID and setProp
 * append a token back to the tail. run returns tokens held longer than the callback time. After
 * construction, every move between the two collections happens inside synchronized(usedMap), which
 * also guards the unsynchronized LinkedList.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenBean;
import com.dc.esb.flowcontrol.interfaces.ITokenServerList;
import com.renribex.impls.esb.client.ClientConfig;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TokenServerListImp implements ITokenServerList, Cloneable {
    private static MyLog log = MyLogHelper.getFactory().getLog(TokenServerListImp.class);

    //保存空闲的令牌
    private LinkedList list = new LinkedList();
    //保存正在处理的令牌
    private ConcurrentHashMap usedMap = new ConcurrentHashMap();

    private String serviceID;

    private String consumerID;
    //令牌的数量
    private int maxNum;

    //令牌编号
    private int num = 0;
    // 回收政策
    private long callback = 3600;

    /**
     * 构造函数
     *
     * @param serviceID  服务号
     * @param consumerID 源发方的消息通道号
     * @param maxNum     创建令牌数量
     * @param callback   回收政策
     */

    public TokenServerListImp(String serviceID, String consumerID, int maxNum, long callback) {
        this.consumerID = consumerID;

        this.serviceID = serviceID;

        this.maxNum = maxNum;

        this.callback = callback;

        // The tokens are created right away, so a new bucket starts full. A maxNum of zero or less
        // creates no tokens, and every getToken then returns null.
        this.creatToken();
    }

    /**
     * 源发方申请令牌桶中的一个令牌
     *
     * @param prop
     * @return ITokenBean 令牌对象
     */

    public ITokenBean getToken(Properties prop) {
        // If the Cluster property is absent, null is stored on the token.
        String cluster = prop.getProperty("Cluster");
        ITokenBean token = null;
        //同步获取令牌
        synchronized (usedMap) {
            // The check and the removal happen under one lock, so two callers can never take the
            // same head token.
            if (list.size() <= 0) {
                if (log.isErrorEnabled()) {
                    log.error("token server do not have free token!");
                }
                return null;
            }
            token = (ITokenBean) list.remove(0);
            if (log.isDebugEnabled()) {
                log.debug("current token number is: " + list.size() + " after taking out one token");
            }
            // The token is keyed by its ID so release and reclamation can find it. Its requisition
            // time is set just after the lock is released, and that time is what run compares with
            // callback.
            usedMap.put(token.getTokenID(), token);
            if (log.isDebugEnabled()) {
                log.debug("used token number is " + usedMap.size());
            }
        }
        //设置申请时间和集群信息
        token.setRequisitionTime(System.currentTimeMillis());
        token.setCluster(cluster);
        //返回结果,令牌对象
        if (token == null)
            if (log.isErrorEnabled()) {
                log.error("申请令牌结果为NULL");
            }

        return token;
    }

    public String getConumerID() {
        return consumerID;
    }

    /**
     * 令牌通道对应的最大令牌数
     */
    public int getCount() {
        return maxNum;
    }

    /**
     * 令牌通道对应的服务号
     */
    public String getServiceID() {
        return serviceID;
    }

    /**
     * 当前正使用中的令牌数
     */
    public int getCurrentlyUsedSiz() {
        // Counts tokens taken and not yet released or reclaimed.
        return usedMap.size();
    }

    public List getList() {
        // Returns the live free list, so a change made to it outside synchronized(usedMap) skips
        // the lock the other methods rely on.
        return list;
    }

    public ConcurrentHashMap getUsedMap() {
        return usedMap;
    }

    /**
     * 处理完请求后释放令牌桶中的一个令牌(从使用队列进到空闲队列)
     *
     * @param token 令牌对象
     */

    public void setToken(ITokenBean token) {
        String id = token.getTokenID();

        // The time is cleared before the check, so it is reset even when the ID is not in use and
        // the call does nothing else.
        token.setRequisitionTime(0);
        synchronized (usedMap) {
            // An ID missing from usedMap is ignored, such as a token already released or already
            // reclaimed by run. A second release therefore cannot put the token in the free list
            // twice.
            if (usedMap.containsKey(id)) {
                if (usedMap.containsKey(id)) {
                    usedMap.remove(id);

                    list.add(list.size(), token);
                    if (log.isDebugEnabled()) {
                        log.debug("current token number is: " + list.size() + " after adding one token");
                        log.debug("used token number is " + usedMap.size());
                    }
                }
            }
        }
    }

    //同上
    public void setToken(String tokenID) {
        synchronized (usedMap) {

            // Works like the ITokenBean overload but finds the token by ID, and an unknown ID is
            // ignored.
            if (usedMap.containsKey(tokenID)) {
                if (usedMap.containsKey(tokenID)) {
                    ITokenBean token = (ITokenBean) usedMap.remove(tokenID);
                    token.setRequisitionTime(0);
                    list.add(list.size(), token);
                    if (log.isDebugEnabled()) {
                        log.debug("current token number is: " + list.size() + " after adding one token");
                        log.debug("used token number is " + usedMap.size());
                    }
                }
            }
        }
    }

    public void setProp(Properties properties) {
        // Releases the token named by the TOKENID property. Its requisition time stays as it was
        // until the next getToken overwrites it.
        String tokenID = properties.getProperty(TokenKeywords.TOKENID);
        synchronized (usedMap) {

            if (usedMap.containsKey(tokenID)) {
                if (usedMap.containsKey(tokenID)) {
                    ITokenBean token = (ITokenBean) usedMap.remove(tokenID);
                    list.add(list.size(), token);
                    if (log.isDebugEnabled()) {
                        log.debug("current token number is: " + list.size() + " after adding one token");
                        log.debug("used token number is " + usedMap.size());
                    }
                }
            }
        }
    }

    /**
     * 设置令牌号
     *
     * @param tokenID 令牌号
     */

    public void setTokenID(String tokenID) {
        // Performs the same release as setProp, but takes the ID directly.
        synchronized (usedMap) {

            if (usedMap.containsKey(tokenID)) {
                if (usedMap.containsKey(tokenID)) {
                    ITokenBean token = (ITokenBean) usedMap.remove(tokenID);
                    list.add(list.size(), token);
                    if (log.isDebugEnabled()) {
                        log.debug("current token number is: " + list.size() + " after adding one token");
                        log.debug("used token number is " + usedMap.size());
                    }
                }
            }
        }
    }

    /**
     * 按照并发量生成指定数量的令牌
     */

    private void creatToken() {
        // Each token gets its ID from getID, so within one bucket the IDs differ by the counter
        // and the creation second.
        for (int i = 0; i < maxNum; i++) {
            String id = getID();
            ITokenBean token = new TokenBeanImp(id);
            list.add(list.size(), token);
            if (log.isDebugEnabled()) {
                log.debug("current token number is: " + list.size() + " after adding one token");
                log.debug("used token number is " + usedMap.size());
            }

        }
    }


    private String getID() {
        String localName = "";
        try {
            // If the location can't be read, the error is logged and the ID starts with an empty
            // prefix.
            localName = ClientConfig.getInstance().getLocation();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (SAXException e) {
            log.error(e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            log.error(e.getMessage(), e);
        }

        // 令牌序号循环递增
        num = ++num % 999999999;

        // The counter, advanced just above by pre-increment then modulo, runs 0 to 1 and wraps
        // from 999999998 to 0, so it stays within 0 to 999999998.
        Formatter format = new Formatter();
        Calendar c = new GregorianCalendar();
        // Formats the current local time as hour, minute and second with two digits each, for
        // example 143005.
        Formatter timeFormat = format.format("%1$TH%1$TM%1$TS", c);
        // Pads the counter to nine digits, so 1 becomes 000000001 and the ID reads
        // location_143005_000000001.
        DecimalFormat format1 = new DecimalFormat("000000000");
        String intFormat = format1.format(num);
        StringBuffer buffer = new StringBuffer();
        buffer.append(localName)
                .append("_")
                .append(timeFormat.toString())
                .append("_")
                .append(intFormat);

        return buffer.toString();
    }


    public String toString() {

        return "the consumerID:" + consumerID + ",serviceID:" + serviceID + ",used Token:" + usedMap + ",free token is:" + list;

    }

    /**
     * 定时任务
     */

    public void run() {

        synchronized (usedMap) {
            // There is nothing to reclaim while no token is in use.
            if (usedMap.isEmpty())
                return;

            long currTime = System.currentTimeMillis();
            // Removing entries from a ConcurrentHashMap while iterating over its key set is
            // allowed and does not throw ConcurrentModificationException.
            Iterator iterator = usedMap.keySet().iterator();
            String id = null;
            ITokenBean token = null;

            try
            {
                while (iterator.hasNext()) {
                    id = (String) iterator.next();
                    token = (ITokenBean) usedMap.get(id);
                    // 已经回收
                    if (token == null)
                        continue;

                    // 判断回收政策
                    // 回收
                    if (token != null && token.getRequisitionTime() + callback < currTime) {
                        // Here callback is compared with millisecond timestamps. With callback
                        // 3600, a token taken at time 1000 is reclaimed once the current time
                        // passes 4600, and it is moved to the end of the free list.
                        usedMap.remove(id);
                        list.add(token);
                        if (log.isDebugEnabled()) {
                            log.debug("current token number is: " + list.size() + " after adding one token");
                            log.debug("used token number is " + usedMap.size());
                        }
                    } else
                        continue;
                }//end while
            }
            catch (Throwable t)
            {
                // Any error ends this pass, and tokens not yet checked wait for the next timer
                // run.
                t.printStackTrace();
                log.error(t.getMessage(), t);
            }
        }
    }

    public Object clone() {
        TokenServerListImp tokenList = null;

        try {
            // Object.clone copies fields shallowly, so the clone shares the free list and used map
            // with this bucket, and a move in either shows in both.
            tokenList = (TokenServerListImp) super.clone();

        } catch (CloneNotSupportedException e) {
            // On failure the error is logged and null is returned.
            if (log.isErrorEnabled())
                log.error(e);
        }

        return tokenList;
    }

}
