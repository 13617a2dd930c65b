/*
 * Holds only string constants: property keys for the journal log's file and memory-map settings,
 * column lists and parameterized insert statements for the transaction log tables, and the short
 * "MXSD_" keys that name the fields of a flow record. Nothing here has state or behaviour, so
 * changing a value changes the key or SQL text used wherever the constant is referenced.
 */
package com.dc.esb.journallog;

/**
 * 
 *相关类的常量定义以及sql语句预编译
 */
public class JournalConstants {

	/** 日志配置信息 **/
	public static final String JOURNAL_TYPE 				= "esb.journal.type";
	/**
	 * The FILE_ and MAP_ keys name settings for the journal file, such as its directory, size
	 * limit and name prefix, and the current file number and offset on the writing side.
	 */
	public static final String FILE_PATH 					= "esb.journal.file_path";
	public static final String FILE_SIZE 					= "esb.journal.file_size";
	public static final String FILE_PREFIX 					= "esb.journal.file_prefix";
	public static final String FILE_CURRENT_NUMBER 			= "esb.journal.file_current_number";
	public static final String FILE_CURRENT_POSITION 		= "esb.journal.file_current_position";
	public static final String MAP_CURRENT_POSITION 		= "esb.journal.map_current_position";
	public static final String MAP_SIZE 					= "esb.journal.map_size";
	/**
	 * These _READ keys are the reading side's own file number and offset, kept apart from the
	 * writing side's keys above.
	 */
	public static final String FILE_CURRENT_NUMBER_READ 	= "esb.journal.file_current_number_read";
	public static final String FILE_CURRENT_POSITION_READ 	= "esb.journal.file_current_position_read";
	public static final String FILE_LOCKBLOCK_READ    		= "esb.journal_file_lockblock_read"; 
	public static final String MESSAGE_MAXSIZE 				= "esb.journal.message_maxsize";
	/**
	 * Two separate keys so that fields within a record and whole records can use different
	 * separators.
	 */
	public static final String SEPARATER_FIELD 				= "esb.journal.separater_field";
	public static final String SEPARATER_RECORD 			= "esb.journal.separater_record";
	public static final String FILE_CHARSET 				= "esb.journal.file_charset";
	
	/** 交易流水信息字段的定义 **/
	public static final String ESB2_TRANS_LOG 				= "ESBFlowNo,ESBServiceFlowNo,FlowStepId,ESBServSequ,ReqFlowNo,RespFlowNo,ServiceType,TranStamp,LocationId,ChannelId,ServiceId," +
															  "RespStatus,RespCode,RespMsg";

	/**
	 * Holds the same three columns, in the same order, as the insert statement for
	 * esb2_trans_log_msg below.
	 */
	public static final String ESB2_TRANS_LOG_MSG 			= "ESBFlowNo,FlowStepId,PkgContent" ;

	/**
	 * Lists 14 columns and 14 placeholders, so parameters bind by position in this column order:
	 * ESBFlowNo is parameter 1 and RespMsg is parameter 14.
	 */
	public static final String SQL_ESB2_TRANS_LOG_INSERT 	= "insert into esb2_trans_log (ESBFlowNo,ESBServiceFlowNo,FlowStepId,ESBServSequ," +
															  "ReqFlowNo,RespFlowNo,ServiceType,TranStamp,LocationId,ChannelId,ServiceId," +
															  "RespStatus,RespCode,RespMsg)" +
															  "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Its three placeholders take, in order, the flow number, the step id and the package content.
	 */
	public static final String SQL_ESB2_TRANS_LOG_MSG_INSERT = "insert into esb2_trans_log_msg (esbflowno,flowstepid,pkgcontent)" + 
																 "values(?,?,?)";
	
	/** 前端流水号记录新字段 **/
	public static final String ESB2_TRANS_REQ_LOG 			= "ESBFLOWNO,FLOWSTEPID,SERVICETYPE,LOCATIONID,CHANNELID,SERVICEID,LOGICCHANNEL,REALCHANNEL,LOGICSYSTEM,LOOP," +
															  "RESPSTATUS,RESPCODE,RESPMSG,FLAT_DATE,BUSINESSRESPSTATUS,BUSINESSRESPCODE,OPERSTAMP";
	
	/** 接口流水号记录新字段 **/
	public static final String ESB2_TRANS_OPT_LOG 			= "ESBFLOWNO,FLOWSTEPID,ESBSERVICEFLOWNO,REQFLOWNO,RESPFLOWNO,PREFLOWNO,POSTFLOWNO,SERVICEFLOW,FLAT_DATE";
	/** 扩展属性记录新字段 **/
	public static final String ESB2_TRANS_EXTEND_LOG 		= "ESBFLOWNO,FLOWSTEPID,EXTENDKEY, EXTENDVALUE, FLAT_DATE";
	
	/**
	 * Each key is "MXSD_" plus one character (1 to 9, a to z, or 0), except for the extend pair
	 * and CONTENTTYPE. All values are distinct; a new key should not reuse one, or two fields
	 * would share a name.
	 */
	public static final String NODETYPE = "MXSD_1";             /** 节点类型 **/         
	public static final String UNIQUEFLOWNO = "MXSD_2";         /** MXSD全局流水号  **/         
	public static final String FLOWSTEPID = "MXSD_3";           /** 步骤流水号 **/
	public static final String SVCFLOWNO = "MXSD_4";            /** ESB的服务流水号 **/
	public static final String PREFLOWNO = "MXSD_5";            /** 前流水号 **/
	public static final String POSTFLOWNO = "MXSD_6";           /** 后流水号 **/  
	public static final String SERVICETYPE = "MXSD_7";          /** 服务类型 **/
	/**
	 * LOCATIONID and FLOWLOC below carry the same description but have different keys, so they are
	 * two separate fields.
	 */
	public static final String LOCATIONID = "MXSD_8";           /** 节点位置标识 **/
	public static final String CHANNELFLOW = "MXSD_9";          /** 前端流水号 **/
	public static final String LOGICCHANNEL = "MXSD_a";         /** 逻辑渠道号 **/
	public static final String REALCHANNEL = "MXSD_b";          /** 实际渠道号 **/
	public static final String SERVICEID = "MXSD_c";            /** 服务ID **/
	public static final String SERVICEFLOW = "MXSD_d";          /* {*服务ID或者服务ID+操作类型或者服务ID+服务类型*} */
	public static final String CURRSERVICEFLOW = "MXSD_e";  /** {*ESB内部调用，ESB服务ID+服务ID+操作类型*}  {*前端接入，渠道ID+交易码+接入服务类型*}   {*ESB对外调用，ESB服务ID+对外系统标识+交易码+调用方式*} **/
	public static final String LOGICSYSTEM = "MXSD_f";          /** 逻辑系统 **/
	public static final String REALSYSTEM = "MXSD_g";           /** 实际系统 **/
	public static final String RESPSTATUS = "MXSD_h";           /** ESB返回的状态 **/
	public static final String RESPCODE = "MXSD_i";             /** ESB返回的响应码 **/
	public static final String RESPMSG = "MXSD_j";              /** ESB返回的响应信息 **/
	public static final String JTIMESTAMP1 = "MXSD_k";          /** 消息进入ESB时刻 **/
	public static final String JTIMESTAMP2 = "MXSD_l";          /** 消息离开ESB时刻 **/
	public static final String JTIMESTAMP3 = "MXSD_m";          /** 消息第三个时间点 **/
	public static final String JTIMESTAMP4 = "MXSD_n";          /** 消息第4个时间点 **/
	/**
	 * The comments on this key and the next give the field type as long, unlike the four numbered
	 * timestamp points above.
	 */
	public static final String JTIMESTAMP = "MXSD_o";           /** 消息流水的时刻:long长整型 **/
	public static final String OPERTIMESTAMP = "MXSD_p";        /** 操作时刻，但算做故障日志用:long长整型 **/
	public static final String LOOP = "MXSD_q";                 /** 当前轮询次数 **/
	public static final String FLOWFLAG = "MXSD_r";             /** 消息流向  **/
	public static final String FLOWLOC = "MXSD_s";              /** 节点位置标识 **/
	public static final String FLATDATE = "MXSD_t";             /** 平台日期 **/
	public static final String BUSINESSRESPSTATUS = "MXSD_u";   /** 交易响应状态 **/
	public static final String BUSINESSRESPCODE = "MXSD_v";     /** 交易响应码 **/
	public static final String REQMSGLENTH = "MXSD_w";          /** 请求报文长度 **/
	public static final String RESPMSGLENTH = "MXSD_x";         /** 响应报文长度 **/
	/**
	 * The suffix "y" is not used here; it belongs to RESPFLOWNO below, and REQFLOWNO takes "0".
	 */
	public static final String FINNALSTAUTS = "MXSD_z";         /** 最后状态 **/
	public static final String REQFLOWNO = "MXSD_0";            /** 请求方ESB流水号 **/
	public static final String RESPFLOWNO = "MXSD_y";           /** 响应方ESB流水号 **/
	/**
	 * These two keys match the EXTENDKEY and EXTENDVALUE column names in ESB2_TRANS_EXTEND_LOG,
	 * apart from letter case.
	 */
	public static final String EXTENDKEY = "extendKey";         /** 业务流水号扩展 **/
	public static final String EXTENDVALUE = "extendValue";     /** 业务流水号扩展 **/
 	/**
 	 * Its suffix is the word "type", not one character, so it cannot clash with the one-character
 	 * keys above.
 	 */
 	public static final String CONTENTTYPE = "MXSD_type";       /** 消息流类型 **/
}
