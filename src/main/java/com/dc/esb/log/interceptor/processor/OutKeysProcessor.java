/*
 * KeysProcessor bound to an OutKeysDefinition, inheriting its key copying unchanged.
 */
package com.dc.esb.log.interceptor.processor;

import com.dc.esb.log.interceptor.model.OutKeysDefinition;

public class OutKeysProcessor extends KeysProcessor<OutKeysDefinition> {

    public OutKeysProcessor(OutKeysDefinition definition) {
        super(definition);
    }
}
