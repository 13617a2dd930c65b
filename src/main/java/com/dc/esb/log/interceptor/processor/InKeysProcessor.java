/*
 * KeysProcessor bound to an InKeysDefinition, inheriting its key copying unchanged.
 */
package com.dc.esb.log.interceptor.processor;

import com.dc.esb.log.interceptor.model.InKeysDefinition;

public class InKeysProcessor extends KeysProcessor<InKeysDefinition> {

    public InKeysProcessor(InKeysDefinition definition) {
        super(definition);
    }
}
