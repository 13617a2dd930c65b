/*
 * Names the string keys under which values are stored in a processing context, and tags most of
 * them with a ConstantsDesc annotation that holds a description, a delocalized flag and a
 * PropertyType. The two static methods at the end read those annotations by reflection. They split
 * the annotated keys into two arrays by the delocalized flag, build each array on its first call
 * and cache it in a static field. Keys without the annotation are plain constants that neither
 * array includes, so adding or removing the annotation on a key changes what those methods return.
 */
package com.dc.esb.container.sclite;

import com.dc.esb.container.core.sclite.trans.PropertyType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Each key is a compile-time String constant, so code that uses it gets the literal copied in at
 * compile time, and changing a value means recompiling its users. The class keeps the implicit
 * public no-argument constructor, which both reflective methods below call through newInstance.
 */
public class ContextConstants {

	/**
	 * The isDelocalized element decides which of allDelocalized and allLocalized picks up this
	 * key's value "mode". Description and type travel with the key, but neither method here reads
	 * them.
	 */
	@ConstantsDesc(description = "Protocol Mode", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String MODE = "mode";
	@ConstantsDesc(description = "Connector to communicate between ESB and outside", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String CONNECTOR = "connector";
	@ConstantsDesc(description = "id of current service in process", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String CURRENTID = "currentid";
	@ConstantsDesc(description = "id of the service before the current one", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String BEFOREID = "beforeid";
	@ConstantsDesc(description = "which step in flow process", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String CURRENTSTEP = "currentStep";
	@ConstantsDesc(description = "exception encountered", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String EXCEPTION = "exception";
	@ConstantsDesc(description = "service type in out container", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String SERVICETYPE = "servicetype";
	@ConstantsDesc(description = "serial for pseudo mode to recover context", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String PSERIAL = "pserial";
	@ConstantsDesc(description = "flow control token id", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String TOKENID = "tokenID";
	@ConstantsDesc(description = "which step in flow process", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String FLOWSTEP = "flowStep";
	@ConstantsDesc(description = "orginal data object", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String ORIGINALDATA = "originalData";
	@ConstantsDesc(description = "timeout for asynchronous reply", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String ASYNTIMEOUT = "asynTimeout";
	@ConstantsDesc(description = "If the sub service is a base service, only used for proxy", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String ISSUBBASE = "isSubBase";
	@ConstantsDesc(description = "the sdo passed by the fake proxy connector", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_SDO = "proxy_sdo";
	@ConstantsDesc(description = "to label direction of current ", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String ISFROMROUTER = "isFromRouter";
	@ConstantsDesc(description = "(recoved) context in asynchronous mode is ruined or not", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String ISCTXRUINED = "isContextRuined";
	@ConstantsDesc(description = "timeout of context cached in mom-queue, units in ms", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String CTXTIMEOUT = "ctxTimeout";
	@ConstantsDesc(description = "time of first sending context to mom-queue, units in ms", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String CTXSENDTIME = "ctxSendTime";
	@ConstantsDesc(description = "Key to get context", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String CTXGETKEY = "ctxGetKey";
	@ConstantsDesc(description = "Key to put context", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String CTXPUTKEY = "ctxPutKey";
	/**
	 * Last key of the first group. Every key from MODE down to here is annotated with
	 * isDelocalized false and the LOCALVAR type, so allLocalized lists all of them.
	 */
	@ConstantsDesc(description = "the sdo passed by log safe filter", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String FILTERED_SDO = "filtered_sdo";
	
	/**
	 * Delocalized
	 */
	@ConstantsDesc(description = "Flow's Name", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String FLOWNAME = "flowname";
	/**
	 * INFLOWNAME carries no annotation, so although it sits among the delocalized keys, neither
	 * reflective method returns "inflowname". Add a ConstantsDesc if it must appear in one of
	 * those lists.
	 */
	public static final String INFLOWNAME = "inflowname";
	@ConstantsDesc(description = "Flow isThrough", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String ISTHROUGH = "isThrough";
	@ConstantsDesc(description = "id to tell where the context comes", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String FROMID = "fromid";
	@ConstantsDesc(description = "id to tell where the context goes", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String TOID = "toid";
	/**
	 * UUID is the first delocalized key typed CONSTANT rather than LOCALVAR. The methods below
	 * filter on isDelocalized alone, so the type makes no difference to which array the key lands
	 * in.
	 */
	@ConstantsDesc(description = "uuid", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String UUID = "uuid";
	@ConstantsDesc(description = "is a reply or not", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String ISREPLY = "isReply";
	@ConstantsDesc(description = "chain to recover contexts", isDelocalized = true, type = PropertyType.PARAMVAR)
	public static final String RECOVERCHAIN = "recoverChain";
	@ConstantsDesc(description = "error code", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String CODE = "code";
	@ConstantsDesc(description = "error business code", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String BUSINESSCODE = "businessCode";
	@ConstantsDesc(description = "message", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String MESSAGE = "message";
	/**
	 * The field name and its value differ here. The arrays hold the value "UniqueFlowNo", not the
	 * field name; likewise SERVICEFLOWNO contributes "ESBServiceFlowNo" and TIMESTAMP contributes
	 * "ContainerTimeStamp".
	 */
	@ConstantsDesc(description = "unique flow number", isDelocalized = true, type = PropertyType.PARAMVAR)
	public static final String UNIQUEFLOWNO = "UniqueFlowNo";
	@ConstantsDesc(description = "service flow number generated in sub-service flow", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String SERVICEFLOWNO = "ESBServiceFlowNo";
	@ConstantsDesc(description = "flow number from consumer", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PREFLOWNO = "preFlowNo";
	@ConstantsDesc(description = "flow number to provider", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String POSTFLOWNO = "postFlowNo";
	@ConstantsDesc(description = "time stamp when the first step journal service starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String JTIMESTAMP1 = "JTimeStamp1";
	@ConstantsDesc(description = "time stamp when the second step journal service starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String JTIMESTAMP2 = "JTimeStamp2";
	@ConstantsDesc(description = "time stamp when the third step journal service starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String JTIMESTAMP3 = "JTimeStamp3";
	@ConstantsDesc(description = "time stamp when the fouth step journal service starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String JTIMESTAMP4 = "JTimeStamp4";
	@ConstantsDesc(description = "time stamp when invocation starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String TIMESTAMP = "ContainerTimeStamp";
	@ConstantsDesc(description = "distinct_from from esb-core-router", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String DISTINCT_FROM = "DISTINCT_FROM";
	@ConstantsDesc(description = "distinct_to from esb-core-router", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String DISTINCT_TO = "DISTINCT_TO";
	@ConstantsDesc(description = "channelid during the whole invocation chaine, onced set never changed", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String IMMUNE_CHANNELID = "immuneChannelid";
	@ConstantsDesc(description = "serviceid during the whole invocation chaine, onced set never changed", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String IMMUNE_SERVICEID = "immuneServiceid";
	@ConstantsDesc(description = "serviceid for pack unpack during the whole invocation chaine, onced set never changed", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String IMMUNE_SERVICEID_CONVERT = "immuneConvertServiceid";
	@ConstantsDesc(description = "size of the stack of the current context", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String STACK_SIZE = "stackSize";
	@ConstantsDesc(description = "the destination where response goes", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String RESP_DESTINATION = "respDestination";
	@ConstantsDesc(description = "embedded context", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String EMBEDDED = "embedded";
	@ConstantsDesc(description = "the pointer of ProxyService's stack", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_STACKINDEX = "Proxy_stackIndex";
	@ConstantsDesc(description = "service id of the current TO process in proxy engine", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_TOID = "Proxy_toid";
	@ConstantsDesc(description = "if the proxyService is finished", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_FINISH = "Proxy_finish";
	@ConstantsDesc(description = "If it is a reenter to proxy", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_REENTER = "Proxy_Reenter"; // If it
																		// is a
																		// reenter
	@ConstantsDesc(description = "is proxy service", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String IS_PROXYSERVICE = "is_ProxyService";
	@ConstantsDesc(description = "current service id  in proxy service", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_CURRENT_SERVICE = "proxy_current_service";
	@ConstantsDesc(description = "if the current process is a multicast", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_MULTICAST = "Proxy_MultiCast"; // if
																			// 'true',
																			// it
																			// means
																			// current
																			// process
																			// is
																			// a
																			// multicast
	@ConstantsDesc(description = "if it is a merge process", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_MERGE = "Proxy_Merge"; // if 'true',
																	// it means
																	// current
																	// process
																	// is a
																	// merge
	@ConstantsDesc(description = "main ids in proxy service", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_MAINID = "Proxy_MainID"; // main id
																		// of
																		// multicast
																		// process
	@ConstantsDesc(description = "if first multicast in proxy service", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_FIRST_MC = "Proxy_First_MC"; // if
																			// this
																			// is
																			// a
																			// first
																			// multicast
																			// process
	@ConstantsDesc(description = "if first multicast in proxy service", isDelocalized = true, type = PropertyType.PGLOBALVAR)
	public static final String PROXYSERVICE_LOOP_BREAK = "Proxy_Loop_Break"; // if
																				// 'true',
																				// it
																				// means
																				// it
																				// will
																				// break
																				// the
																				// loop
	@ConstantsDesc(description = "if first multicast in proxy service", isDelocalized = true, type = PropertyType.PGLOBALVAR)
	public static final String PROXYSERVICE_LOOP_CONTINUE = "Proxy_Loop_continue";
	/**
	 * PROXYSERVICE_PARENT_STACKINDEX below carries the same description text. Only the values
	 * "Proxy_MC_index" and "Proxy_Parent_index" tell the two apart, and both are delocalized.
	 */
	@ConstantsDesc(description = "index of which branch in multi-cast", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_MC_INDEX = "Proxy_MC_index"; // index
																			// of
																			// which
																			// branch
																			// in
																			// multi-cast
	@ConstantsDesc(description = "index of which branch in multi-cast", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_PARENT_STACKINDEX = "Proxy_Parent_index"; // parent
																						// context
																						// index
																						// of
																						// which
																						// branch
																						// in
																						// multi-cast
	@ConstantsDesc(description = "if is true finish proxyservice", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_IS_STOP = "Proxy_IS_STOP";
	/**
	 * CCS_SENDTIME is typed PARAMVAR, as are RECOVERCHAIN and UNIQUEFLOWNO above. These methods
	 * ignore the type, so it matters only to whatever reads the annotation's type element.
	 */
	@ConstantsDesc(description = "send time when ConsumerClientService request core-router", isDelocalized = true, type = PropertyType.PARAMVAR)
	public static final String CCS_SENDTIME = "CCS_SendTime"; // send time when
																// ConsumerClientService
																// request
																// core-router
	@ConstantsDesc(description = "location type where error occurs", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String ERROR_LOCTYPE = "Err_LocType";
	/**
	 * The three Err_ keys share the RGLOBALVAR type with CODE, BUSINESSCODE, MESSAGE, FLAT_DATE,
	 * TEMPCODE, ERRORBEFOREBUSINESSSERVICE and OVERFRAME, and all of them are delocalized.
	 */
	@ConstantsDesc(description = "service name where error occurs", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String ERROR_SERVICE = "Err_Service";
	@ConstantsDesc(description = "which step in flow where error occurs", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String ERROR_STEP = "Err_Step";
	@ConstantsDesc(description = "root number to construct new flow number by sub service in proxy ", isDelocalized = true, type = PropertyType.PGLOBALVAR)
	public static final String FLOW_EXPARNUM = "Flow_ExParNum";
	/**
	 * FLOW_EXPARNUM above is typed PGLOBALVAR, while this copy of it is LOCALVAR. Both are
	 * delocalized, so both values appear in allDelocalized.
	 */
	@ConstantsDesc(description = "a copy of FLOW_EXPARNUM, since FLOW_EXPARNUM may be changed", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String FLOW_CURRPARNUM = "Flow_CurrParNum";
	@ConstantsDesc(description = "ESB journallog number in current flow", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String FLOW_CURRNUM = "Flow_CurrNum";
	@ConstantsDesc(description = "ESB journallog service number in current flow", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String FLOW_CURRSRVNUM = "Flow_CurrSrvNum";
	@ConstantsDesc(description = "a flag if the FLOW_EXPARNUM is set", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String FLOW_SETEXPARNUM = "Flow_SetExParNum";
	/**
	 * Distinct from MODE ("mode") near the top, which is not delocalized. These two protocol-mode
	 * keys are delocalized, so they appear in allDelocalized instead.
	 */
	@ConstantsDesc(description = "protocol mode of incontainer", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String IN_PMODE = "InProtocolMode";
	@ConstantsDesc(description = "protocol mode of outcontainer", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String OUT_PMODE = "OutProtocolMode";
	@ConstantsDesc(description = "loop information", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String LOOP = "Loop";
	@ConstantsDesc(description = "logic channel, for pack and unpack", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String LOGIC_CHANNEL = "LogicChannel";
	/**
	 * The value starts lower-case ("realChannel"), while LOGIC_CHANNEL's value is "LogicChannel".
	 * Use the constant rather than retyping the value, since the spellings follow no single
	 * pattern.
	 */
	@ConstantsDesc(description = "real channel, for control and statistics", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String REAL_CHANNEL = "realChannel";
	@ConstantsDesc(description = "logic system, for pack and unpack", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String LOGIC_SYSTEM = "logicSystem";
	@ConstantsDesc(description = "real system, for statistics", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String REAL_SYSTEM = "realSystem";
	@ConstantsDesc(description = "name of protocol", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROTOCOL_NAME = "protocolName";
	@ConstantsDesc(description = "protocol type, http, tcp, jms etc.", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String PROTOCOL_type = "protocolType";
	/**
	 * Not the same key as ISNORETURN ("isNoReturn") further down. This one is LOCALVAR and that
	 * one CONSTANT, though both are delocalized.
	 */
	@ConstantsDesc(description = "No return tag, if this tag is set as true, frame will return nothing", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String NORETURN = "noReturn";
	@ConstantsDesc(description = "business trans date", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String FLAT_DATE = "flat_date";
	@ConstantsDesc(description = "real business code", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String REALBUSINESSCODE = "realBusinessCode";
	@ConstantsDesc(description = "customer define code", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String EXTENDKEY = "extendKey"; // customer define code
	@ConstantsDesc(description = "customer define value", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String EXTENDVALUE = "extendValue"; // customer define
															// value
	@ConstantsDesc(description = "do not need return message", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String ISNORETURN = "isNoReturn";
	@ConstantsDesc(description = "sotred error code", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String TEMPCODE = "tempCode"; // sotred error code
	@ConstantsDesc(description = "error happen before defaultBusinessService", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String ERRORBEFOREBUSINESSSERVICE = "errorBeforeDefaultService"; // error
																							// happen
																							// before
																							// defaultBusinessService
	@ConstantsDesc(description = "over frame tag", isDelocalized = true, type = PropertyType.RGLOBALVAR)
	public static final String OVERFRAME = "overFrame"; // over frame tag
	@ConstantsDesc(description = "record the timestamp when transaction first entering into in conatainer", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String IN_TIMESTAMP = "in_timestamp";
	@ConstantsDesc(description = "channel time out", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String CHANNEL_TIMEOUT = "channel_timeout";

	/**
	 * Container Group
	 */
	@ConstantsDesc(description = "key value of MOM context", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String KEY = "key"; // key value of MOM context
	/**
	 * KEY and ISASYNSERVER are not delocalized, so they join allLocalized even though they are
	 * declared after the delocalized block. A key's place in the file does not decide its group;
	 * the flag does.
	 */
	@ConstantsDesc(description = "is asyn server", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String ISASYNSERVER = "isAsynServer"; // is asyn server

	/**
	 * Journal String, Delocalized
	 */
	@ConstantsDesc(description = "request msg length", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String REQMSGLENTH = "reqMsglenth";
	/**
	 * The journal keys keep their spelling as written ("reqMsglenth", "WriteBussunessLog").
	 * Changing a value changes the key for every user of the constant, and changes the entry
	 * allDelocalized returns.
	 */
	@ConstantsDesc(description = "response msg length", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String RESPMSGLENTH = "respMsglenth";
	@ConstantsDesc(description = "WRITEBUSSUNESSLOG", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String WRITEBUSSUNESSLOG = "WriteBussunessLog";
	@ConstantsDesc(description = "SERVICEKIND", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String SERVICEKIND = "ServiceKind";
	@ConstantsDesc(description = "SUBSCRIBER", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String SUBSCRIBER = "subscriber";
	/**
	 * STORE_FORWARD_TOPIC's value is just "topic", and that string is what allDelocalized lists
	 * for it.
	 */
	@ConstantsDesc(description = "STORE_FORWARD_TOPIC", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String STORE_FORWARD_TOPIC = "topic";
	@ConstantsDesc(description = "PUBLISHER", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String PUBLISHER = "publisher";
	/**
	 * protocol group
	 */
	@ConstantsDesc(description = "http header", isDelocalized = false, type = PropertyType.CONSTANT)
	public static final String HTTP_HEADERS = "HTTP_HEADERS";
	/**
	 * The HTTP keys are CONSTANT-typed but not delocalized, so they go to allLocalized.
	 * HTTP_RESPONSE further down has a similar name but no annotation and belongs to neither list.
	 */
	@ConstantsDesc(description = "http cookie", isDelocalized = false, type = PropertyType.CONSTANT)
	public static final String HTTP_COOKIES = "HTTP_COOKIES";
	@ConstantsDesc(description = "http status code", isDelocalized = false, type = PropertyType.CONSTANT)
	public static final String HTTP_STATUS_CODE = "HTTP_STATUS_CODE";

	/**
	 * metadata group
	 */
	@ConstantsDesc(description = "metadata channel", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String METADATA_CHANNEL = "METADATA_CHANNEL";
	/**
	 * Both metadata keys are delocalized, so they go to allDelocalized, unlike the HTTP keys just
	 * above.
	 */
	@ConstantsDesc(description = "metadata system", isDelocalized = true, type = PropertyType.CONSTANT)
	public static final String METADATA_SYSTEM = "METADATA_SYSTEM";

	@ConstantsDesc(description = "current proxyservice", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String CURRENT_PROXYSERVICE = "CURRENT_PROXYSERVICE";

	/**
	 * The four MTimeStamp keys mirror the four JTimeStamp keys: all eight are delocalized LOCALVAR
	 * and differ only in their prefix letter and trailing digit.
	 */
	@ConstantsDesc(description = "time stamp when the first step monitor service starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String MTIMESTAMP1 = "MTimeStamp1";
	@ConstantsDesc(description = "time stamp when the second step monitor service starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String MTIMESTAMP2 = "MTimeStamp2";
	@ConstantsDesc(description = "time stamp when the third step monitor service starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String MTIMESTAMP3 = "MTimeStamp3";
	@ConstantsDesc(description = "time stamp when the fouth step monitor service starts", isDelocalized = true, type = PropertyType.LOCALVAR)
	public static final String MTIMESTAMP4 = "MTimeStamp4";

	/**
	 * Not delocalized
	 */
	public static final String SOCKET = "socket";
	/**
	 * Like SOCKET just above, this key and the rest of the block down to IBMQ_MSGID carry no
	 * ConstantsDesc. The reflective methods never return them; annotate a new key here if it must
	 * be listed.
	 */
	public static final String SOCKETCHANNEL = "socketChannel";
	public static final String UDPSTRUCTURE = "Udp_Structure";
	public static final String BYTEBUFFER = "byteBuffer";

	public static final String HTTPREQ = "httpRequest";
	public static final String HTTPRESP = "httpResponse";
	public static final String HTTPLOCK = "httpLock";
	public static final String HTTPURL = "httpurl";

	public static final String EJBLOCK = "ejbLock";
	public static final String WSLOCK = "wsLock";
	public static final String WSERROR = "wsError";

	public static final String JMSSESSION = "jmsSession";
	public static final String JMSSENDER = "jmsSender";
	public static final String JMSRECEIVER = "jmsReceiver";
	public static final String JMSREQMSG = "jmsReqMsg";
	public static final String JMSRESPMSG = "jmsRespMsg";
	public static final String JMSMSGID = "JMSMessageID";
	public static final String JMSCORRID = "JMSCorrelationID";

	public static final String TOOLONGFLAG = "_toolongflag";
	public static final String IBMQ_MSGID = "IBM_MQ_MESSAGEID";
	/**
	 * TERMINUS, SKIPINPF and SKIPINVOKE are the only annotated keys in this block. They are not
	 * delocalized, so allLocalized lists them while their unannotated neighbours are left out.
	 */
	@ConstantsDesc(description = "flag of frameRunnable terminus", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String TERMINUS = "terminus";
	@ConstantsDesc(description = "flag of skipping frameRunnable flow of protocol incomming", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String SKIPINPF = "skipinpf";
	@ConstantsDesc(description = "flag of skipping frameRunnable flow of data adaptor incomming", isDelocalized = false, type = PropertyType.LOCALVAR)
	public static final String SKIPINVOKE = "skipinvoke";
	/**
	 * MESSAGE_ENCODING and every key below it have no annotation, so they stay out of both
	 * reflective lists.
	 */
	public static final String MESSAGE_ENCODING = "message_encoding";

	public static final String MXSD_REPLY_LOOP = "MXSD_REPLY_LOOP";
	public static final String MXSD_OUT_FLOWNAME = "MXSD_OUT_FLOWNAME";

	public static final String FILEUPLOAD = "FILEUPLOAD";
	public static final String FILEDOWNLOAD = "FILEDOWNLOAD";
	public static final String CURRENTURL = "CURRENTURL";
	public static final String ATTACHMENT = "ATTACHMENT";
	public static final String FILENAME = "FILENAME";
	
	public static final String SERVICEWILDCARD = "SERVICEWILDCARD";
	public static final String HTTP_RESPONSE = "HTTP_RESPONSE";
		
	
	/**
	 * Lazily built cache; null means the matching method has not yet produced an array. Once set,
	 * the same array object is returned to every caller, so writing into it changes what later
	 * calls see.
	 */
	private static String[] allLocalized = null;
	/**
	 * getDeclaredFields also returns these two cache fields, but they carry no ConstantsDesc, so
	 * both scans below skip them.
	 */
	private static String[] allDelocalized = null;

	/**
	 * Values of all annotated constants marked as delocalized, collected once by reflection.
	 */
	public final static String[] allDelocalized() {
		// The array is built only on the first call; later calls skip the scan and return the
		// cached array. If the first build leaves the cache null, every later call scans again.
		if (allDelocalized == null) {
			// getDeclaredFields returns every field of this class, annotated or not, in no
			// guaranteed order. The order of the resulting array therefore need not follow the
			// declaration order.
			Field[] fields = ContextConstants.class.getDeclaredFields();
			// When no fields are found the cache stays null and the method returns null rather
			// than an empty array.
			if (fields != null && fields.length > 0) {
				List<String> list = new ArrayList<String>();
				try {
					// Creates an instance through the implicit public constructor so that
					// Field.get has an object to read from. For static fields Java ignores that
					// argument, so the values read are the constant strings themselves.
					ContextConstants instance = ContextConstants.class.newInstance();
					Annotation anno;
					for (Field f : fields) {
						anno = f.getAnnotation(ConstantsDesc.class);
						// getAnnotation returns null for unannotated fields such as INFLOWNAME,
						// which are skipped. An annotated field is kept only when isDelocalized is
						// true: FLOWNAME is marked true, so "flowname" is added, while MODE is
						// marked false and is left for allLocalized.
						if (anno != null && ((ConstantsDesc) anno).isDelocalized()) {
							// String.valueOf turns the field's value into the entry. Each
							// annotated field here is a String constant, so the entry is the key
							// itself, for example "ESBServiceFlowNo" for SERVICEFLOWNO.
							list.add(String.valueOf(f.get(instance)));
						}
					}
				} catch (InstantiationException e) {
					// On a reflection failure the trace is printed and the method carries on. The
					// cache is still set from whatever keys were gathered before the failure,
					// possibly none, and that partial array is what later calls get.
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// Sizing the array to the list and copying into it gives a String[] rather than an
				// Object[]. An empty list yields a zero-length array, not null.
				allDelocalized = new String[list.size()];
				list.toArray(allDelocalized);
			}
		}
		return allDelocalized;
	}

	/**
	 * Values of all annotated constants not marked as delocalized, collected once by reflection.
	 */
	public final static String[] allLocalized() {
		// Same lazy build as allDelocalized, but it keeps the other half: annotated fields whose
		// isDelocalized is false. Its result is cached in its own field, separately from the
		// delocalized array.
		if (allLocalized == null) {
			Field[] fields = ContextConstants.class.getDeclaredFields();
			if (fields != null && fields.length > 0) {
				List<String> list = new ArrayList<String>();
				try {
					// Instance made only to pass to Field.get; as above, the static fields are
					// read regardless of which object is given.
					ContextConstants instance = ContextConstants.class.newInstance();
					Annotation anno;
					for (Field f : fields) {
						anno = f.getAnnotation(ConstantsDesc.class);
						// Negated flag test. CONNECTOR (false) yields "connector" and HTTP_COOKIES
						// (false) yields "HTTP_COOKIES", while UUID (true) is skipped, and SOCKET,
						// having no annotation, fails the null check first.
						if (anno != null && !((ConstantsDesc) anno).isDelocalized()) {
							list.add(String.valueOf(f.get(instance)));
						}
					}
				} catch (InstantiationException e) {
					// A failure here is handled as in allDelocalized: the trace is printed and the
					// keys read so far, possibly none, become the cached array.
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// A zero-length array is cached when nothing matched, so later calls return it
				// without scanning again.
				allLocalized = new String[list.size()];
				list.toArray(allLocalized);
			}
		}
		// When both scans succeed, the two arrays together hold every annotated key exactly once,
		// since each annotated field's flag is either true or false; unannotated keys are in
		// neither array.
		return allLocalized;
	}
}
