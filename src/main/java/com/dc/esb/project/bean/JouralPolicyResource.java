package com.dc.esb.project.bean;

/**
 * Journal policy of a channel and service: level and position of the journal.
 */
public class JouralPolicyResource {
    private String channel;
    private String service;
    /**
     * Level and position are kept as strings; nothing here checks their values.
     */
    private String jourallevel;
    private String jouralposition;

    public String getChannel() {
        return channel;
    }

    public String getService() {
        return service;
    }

    public String getJourallevel() {
        return jourallevel;
    }

    public String getJouralposition() {
        return jouralposition;
    }

}
