/*
 * Prepares an exchange message for a sub-service call and hands it to FrameBroker. Proxy control
 * headers are written as PARAMVAR beans and the multicast index is copied over. When both an index
 * and a returns header exist, the merge rules are narrowed to the one at that index. A
 * BrokerException is rethrown wrapped in a RuntimeException.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.proxyservice.broker.BrokerException;
import com.dc.esb.container.proxyservice.broker.FrameBroker;
import com.dc.esb.proxyservice.CallSubProxy;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.List;

public class ContainerCallSub implements CallSubProxy {
    @Override
    public void call(ExchangeMessage exchangeMessage) {
        ContainerExchangeMessage msg = (ContainerExchangeMessage) exchangeMessage;
        // String.valueOf turns a missing parentIndex into the string "null", so this bean is
        // always written.
        msg.setHeader("Proxy_Parent_index", String.valueOf(msg.getHeader("parentIndex")), PropertyType.PARAMVAR);
        msg.setHeader("Proxy_stackIndex", "0", PropertyType.PARAMVAR);
        msg.setHeader("Proxy_MultiCast", "true", PropertyType.PARAMVAR);
        msg.setHeader("Proxy_Loop_Break", "false", PropertyType.PARAMVAR);
        msg.setHeader("Proxy_toid", msg.getServiceId(), PropertyType.PARAMVAR);
        // popMainIds gives null when there are no main ids, and setHeader then writes nothing.
        msg.setHeader("Proxy_MainID", msg.popMainIds(), PropertyType.PARAMVAR);
        Object mc_index = msg.getHeader("index");
        if (mc_index != null) {
            msg.setHeader("Proxy_MC_index", mc_index + "", PropertyType.PARAMVAR);
        }
        String returns = (String) ((ContainerExchangeMessage) exchangeMessage).getHeader("returns");
        if (mc_index != null && returns != null) {
            //过滤合成规则，选择自己对应的规则合成
            List<IRule> rs = RuleHelper.mapping(returns);
            // The index header must hold an Integer, as the message constructor stores it; with
            // index 1 and rules [r0, r1, r2], only r1 is kept. An out-of-range index or a null
            // rule leaves the message's rules unchanged.
            int index = (Integer) mc_index;
            if (rs.size() > index && rs.get(index) != null) {
                IRule a = rs.remove(index);
                rs.clear();
                rs.add(a);
                msg.setMergeRules(rs);
            }
        }
        try {
            FrameBroker.requestFrame(msg);
        } catch (BrokerException e) {
            throw new RuntimeException(e);
        }
    }
}
