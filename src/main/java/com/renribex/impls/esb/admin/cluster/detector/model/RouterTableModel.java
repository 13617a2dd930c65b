/*
 * Holds a table of router entries plus three top-level strings: a loop id, a command and an
 * isolate IP. The outer object carries a list of nested Address entries. Each entry describes one
 * queue endpoint (JNDI context factory, provider URL, connection factory, queue name) along with
 * service, session, delivery and loop/node identity strings. Every value is a plain string set and
 * read through accessors with no validation or conversion, so callers must parse fields such as
 * sessionCount themselves.
 */
package com.renribex.impls.esb.admin.cluster.detector.model;

import java.util.List;

public class RouterTableModel
{
    /**
     * The list reference is stored as given and is null until setAddressList runs; changes made
     * through it are seen by every holder of the same list.
     */
    private List<Address> addressList;
    private String        loopId;
    private String        command;
    private String        isolateIp;

    public List<Address> getAddressList()
    {
        return addressList;
    }

    public void setAddressList( List<Address> addressList )
    {
        this.addressList = addressList;
    }

    @Override
    public String toString()
    {
        // Only the address list appears in this text; loopId, command and isolateIp are not
        // included.
        return "RouterTableModel [ addressList=" + addressList + "]";
    }

    public String getLoopId()
    {
        return loopId;
    }

    public void setLoopId( String nodeId )
    {
        // Whatever is passed here ends up in loopId.
        this.loopId = nodeId;
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand( String command )
    {
        this.command = command;
    }

    public String getIsolateIp()
    {
        return isolateIp;
    }

    public void setIsolateIp( String isolateIp )
    {
        this.isolateIp = isolateIp;
    }

    /**
     * One endpoint row of the table; every field is a String and stays null until its setter is
     * called.
     */
    public static class Address
    {
        private String queueName;

        private String jndiContextFactory;

        private String providerURL;

        private String queueConnectionFactory;

        private String serviceName;

        /**
         * Kept as text rather than a number, so a value such as "4" has to be parsed by whoever
         * reads it.
         */
        private String sessionCount;

        private String deliveryMode;

        private String isBatchMessage;

        private String loopid;
        
        private String nodeid;
        
        private String loopip;

        
        public String getLoopip() {
			return loopip;
		}

		public void setLoopip(String loopip) {
			this.loopip = loopip;
		}

		public String getLoopid() {
			return loopid;
		}

		public void setLoopid(String loopid) {
			this.loopid = loopid;
		}

		public String getQueueName()
        {
            return queueName;
        }

        public void setQueueName( String queueName )
        {
            this.queueName = queueName;
        }

        public String getJndiContextFactory()
        {
            return jndiContextFactory;
        }

        public void setJndiContextFactory( String jndiContextFactory )
        {
            this.jndiContextFactory = jndiContextFactory;
        }

        public String getProviderURL()
        {
            return providerURL;
        }

        public void setProviderURL( String providerURL )
        {
            this.providerURL = providerURL;
        }

        public String getQueueConnectionFactory()
        {
            return queueConnectionFactory;
        }

        public void setQueueConnectionFactory( String queueConnectionFactory )
        {
            this.queueConnectionFactory = queueConnectionFactory;
        }

        public String getServiceName()
        {
            return serviceName;
        }

        public void setServiceName( String serviceName )
        {
            this.serviceName = serviceName;
        }

        public String getSessionCount()
        {
            return sessionCount;
        }

        public void setSessionCount( String sessionCount )
        {
            this.sessionCount = sessionCount;
        }

        public String getDeliveryMode()
        {
            return deliveryMode;
        }

        public void setDeliveryMode( String deliveryMode )
        {
            this.deliveryMode = deliveryMode;
        }

        public String getIsBatchMessage()
        {
            return isBatchMessage;
        }

        public void setIsBatchMessage( String isBatchMessage )
        {
            this.isBatchMessage = isBatchMessage;
        }

        @Override
        public String toString()
        {
            // loopid, nodeid and loopip are not part of this text, so two entries that differ only
            // in those fields print identically.
            return "Address [queueName=" + queueName + ", jndiContextFactory=" + jndiContextFactory + ", providerURL=" + providerURL + ", queueConnectionFactory=" + queueConnectionFactory +
                   ", serviceName=" + serviceName + ", sessionCount=" + sessionCount + ", deliveryMode=" + deliveryMode + ", isBatchMessage=" + isBatchMessage + "]";
        }

		public String getNodeid() {
			return nodeid;
		}

		public void setNodeid(String nodeid) {
			this.nodeid = nodeid;
		}
    }

}
