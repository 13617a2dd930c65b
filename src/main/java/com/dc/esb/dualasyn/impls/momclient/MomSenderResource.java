package com.dc.esb.dualasyn.impls.momclient;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.messageclient.interfaces.Sender;
import com.renribex.impls.esb.communication.mom.MomSenderConnection;
import com.renribex.interfaces.esb.IAddress;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.jms.JMSException;

/**
 * A class which stores an address object as well as a SenderConnection, and
 * resets the connection when it is notified of a failure or a forced reset.
 * 
 * 
 */
public class MomSenderResource implements Observer {
    private static MyLog log = MyLogHelper.getFactory().getLog(MomSenderResource.class);

    private MomSenderConnection senderConn;

    private Address _addr;

    private IAddress add ;

    /**
     * The sender uses the address's session count, passed as a string, along with the
     * message-server JNDI context factory.
     */
    public void init(Address addr) throws IOException {
        this._addr = addr;
        add = new com.renribex.impls.esb.Address("com.dc.messageclient.jndi.MessageServerInitialContextFactory",_addr.getServeruri(), "ConnectionFactory",_addr.getQueueName(), null, null ,String.valueOf(_addr.getSessionCount())) ;
        this.init();
    }

    /**
     * To verify whether the sender connection of this address is invalid.
     * 
     * @return true if the sender connection is not valid
     */
    public boolean isBlock() {
        // Throws a NullPointerException if called before init has created the connection.
        return !senderConn.isValid();
    }

    public Sender getSender() {
        return senderConn.getSender();
    }

    public void releaseSender(Sender sender) {
        senderConn.releaseSender(sender);
    }

    /**
     * get the address this object related to.
     * 
     * @return return the address Object.
     */
    public Address getAddress() {
        return _addr;
    }

    protected void init() throws IOException {
        senderConn = new MomSenderConnection(add, "", this);
    }

    public void close() {
        if (senderConn != null) {
            senderConn.close();
        }
    }

    /**
     * Closes and recreates the connection. Callers already holding a Sender from the old
     * connection still release it to that connection.
     */
    public void reset() throws IOException {
        this.close();
        this.init();
    }

    /**
     * A JMSException from the observed connection, or a "Force" string from any observable
     * (case-insensitive), triggers a reset. Reset failures are only logged.
     */
    public void update(Observable o, Object arg) {

        // if an exception occurs, reconnect the address.
        if (o instanceof MomSenderConnection
                && (arg instanceof JMSException)) {
            if (log.isErrorEnabled()) {
                log.error("update sender resources by [observer] mode");
            }
            try {
                reset();
            } catch (IOException e) {
                log.error("reset sender resources error ", e);
            }
        }
        // a forced reset reconnects the address regardless of its current state.
        else if (arg instanceof String
                && ((String) arg)
                        .equalsIgnoreCase("Force")) {
            if (log.isErrorEnabled()) {
                log.error("update sender resources by [force] mode");
            }
            try {
                reset();
            } catch (IOException e) {
                log.error("reset sender resources error ", e);
            }
        }
    }
}
