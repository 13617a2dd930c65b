/*
 * Processor bound to a ServiceDefinition; its process method has an empty body, so running it
 * leaves the context unchanged.
 */
package com.dc.esb.log.interceptor.processor;

import com.dc.esb.log.interceptor.InterceptorContext;
import com.dc.esb.log.interceptor.model.ServiceDefinition;

public class ServiceProcessor extends AbstractProcessor<ServiceDefinition> {

    public ServiceProcessor(ServiceDefinition definition) {
        super(definition);
    }

    public void process(InterceptorContext context) {
    }
}
