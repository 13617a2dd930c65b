/*
 * Serializable holder for one queue side's settings: a queue name that stays null until set, and a
 * session count that starts at 1.
 */
package com.dc.esb.container.protocol.memory;

import java.io.Serializable;

public class MemoryQueueBaseConfig implements Serializable {
    private String queueName = null;
    private int sessioncount = 1;

    public void setSessioncount(int sessioncount) {
        this.sessioncount = sessioncount;
    }

    public int getSessioncount() {
        return sessioncount;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueName() {
        return queueName;
    }
	
}
