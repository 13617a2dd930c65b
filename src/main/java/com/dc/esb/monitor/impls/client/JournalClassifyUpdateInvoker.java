/*
 * Changes journal classification rules in the shared JournalClassifyFlowConfig according to the
 * MXSD_OPERATION header, reading the body as text in the platform charset. Any exception from the
 * config makes the reply FAILED; otherwise it is SUCCESS.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.adaptor.frame.JournalClassifyFlowConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class JournalClassifyUpdateInvoker implements ICompInvoker {
    private JournalClassifyFlowConfig classifyFlowConfig;

    public JournalClassifyUpdateInvoker() {
        classifyFlowConfig = JournalClassifyFlowConfig.getInstance();
    }

    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {  
        boolean succeed = true;
        // Falls back to add when the header is absent.
        String operation = headers.getProperty("MXSD_OPERATION", "add");
        String ruleID = headers.getProperty("MXSD_JOURNAL_CLASSIFY_RULEID");
        if (operation != null) {
            try {
                if ("add".equals(operation)) {
                    addRule(body, ruleID);
                } else if ("update".equals(operation)) {
                    updataRule(body, ruleID);
                } else {
                    delete(body);
                }
            } catch (Exception e) {
                succeed = false;
                e.printStackTrace();
            }
        } else {
            succeed = false;
        }
        if (succeed) {
            return ICompInvoker.SUCCESS;
        } else {
            return ICompInvoker.FAILED;
        }
    }

  
    private void addRule(byte[]body, String ruleID) {
        classifyFlowConfig.add(new String(body),ruleID );
    }
  
    /**
     * An update is a removal followed by an add under the same rule ID.
     */
    private void updataRule(byte[]body, String ruleID) {
        classifyFlowConfig.remove(ruleID);
        addRule(body ,ruleID);
    }

    private void delete(byte[] body) {
        classifyFlowConfig.remove(new String(body));
    }
}
