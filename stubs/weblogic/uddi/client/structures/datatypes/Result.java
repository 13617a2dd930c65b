/*
 * Stand-in for the WebLogic UDDI client's Result (weblogic.uddi.client, served by no registry):
 * one result of a disposition report: its error number and error text.
 */
package weblogic.uddi.client.structures.datatypes;

public class Result {
    private int errno;
    private ErrInfo errInfo;

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public ErrInfo getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(ErrInfo errInfo) {
        this.errInfo = errInfo;
    }
}
