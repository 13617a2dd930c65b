/*
 * Handles an admin request that replaces one mailbox with another. invoke unpacks the body into a
 * structure with newAddress and oldAddress and turns each into an Address. It stops the old
 * mailbox if MailboxManager holds it, then adds the new one unless it already exists, and returns
 * SUCCESS. Failures inside MailboxManager are logged and answered with null, while errors from
 * unpacking or address conversion reach the caller.
 */
package com.renribex.impls.esb.router;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.was.client.LocationHolder;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateMailBoxInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateMailBoxInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        NewConvertUtil util = new NewConvertUtil();
        CompositeData cd = util.unpack(body);
        CompositeData cdNewAddress = cd.getStruct("newAddress");
        IAddress newMailbox = unCompDateAddress(cdNewAddress);

        CompositeData cdOldAddress = cd.getStruct("oldAddress");
        IAddress oldMailbox = unCompDateAddress(cdOldAddress);
        // 开始做删除和更新动作
        try {
            MailboxManager manager = MailboxManager.getInstance();
            // Stopping happens before adding, and an old mailbox that was never running is only
            // logged, not treated as an error.
            if (!manager.hasExists(oldMailbox)) {
                if (log.isInfoEnabled()) {
                    log.info("受控端[核心路由]原来就没有启动Mailbox:" + oldMailbox);
                }
            } else {
                manager.stopMailbox(oldMailbox);
                if (log.isInfoEnabled()) {
                    log.info("受控端[核心路由]停止Mailbox:" + oldMailbox);
                }
            }
            if (manager.hasExists(newMailbox)) {
                if (log.isInfoEnabled()) {
                    log.info("受控端[核心路由]已启动Mailbox:" + newMailbox);
                }
            } else {
                manager.addMailbox(newMailbox);
                if (log.isInfoEnabled()) {
                    log.info("受控端[核心路由]启动完成Mailbox:" + newMailbox);
                }
            }

            return ICompInvoker.SUCCESS;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }

        // Null, not an exception, signals that the swap failed.
        return null;
    }

    private IAddress unCompDateAddress(CompositeData cd) {
        Properties addr = new Properties();
        // Every listed field must be present in the structure; DeliveryMode and SessionCount are
        // not read, so those properties stay unset.
        addr.setProperty("JNDIContextFactory", cd.getField("JNDIContextFactory").strValue());
        addr.setProperty("ProviderURL", cd.getField("ProviderURL").strValue());
        addr.setProperty("QueueConnectionFactory", cd.getField("QueueConnectionFactory").strValue());
        addr.setProperty("QueueName", cd.getField("QueueName").strValue());
        addr.setProperty("LocationDepend", cd.getField("LocationDepend").strValue());
        addr.setProperty("isBatchMessage", cd.getField("isBatchMessage").strValue());
        // A mapped physical URL replaces the logical ProviderURL when the mapping manager knows
        // one.
        String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(addr.getProperty("ProviderURL"));
        if (phsicUrl != null) {
            log.debug("apply to address mapping : " + addr.getProperty("ProviderURL") + "--->" + phsicUrl);
            addr.setProperty("ProviderURL", phsicUrl);
        }
        // When the usewas setting is true (in any case) and the factory class matches the one
        // named here, the URL from LocationHolder overrides everything set above, including a
        // mapped one.
        if (ESBConfig.getConfig().getProperty("usewas") != null
                && "true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("usewas"))
                && addr.getProperty("JNDIContextFactory").equalsIgnoreCase("com.ibm.websphere.naming.WsnInitialContextFactory")) {
            addr.setProperty("ProviderURL", LocationHolder.getInstance().getProviderUrl());
        }
        return new Address(addr);

    }

}
