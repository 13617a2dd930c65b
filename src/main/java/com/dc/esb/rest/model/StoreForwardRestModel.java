/*
 * Extends LoopModel with an exposed inbox and outbox, each a StAddressRestModel holding an in and
 * an out Address for JSON exchange.
 */
package com.dc.esb.rest.model;

import com.google.gson.annotations.Expose;

public class StoreForwardRestModel extends LoopModel {
    @Expose
    private StAddressRestModel inbox;
    @Expose
    private StAddressRestModel outbox;

    public StAddressRestModel getInbox() {
        return inbox;
    }

    public void setInbox(StAddressRestModel inbox) {
        this.inbox = inbox;
    }

    public StAddressRestModel getOutbox() {
        return outbox;
    }

    public void setOutbox(StAddressRestModel outbox) {
        this.outbox = outbox;
    }
}
