/*
 * Pairs a service id with schema sets for input and output, plus an optional combined set and an
 * in_is_out flag.
 */
package com.dc.esb.container.protocol.ws.server.utils;

public class ServiceMetaSchema {

    private String serviceId;

    /**
     * Only stored and returned here; getSchemaSet does not read it.
     */
    private boolean in_is_out;

    private SchemaSet inSchemaSet;

    private SchemaSet outSchemaSet;

    private SchemaSet schemaSet;

    /**
     * A fresh instance has a null id and null sets, and in_is_out is false.
     */
    public static ServiceMetaSchema newInscance() {
        return new ServiceMetaSchema();
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public SchemaSet getInSchemaSet() {
        return inSchemaSet;
    }

    public void setInSchemaSet(SchemaSet inSchemaSet) {
        this.inSchemaSet = inSchemaSet;
    }

    public SchemaSet getOutSchemaSet() {
        return outSchemaSet;
    }

    public void setOutSchemaSet(SchemaSet outSchemaSet) {
        this.outSchemaSet = outSchemaSet;
    }

    public boolean isIn_is_out() {
        return in_is_out;
    }

    public void setIn_is_out(boolean in_is_out) {
        this.in_is_out = in_is_out;
    }

    /**
     * Returns the first non-null of schemaSet, inSchemaSet and outSchemaSet, in that order, or
     * null when none is set. For example, with only the output set assigned, the output set comes
     * back.
     */
    public SchemaSet getSchemaSet() {
        if (this.schemaSet != null) {
            return this.schemaSet;
        } else if (this.inSchemaSet != null) {
            return this.inSchemaSet;
        } else if (this.outSchemaSet != null) {
            return this.outSchemaSet;
        }
        return null;
    }

    public void setSchemaSet(SchemaSet schemaSet) {
        this.schemaSet = schemaSet;
    }
}
