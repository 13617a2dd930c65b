/*
 * Defines the command-name strings of the dual queue admin commands as shared constants, split
 * into topic commands and group commands, so senders and handlers can refer to one spelling.
 */
package com.dc.esb.dualasyn.admin.invoker;

public interface CommanderDefine {

    /*topic command*/
    public static final String TCOMMAND_LOOP_LOAD = "dual_queue_load";
    public static final String TCOMMAND_PROTOCOL_LOAD = "dual_protocol_load";
    public static final String TCOMMAND_BINDDEFINE_LOAD = "dual_load_binddefine";
    public static final String TCOMMAND_PROPERTIES_LOAD = "dual_properties_load";
    
    /*group command*/
    public static final String GCOMMAND_LOOP_CONTROL = "dual_queue_control";
    public static final String GCOMMAND_PROPERTIES_UPDATE = "dual_properties_update";
    public static final String GCOMMAND_SAVE_LOOP = "dual_save_queue";
    public static final String GCOMMAND_UPDATE_QUEUE = "dual_update_queue";
    public static final String GCOMMAND_START_DETECT = "dual_start_detect";
    /**
     * Unlike every other value here this one is upper case, so a case-sensitive comparison only
     * matches this exact text.
     */
    public static final String GCOMMAND_UPDATE_BINDING = "DUAL_UPADATE_BINDING";
    public static final String GCOMMAND_QUERY_LOOP = "dual_query_loop";
}
