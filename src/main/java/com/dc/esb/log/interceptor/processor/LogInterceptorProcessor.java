/*
 * Runs a configured chain. For each ProcessorDefinition, in list order, it builds a Processor and
 * runs it on the same context, so later steps see what earlier ones put there.
 */
package com.dc.esb.log.interceptor.processor;

import com.dc.esb.log.interceptor.InterceptorContext;
import com.dc.esb.log.interceptor.Processor;
import com.dc.esb.log.interceptor.model.LogInterceptorDefinition;
import com.dc.esb.log.interceptor.model.ProcessorDefinition;

public class LogInterceptorProcessor extends AbstractProcessor<LogInterceptorDefinition> {

    public LogInterceptorProcessor(LogInterceptorDefinition definition) {
        super(definition);
    }

    public void process(InterceptorContext context) {
        for (ProcessorDefinition processorDef : getDefinition().getProcessors()) {
            Processor p = processorDef.createProcessor();
            p.process(context);
        }
    }
}
