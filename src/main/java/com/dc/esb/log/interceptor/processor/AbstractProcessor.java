/*
 * Base for processors that keep one typed definition, set by the subclass constructor and read
 * through getDefinition to drive process.
 */
package com.dc.esb.log.interceptor.processor;

import com.dc.esb.log.interceptor.Processor;
import com.dc.esb.log.interceptor.model.AbstractDefinition;

public abstract class AbstractProcessor<T extends AbstractDefinition> implements Processor {

    protected T definition;

    protected AbstractProcessor(T definition) {
        this.definition = definition;
    }

    public T getDefinition() {
        return definition;
    }
}
