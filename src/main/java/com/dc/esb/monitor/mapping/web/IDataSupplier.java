package com.dc.esb.monitor.mapping.web;

import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;

import java.util.List;
import java.util.Map;

/**
 * What the mapping tool reads from the console: the service ids that can be mapped, one
 * service's metadata tree, and the stored mapping being edited.
 */
public interface IDataSupplier {
    /**
     * A raw list of the service ids that can be mapped; the element type is not fixed by this
     * signature.
     */
    List getAllMappingService() throws EsbException;

    IMetadataContainer getMessage(String serviceId) throws EsbException;

    /** Boolean whether the metadata service exists, or a String message to show the user. */
    Object isExsitMetadataServiceId(String serviceId) throws EsbException;

    /**
     * Unlike isExsitMetadataServiceId, the answer is always a plain boolean, and a failure
     * surfaces as EsbException.
     */
    boolean IsExsitServiceId(String serviceId) throws EsbException;

    /**
     * The stored mapping text, looked up by mapping name.
     */
    String getMappingStr(String mappingName) throws EsbException;

    /** Sends the mappings (key to a list of the mapping XML and the view XML) saved under id. */
    Object sendMessage(String id, Map mappings, Object in, Object out) throws EsbException;
}
