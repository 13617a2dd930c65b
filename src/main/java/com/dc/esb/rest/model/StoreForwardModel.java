/*
 * Extends LoopModel with three ServiceAddress values for the admin, provider and consumer sides,
 * held in plain fields. None of them is marked @Expose, so Gson skips them when built to honour
 * only exposed fields.
 */
package com.dc.esb.rest.model;

import com.renribex.impls.esb.client.ServiceAddress;

public class StoreForwardModel extends LoopModel{
    private ServiceAddress adminAddresss;
    private ServiceAddress providerAddress;
    private ServiceAddress consumerAddress;

    public ServiceAddress getAdminAddresss() {
        return adminAddresss;
    }

    public void setAdminAddresss(ServiceAddress adminAddresss) {
        this.adminAddresss = adminAddresss;
    }

    public ServiceAddress getProviderAddress() {
        return providerAddress;
    }

    public void setProviderAddress(ServiceAddress providerAddress) {
        this.providerAddress = providerAddress;
    }

    public ServiceAddress getConsumerAddress() {
        return consumerAddress;
    }

    public void setConsumerAddress(ServiceAddress consumerAddress) {
        this.consumerAddress = consumerAddress;
    }
}
