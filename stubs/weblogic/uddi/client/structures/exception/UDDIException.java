/*
 * Stand-in for the WebLogic UDDI client's UDDIException (weblogic.uddi.client, served by no registry):
 * a fault the registry answered with, carrying its disposition report.
 */
package weblogic.uddi.client.structures.exception;

import weblogic.uddi.client.structures.response.DispositionReport;

public class UDDIException extends Exception {
    private static final long serialVersionUID = 1L;
    private final DispositionReport dispositionReport;

    public UDDIException(String message, DispositionReport dispositionReport) {
        super(message);
        this.dispositionReport = dispositionReport;
    }

    public DispositionReport getDispositionReport() {
        return dispositionReport;
    }
}
