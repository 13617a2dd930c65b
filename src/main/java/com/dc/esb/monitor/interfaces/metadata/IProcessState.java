/*
 * Defines the string status codes that metadata operations report, one constant per outcome:
 * success, connection, add, delete, update and query errors, empty results, duplicate data, parse
 * errors and an unknown error.
 */
package com.dc.esb.monitor.interfaces.metadata;

/**
 *  服务元数据操作状态码接口
 */
public interface IProcessState {
    /**
     * Interface fields are implicitly public static final, so callers compare outcomes against
     * these exact string values.
     */
    public static final String SUCCESS = "success";

    public static final String CONNECTION_ERROR = "conn_error";

    public static final String ADD_ERROR = "add_error";

    public static final String DEL_ERROR = "del_error";

    public static final String NO_RESULT = "no_result";

    public static final String UPDATE_ERROR = "update_error";

    public static final String UNKNOWN_ERROR = "unknown_error";

    public static final String QUERY_ERROR = "query_error";

    public static final String NO_UPDATE_RESULT = "no_update_result";

    public static final String REPETITION_DATA = "repetition_data";

    public static final String NO_DEL_RESULT = "no_del_result";
    
    public static final String PARSE_ERROR = "parse_error";

}
