/*
 * Admin command that starts or stops one mailbox. The control type comes from the
 * mailbox_control_type header. The body is parsed in java.util.Properties format into an Address.
 * The call then goes to the MailboxControllerImpl singleton, and the reply is the UTF-8 bytes of
 * "success". An unsupported type raises AdminServiceException.
 */
package com.renribex.impls.esb.client.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.scout.MailboxControllerImpl;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.scout.IMailboxController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class MailboxControlInvoker implements ICompInvoker {

    private static MyLog log = MyLogHelper.getFactory().getLog(MailboxControlInvoker.class);

    private IMailboxController controller = null;

    public MailboxControlInvoker() {
        controller = MailboxControllerImpl.getInstance();
    }

    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        // A missing header yields the literal text "null", which matches no branch below and ends
        // in the unsupported-type exception.
        String controlType = headers.getProperty("mailbox_control_type", "null");

        if (log.isDebugEnabled()) {
            log.debug("mailbox_control_type is [" + controlType + "]");
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        Properties pro = new Properties();
        try {
            // Properties.load on a byte stream reads ISO 8859-1 text of key=value lines, and a
            // read failure is wrapped as AdminServiceException.
            pro.load(in);
        }
        catch (IOException e) {
            throw new AdminServiceException(e);
        }
        try {
            in.close();
        }
        catch (IOException e) {
        }
        IAddress mailbox = new Address(pro);
        // Matching ignores case, so "START" and "Stop" are accepted.
        if (controlType.equalsIgnoreCase("start")) {
            controller.start(mailbox);
            if (log.isInfoEnabled()) {
                log.info("start mailbox " + mailbox + " finished...");
            }
        }
        else if (controlType.equalsIgnoreCase("stop")) {
            controller.stop(mailbox);
            if (log.isInfoEnabled()) {
                log.info("stop mailbox " + mailbox + " finished...");
            }
        }
        else {
            // An unknown type is rejected only after the body has been parsed, and the controller
            // is never called for it.
            throw new AdminServiceException("unsupport mailbox control type [" + controlType + "]");
        }

        try {
            return "success".getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
