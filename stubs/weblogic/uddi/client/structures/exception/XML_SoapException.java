/*
 * Stand-in for the WebLogic UDDI client's XML_SoapException (weblogic.uddi.client, served by no registry):
 * a failure to reach the registry or read its SOAP answer.
 */
package weblogic.uddi.client.structures.exception;

public class XML_SoapException extends Exception {
    private static final long serialVersionUID = 1L;

    public XML_SoapException(String message, Throwable cause) {
        super(message, cause);
    }
}
