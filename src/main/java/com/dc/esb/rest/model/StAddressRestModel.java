/*
 * Carries a pair of Address values, in and out, both marked @Expose so Gson includes them in JSON.
 */
package com.dc.esb.rest.model;

import com.renribex.impls.esb.Address;
import com.google.gson.annotations.Expose;

public class StAddressRestModel {
    @Expose
    private Address in;
    @Expose
    private Address out;

    public Address getIn() {
        return in;
    }

    public void setIn(Address in) {
        this.in = in;
    }

    public Address getOut() {
        return out;
    }

    public void setOut(Address out) {
        this.out = out;
    }
}
