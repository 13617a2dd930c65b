/*
 * KeysProcessor bound to a ModuleKeysDefinition, inheriting all its key copying unchanged.
 */
package com.dc.esb.log.interceptor.processor;

import com.dc.esb.log.interceptor.model.ModuleKeysDefinition;

public class ModuleKeysProcessor extends KeysProcessor<ModuleKeysDefinition> {


    public ModuleKeysProcessor(ModuleKeysDefinition definition) {
        super(definition);
    }
}
