/*
 * Converts the first element of an imported request list, a ServiceModel, into a Channel and saves
 * it through the common data adaptor. Every outcome comes back as a built Message string. Before
 * any write, the name must pass NamingUtil and must not already exist as a protocolid in the
 * protocolbind table.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.util.Message;

import java.util.List;

public class AddChannelOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List reqList = (List) bean;
        try {
            ServiceModel serviceModel = (ServiceModel) reqList.get(0);
            Channel channel = serviceModel.morhp2Channel();
            // A null name is refused before NamingUtil is called, so the validity check only ever
            // sees a real string.
            if (channel.getName() == null || !NamingUtil.isValid(channel.getName())) {
                return Message.buildExceptionMessage("渠道名称不合法");
            }
            if (DBProcessHelper.hasExist("protocolid", channel.getName(), "protocolbind")) {
                return Message.buildExceptionMessage("渠道名称和某个协议名称冲突");
            }
            // A null result means the add worked. Any other string is error text, and the same
            // channel and adaptor are then tried as an update.
            String s = Util.getCommonDataAdpt().addChannel(channel, channel.getProtocolAdaptor());
            if (s == null) {
                return Message.buildSuccessMessage("新增渠道[" + channel.getName() + "]成功");
            } else if (Util.getCommonDataAdpt().updateChannel(channel, channel.getProtocolAdaptor()) == null) {
                return Message.buildSuccessMessage("更新渠道[" + channel.getName() + "]成功");
            } else {
                return Message.buildFieldMessage("更新渠道[" + channel.getName() + "]失败," + s);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Message.buildExceptionMessage(e.getMessage());
        }
    }

}
