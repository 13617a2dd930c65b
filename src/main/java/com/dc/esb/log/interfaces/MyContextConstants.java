/*
 * Shared context key names. As interface fields they are implicitly public, static and final, and
 * KeysProcessor uses most of them as lookup keys and out-map keys.
 */
package com.dc.esb.log.interfaces;

public interface MyContextConstants {

    static final String NANO_TIME = "nano_time";

    static final String LOG_NAME_ID = "ESB_LOG";
    static final String TIMESTAMP_BEGIN = "timestamp_begin";
    static final String TIMESTAMP_END = "timestamp_end";
    static final String ADAPTOR_NODENAME = "adaptor_nodename";
    static final String CONTAINER_TYPE = "containertype";
    static final String SDO_NAME = "sdo_name";
}
