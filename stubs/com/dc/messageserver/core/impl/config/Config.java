/*
 * Stand-in for the message server's Config (the maker's product, served by no registry): what the
 * server read from its configuration, its connector, its queues and its file persistences.
 */
package com.dc.messageserver.core.impl.config;

import java.util.List;
import java.util.Map;

public class Config {

    private final ConnectorBean adminConnector;
    private final List<String> queueNames;
    private final Map<String, FilePersistenceBean> persistences;

    public Config(ConnectorBean adminConnector, List<String> queueNames, Map<String, FilePersistenceBean> persistences) {
        this.adminConnector = adminConnector;
        this.queueNames = queueNames;
        this.persistences = persistences;
    }

    public ConnectorBean getAdminConnector() {
        return adminConnector;
    }

    public List<String> getQueueNames() {
        return queueNames;
    }

    public Map<String, FilePersistenceBean> getPersistences() {
        return persistences;
    }
}
