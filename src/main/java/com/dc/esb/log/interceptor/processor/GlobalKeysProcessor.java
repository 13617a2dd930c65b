/*
 * KeysProcessor bound to a GlobalKeysDefinition, inheriting all its key copying unchanged.
 */
package com.dc.esb.log.interceptor.processor;

import com.dc.esb.log.interceptor.model.GlobalKeysDefinition;

public class GlobalKeysProcessor extends KeysProcessor<GlobalKeysDefinition> {

    public GlobalKeysProcessor(GlobalKeysDefinition definition) {
        super(definition);
    }
}
