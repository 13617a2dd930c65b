/*
 * A base class for frame steps that reads three on/off flags from a transferable context and
 * leaves the protocol-in step to subclasses.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.sclite.ITransferableContext;

public abstract class FrameRunnablePLC {

    protected boolean isTerminus(ITransferableContext context) {
        boolean isTerminus = false;
        // The value is cast to String, so a non-string entry throws ClassCastException. Only a
        // case-insensitive "true" counts, and null or any other text means false; the other two
        // checks follow the same rule.
        String _terminusFlag = (String) context.getLocalizedValue("terminus");
        isTerminus = (_terminusFlag != null && _terminusFlag.equalsIgnoreCase("true"));
        return isTerminus;
    }

    protected boolean skipProtocolIn(ITransferableContext context) {
        boolean skipINP = false;
        String _skipINP = (String) context.getLocalizedValue("skipinpf");
        skipINP = (_skipINP != null && _skipINP.equalsIgnoreCase("true"));
        return skipINP;
    }

    protected boolean skipInvoke(ITransferableContext context) {
        boolean skipINVOKE = false;
        String _skipINP = (String) context.getLocalizedValue("skipinvoke");
        skipINVOKE = (_skipINP != null && _skipINP.equalsIgnoreCase("true"));
        return skipINVOKE;
    }

    protected abstract void _protocolIn(ITransferableContext context);
}
