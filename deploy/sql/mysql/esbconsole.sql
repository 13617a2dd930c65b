-- The console database (MySQL, on MariaDB): the tables that the console's MyBatis mappings
-- (esbconsole/ibatis/*.xml) read and write. Loaded once by .ci/run into the database esbconsole.
create table if not exists esb_sequence (
  name varchar(64) primary key,
  value bigint not null default 0,
  step bigint not null default 1
);
create table if not exists esb2_log_log4jconfig (
  locationid varchar(64) primary key,
  configtype varchar(16),
  configinfo longblob,
  nodeid varchar(64)
);
create table if not exists esb2_flow_ctrl (
  dimension varchar(200) not null,
  keyword varchar(400) not null,
  tokentotalquantity varchar(20),
  inmultidate varchar(200),
  indate varchar(200),
  inweek varchar(200),
  inmonth varchar(200),
  inyear varchar(200),
  controlid varchar(64) primary key,
  nodeid varchar(64)
);
create table if not exists esb2_in_flow_ctrl (
  controlid varchar(64) primary key,
  location varchar(64),
  dimension varchar(200) not null,
  keyword varchar(400) not null,
  tokentotalquantity varchar(20),
  inmultidate varchar(200),
  indate varchar(200),
  inweek varchar(200),
  inmonth varchar(200),
  inyear varchar(200),
  nodeid varchar(64),
  channelid varchar(128)
);
-- The dimensions' first five columns in this order: TokenDBProImp.selectFlowCtrolPriority (the
-- priorities that a managed node loads) reads select * by position.
create table if not exists esb2_flow_ctrl_dimension (
  dimension varchar(256) not null,
  priority varchar(16),
  type varchar(8),
  used varchar(8),
  nodeid varchar(64),
  dimensionid varchar(64) primary key
);
create table if not exists bindmap (
  serviceid varchar(128),
  location varchar(64),
  version varchar(16),
  type varchar(32),
  protocolid varchar(128),
  maptype varchar(16),
  nodeid varchar(64)
);
create table if not exists serviceinfo (
  serviceid varchar(128),
  servicetype varchar(32),
  contribution varchar(128),
  prepared varchar(8),
  location varchar(64),
  description varchar(512),
  nodeid varchar(64),
  projectid varchar(64)
);
create table if not exists deployments (
  id varchar(32),
  location varchar(64),
  name varchar(128),
  filepath varchar(512),
  deploydate varchar(64),
  filecontent longblob,
  description varchar(512),
  version varchar(16),
  username varchar(64),
  nodeid varchar(64),
  serviceimpl varchar(256)
);
create table if not exists dataadapter (
  dataadapterid varchar(128),
  dataadapter text,
  adaptertype varchar(16),
  nodeid varchar(64)
);
-- addressid: a basic service's address (the admin server's SqlText services__*); servicename: the name
-- by which SqlText's channel__edit and channel__delete find the channel that channel__add stored as name.
create table if not exists services (
  name varchar(128),
  location varchar(64),
  outaddressid varchar(128),
  inaddressid varchar(128),
  sessioncount varchar(16),
  deliverymode varchar(16),
  type varchar(32),
  nodeid varchar(64),
  addressid varchar(128),
  servicename varchar(128) as (name) virtual
);
create table if not exists bussservices (
  serviceid varchar(128),
  category varchar(64),
  methodname varchar(128),
  isarg boolean,
  location varchar(64),
  nodeid varchar(64)
);
-- The sequence that ServiceToMap.toDeploymentMap draws deployment ids from.
insert ignore into esb_sequence (name, value, step) values ('deployment_sq', 0, 1);
-- The console's users (LogonSvc's templates getUserInfo, updateUserSta, getUserState, logout, addUser).
create table if not exists esb_users (
  username varchar(64) primary key,
  password varchar(128),
  roles varchar(16),
  status varchar(8) default '0',
  lastdate varchar(32),
  description varchar(256)
);
-- Service metadata (MetadataElementManager's templates; the mapping servlet reads it): a service,
-- its elements (metadata_type), their nodes and node attributes, and the import history.
create table if not exists metadata_manager (
  service_id varchar(128),
  description varchar(512),
  nodeid varchar(64),
  wsdlname varchar(256),
  wsdl longblob
);
create table if not exists metadata_type (
  service_id varchar(128),
  metadata_name varchar(128),
  type varchar(32),
  description varchar(512),
  filetype varchar(32),
  operation varchar(128),
  isorder varchar(4)
);
create table if not exists metadata_node (
  service_id varchar(128),
  metadata_name varchar(128),
  node_path varchar(1024),
  node_lable varchar(256),
  metadata_value text,
  node_cursor int
);
create table if not exists node_attribute (
  service_id varchar(128),
  metadata_name varchar(128),
  node_path varchar(1024),
  node_attr_name varchar(128),
  node_attr_value varchar(1024)
);
-- A stored element's changed nodes and attributes (MetadataModifyDAOProcess) are found by the
-- element's name and file type; the templates that add them copy both from metadata_type.
alter table metadata_node add column if not exists metadata_element_name varchar(128), add column if not exists filetype varchar(32);
alter table node_attribute add column if not exists metadata_element_name varchar(128), add column if not exists filetype varchar(32);
create table if not exists import_metadata_history (
  service_id varchar(128),
  file_type varchar(32),
  import_time varchar(32),
  file_info longblob
);
-- Physical addresses (queues) of the message server: ServiceUtil's getAllPaddress.
create table if not exists paddress (
  addressid varchar(64) primary key,
  addressname varchar(128),
  url varchar(256),
  queuename varchar(128),
  locationdepend varchar(64),
  title varchar(128),
  logicaddress varchar(8) default 'false',
  batchmessage varchar(8) default 'false',
  nodeid varchar(64)
);
-- Service systems (ServiceSystemSvc's getAllServiceSystem).
create table if not exists servicesystem (
  name varchar(128),
  description varchar(512),
  adapter varchar(512),
  projectid varchar(64),
  realchannel varchar(8) default 'false',
  nodeid varchar(64)
);
-- Error codes (ErrorCodeFactory's getErrorCodes).
create table if not exists esb_errorcode (
  errorcode varchar(64) primary key,
  description varchar(512),
  nodeid varchar(64)
);
-- Node configuration, one row a parameter of a location (LocationUtil's getNodeType,
-- getNodeTypeForPage: the parameter node.type; NodeSvc's getNodeCfgs...).
create table if not exists configurations (
  location varchar(64),
  paramname varchar(128),
  paramvalue varchar(512),
  paramtype varchar(8),
  description varchar(512),
  nodeid varchar(64)
);
-- The routers with their out addresses, and their mailboxes (PAddressUtil's getPaddress7, getPaddress).
create table if not exists routers (
  routername varchar(64) primary key,
  location varchar(64),
  addressid varchar(64),
  defaultproxyaddressid varchar(64),
  proxyid varchar(64),
  sessioncount varchar(16),
  deliverymode varchar(16)
);
create table if not exists mailbox (
  mailboxid varchar(64) primary key,
  routername varchar(64),
  addressid varchar(64),
  deliverymode varchar(16),
  sessioncount varchar(16)
);
-- The admin server's proxies and their addresses (SqlText, LoadDBdata: ESBcommand and the router's load).
create table if not exists proxy (
  proxyid varchar(64) primary key,
  addressid varchar(64)
);
create table if not exists proxyaddress (
  id varchar(64) primary key,
  addressid varchar(64),
  proxyid varchar(64),
  sessioncount varchar(16),
  deliverymode varchar(16)
);
-- The deployed projects (mapping Project.xml).
create table if not exists ESB_PROJECTS (
  id varchar(64) primary key,
  name varchar(128),
  nodeid varchar(64),
  state varchar(8),
  dplydate datetime
);
-- The adapter types (mapping AdapterType.xml).
create table if not exists adaptertype (
  typename varchar(64) primary key,
  typedesc varchar(128),
  sequeue varchar(16)
);
-- The subscription topics (TopicSvc's templates insertTopic, updateTopic, deleteTopic, checkTopic,
-- getTopicId and the mapping Topic.xml's queryTopicList).
create table if not exists topic (
  topic_id varchar(64) primary key,
  name varchar(64),
  service varchar(128),
  callback varchar(128),
  subscriber varchar(512),
  redelivery varchar(4),
  retry varchar(8),
  publisher varchar(512),
  retryinterval varchar(16),
  status varchar(4),
  maxlen varchar(16),
  dynamic varchar(4),
  identifier varchar(128),
  nodeid varchar(64)
);
-- Thread pools (ThreadPoolSvc: its given SQL and the templates addThreadPool, updataThreadPool,
-- removeThreadPool) and the protocols bound to them.
create table if not exists threadpool (
  name varchar(64) primary key,
  maxnum varchar(16),
  cornum varchar(16),
  taskquenum varchar(16),
  maxidletime varchar(16),
  timeunit varchar(16)
);
create table if not exists protocolbind (
  protocolid varchar(128),
  threadpool varchar(64),
  nodeid varchar(64)
);
-- The client security screen (ClientSecrUtil's queries, templates addClientSecr, updateClientSecr, deleteClientSecr).
create table if not exists esb2_client_secr (
  clientname varchar(128) primary key,
  authtype varchar(16),
  authmode varchar(16),
  sslenable varchar(8),
  sessionouttime varchar(16),
  password varchar(128),
  authimpl varchar(256)
);
-- The transaction flow number screen (TransLogFlownoSvc's statements).
create table if not exists esb2_trans_log_flowno (
  configtype varchar(16),
  sysid varchar(128),
  configvalue varchar(256)
);
-- The service systems screen: a system's services with their protocols, and its parameters
-- (ServiceSystemSvc's templates, CommonDataAdpt's queries).
create table if not exists servicesystemmap (
  name varchar(128),
  serviceid varchar(128),
  adapter varchar(512),
  nodeid varchar(64)
);
create table if not exists servicesystemattr (
  servicesystemname varchar(128),
  attrname varchar(128),
  attrvalue varchar(512),
  attrdesc varchar(512),
  nodeid varchar(64)
);
-- Service groups of a location (GroupSvc's getGroupName).
create table if not exists groups (
  groupname varchar(128),
  location varchar(64),
  description varchar(512),
  nodeid varchar(64)
);
-- Binding (protocol) types: ProtocolManager's getBindTypeDefine, addBindTypeDefine,
-- updateBindTypeDefine, delBindTypeDefine; containertype 1 in, 2 out (a bit mask).
create table if not exists bindtypedefine (
  typename varchar(128) primary key,
  containertype varchar(8),
  configimpl varchar(256),
  parserimpl varchar(256),
  invokerimpl varchar(256),
  vmpath varchar(2048),
  projectid varchar(64)
);
-- The REST resources addressMapping (mapping LogicAddressMapping.xml),
-- servicePiror, exceptionConfig, f5Console, identifyRule and messageQuery (their templates).
create table if not exists esb_logic_address_mapping (
  mappingid varchar(64) primary key,
  clusteridentify varchar(128),
  phsicurl varchar(256),
  logicurl varchar(256)
);
-- Service priorities of a location's services and groups (PriorityManageSvc, PriorityBeanUtil).
create table if not exists servicepriority (
  serviceid varchar(128),
  location varchar(64),
  poolsize varchar(16),
  buffersize varchar(16),
  servicemode varchar(8)
);
-- Service control: a service and the channel it is controlled for (mapping ServiceControl.xml).
create table if not exists servicecontrol (
  serviceid varchar(128),
  channelid varchar(128)
);
create table if not exists exceptionconfig (
  channelid varchar(128),
  serviceid varchar(128),
  errorcode varchar(64),
  type varchar(16),
  expr varchar(1024),
  location varchar(64),
  nodeid varchar(64),
  extendcontents longblob,
  xmlfilename varchar(512),
  xsdfilename varchar(512)
);
-- A fault's response files (ExceptionMaintainSvc: an xml or sdo fault's xml and xsd), by file name.
create table if not exists exceptiondata (
  refid varchar(512),
  exceptiondata longblob
);
create table if not exists f5control (
  clustername varchar(128) primary key,
  status varchar(16)
);
create table if not exists identifyrule (
  name varchar(128),
  type varchar(64),
  rulename varchar(128),
  ruletype varchar(64),
  messagetype varchar(64),
  impclass varchar(256),
  expression varchar(2048),
  namespace varchar(1024),
  mappingtable varchar(2048),
  mergerule varchar(2048),
  serviceid varchar(128),
  nodeid varchar(64),
  projectid varchar(64)
);
create table if not exists topicmessage (
  original_message_id varchar(64) primary key,
  message_processor_id varchar(64),
  subject_id varchar(128),
  publish_journal_no varchar(64),
  publisher varchar(128),
  service_id varchar(128),
  rollback_service_id varchar(128),
  subscribers varchar(1024),
  transmit_interval_time varchar(16),
  transmit_max_counts varchar(16),
  save_time varchar(32),
  callback_status varchar(8),
  message_status varchar(8)
);
create table if not exists topicsubmessage (
  original_message_id varchar(64),
  publish_journal_no varchar(64),
  service_id varchar(128),
  subscriber varchar(128),
  publisher varchar(128),
  transmit_interval_time varchar(16),
  transmit_max_counts varchar(16),
  message_status varchar(8),
  transmit_time varchar(32),
  transmit_counts varchar(16),
  response_code varchar(64),
  response_message varchar(1024),
  esbjourno varchar(64)
);
-- The REST resource globalService (mapping GlobalNode.xml): the global nodes and their loops.
create table if not exists globalnode (
  nodeid varchar(64) primary key,
  nodename varchar(128),
  type varchar(8),
  monitorport varchar(16)
);
create table if not exists loopinfo (
  loopid varchar(64) primary key,
  loopname varchar(128),
  nodeid varchar(64),
  loopip varchar(128),
  type varchar(8),
  mi varchar(8),
  ditest varchar(8),
  ri varchar(8),
  moi varchar(8)
);
-- The loops' control policies (ClusterSvc); loop id 'default' is the global policy (LoopControlPolicy's
-- own defaults) that a centre loop without its own takes and that each new loop is given a copy of.
create table if not exists loopcontrolpolicy (
  loopid varchar(64) primary key,
  isautoisolate tinyint,
  opendetector tinyint,
  calculatorperiod bigint,
  detectorperiod bigint,
  detectortimeout bigint,
  isolateretrytimes int,
  recoveryretrytimes int,
  isglobal tinyint
);
insert ignore into loopcontrolpolicy values ('default', 0, 0, 6000, 6000, 30000, 3, 3, 1);
-- The REST resource node: the locations (templates addLocation, addCfgs) and the sequence of their
-- parameters' ids.
create table if not exists configurations_node (
  location varchar(64) primary key,
  inaddressid varchar(64),
  outaddressid varchar(64),
  sessioncount varchar(16),
  deliverymode varchar(16)
);
insert ignore into esb_sequence (name, value, step) values ('conf_id_sq', 0, 1);
-- Node management: clientlocation, the name under which NodeSvc's delete and the admin's SQL read the
-- locations, is configurations_node.
create or replace view clientlocation as select location, outaddressid, inaddressid, sessioncount, deliverymode from configurations_node;
-- Pass-through services: a service and a channel with their containers and queues (mapping PTService.xml).
create table if not exists esb_ptservices (
  id varchar(64) primary key,
  serviceid varchar(128),
  channelid varchar(128),
  servicelocation varchar(64),
  channellocation varchar(64),
  deliverymode varchar(16),
  sessioncount int,
  inaddressid varchar(64),
  outaddressid varchar(64)
);
-- Service versions of a location (the version config screen's query over ServiceVersion).
create table if not exists serviceversion (
  locationid varchar(64),
  contributionid varchar(128),
  serviceid varchar(128),
  versionnumber varchar(16),
  isdefault varchar(8),
  servicetype varchar(16)
);
-- The token assignment screen's columns on esb2_flow_ctrl (TokenAssignManageBean, TokenUpdateInvoker,
-- FlowMonitorManageBean: ChannelId, ServiceId beside the dimension and keyword of the REST resources).
alter table esb2_flow_ctrl add column if not exists channelid varchar(128), add column if not exists serviceid varchar(128),
  modify dimension varchar(200) null, modify keyword varchar(400) null;
-- The transaction config screen's schemes (TransConfigManageBean's statements over esb2_trans_ctrl).
create table if not exists esb2_trans_ctrl (
  flowtype varchar(8),
  channelid varchar(128),
  serviceid varchar(128),
  flowlevel varchar(8),
  flowlocation varchar(64),
  nodeid varchar(64)
);
-- The REST resource baseService: a base service's adapter type (templates getAllBaseService, updateAdapterType).
alter table serviceinfo add column if not exists adaptertype varchar(64);
-- Protocol management: a protocol's type, its configuration and adapters, and its project (ProtocolBindSvc's templates).
alter table protocolbind add column if not exists bindtype varchar(64), add column if not exists binduri text,
  add column if not exists requestadapter varchar(128), add column if not exists responseadapter varchar(128),
  add column if not exists projectid varchar(64);
-- Service groups: a group's routes, adapters and sessions, and a service's group (GroupSvc's, GroupBeanUtil's templates).
alter table groups add column if not exists inaddressid varchar(64), add column if not exists outaddressid varchar(64),
  add column if not exists adapters varchar(128), add column if not exists protocoladapter varchar(128),
  add column if not exists sessioncount varchar(16), add column if not exists deliverymode varchar(16);
alter table serviceinfo add column if not exists groupname varchar(128);
-- Proxy services (ProxyServiceSvc): type, installer, flow definition (xpdl) and engine configuration (contents).
create table if not exists proxyservices (
  serviceid varchar(128),
  location varchar(64),
  proxytype varchar(32),
  subservices varchar(512),
  xpdl text,
  contents text,
  nodeid varchar(64),
  projectid varchar(64)
);
-- A base service's parameters (BaseServiceSvc's addBaseSvc05, deleteBaseSvc; ids from baseservices_id_sq).
create table if not exists baseservices (
  id varchar(32),
  serviceid varchar(128),
  name varchar(128),
  value varchar(512),
  description varchar(512),
  parent varchar(128),
  nodeid varchar(64),
  projectid varchar(64)
);
insert ignore into esb_sequence (name, value, step) values ('baseservices_id_sq', 0, 1);
-- A location's link to the kernel it is registered on (GlobalParam.setRelationship, NodeSvc's deleteNode).
create table if not exists paddressext (
  location varchar(64),
  routername varchar(64)
);
-- The data sources of the REST resource dbResource (DBResourceSvc: a data source's content by name, project and node).
create table if not exists esb_dbresource (
  id varchar(64),
  dbresourcename varchar(128),
  projectid varchar(64),
  nodeid varchar(64),
  content longblob
);
-- The database operation logs (DBLogSvc: dblog the base row, dblog_info its statement and values).
create table if not exists dblog (
  operid varchar(64),
  opertable varchar(128),
  operuser varchar(64),
  opertype varchar(16),
  opertime varchar(19)
);
create table if not exists dblog_info (
  operid varchar(64),
  opersql varchar(4000),
  operparam varchar(4000)
);
-- Fault maintenance (the serviceFault resource and the fault chain of FaultMaintenanceChainProvider):
-- FaultType 1 service, 2 service system, 3 channel system, 4 channel, of a location.
create table if not exists esb2_fault_prov (
  faulttype varchar(8),
  serviceid varchar(128),
  faultflag varchar(8),
  description varchar(512),
  locationid varchar(64)
);
-- The console users' operations (ESBCustomerListener, the shadowResService resource); optime as yyyy-MM-dd HH:mm:ss.
create table if not exists opshadow (
  userid varchar(64),
  menumname varchar(128),
  buttonname varchar(64),
  message varchar(1000),
  optime varchar(19),
  ip varchar(64),
  nodeid varchar(64)
);
-- The monitor's alarm definitions (RtaAlarmMng, the rta resource): a name and its definition as JSON.
create table if not exists rta_alarm (
  name varchar(128),
  content varchar(4000)
);
-- The journal records (JournalConstants' ESB2_TRANS_REQ_LOG, ESB2_TRANS_OPT_LOG, ESB2_TRANS_EXTEND_LOG fields):
-- a flow step, its flow numbers and its extended values; operstamp as yyyy-MM-dd HH:mm:ss SSS.
create table if not exists esb2_trans_req_log (
  esbflowno varchar(64), flowstepid varchar(16), servicetype varchar(16), locationid varchar(64), channelid varchar(128),
  serviceid varchar(128), logicchannel varchar(128), realchannel varchar(128), logicsystem varchar(128), `loop` varchar(64),
  respstatus varchar(8), respcode varchar(64), respmsg varchar(512), flat_date varchar(10), businessrespstatus varchar(8),
  businessrespcode varchar(64), operstamp varchar(32)
);
create table if not exists esb2_trans_opt_log (
  esbflowno varchar(64), flowstepid varchar(16), esbserviceflowno varchar(64), reqflowno varchar(64), respflowno varchar(64),
  preflowno varchar(64), postflowno varchar(64), serviceflow varchar(128), flat_date varchar(10)
);
create table if not exists esb2_trans_extend_log (
  esbflowno varchar(64), flowstepid varchar(16), extendkey varchar(128), extendvalue varchar(1000), flat_date varchar(10)
);
-- A flow step's message (JournalInfoQuery's getPkgContent, TransInfoResource's getJournallogMsg): type originaldata is text.
create table if not exists esb2_trans_log_msg (
  esbflowno varchar(64), flowstepid varchar(16), pkgcontent longblob, type varchar(32)
);
-- The host mappings (HostSvc, the hostService resource): a source name and its target.
create table if not exists hostmapping (
  id varchar(64),
  name varchar(128),
  value varchar(256)
);
-- The runtime files of services, interfaces, metadata and relations (EsbRuntimeDbOperateServiceBase: the
-- servicePlus, interfacePlus, metadataPlus, interfaceServiceRelation and flowAdapterService resources).
create table if not exists esb_runtime_service (
  serviceid varchar(128), servicetype varchar(32), projectid varchar(64), nodeid varchar(64)
);
create table if not exists esb_runtime_file (
  fileid varchar(64), serviceid varchar(128), filetype varchar(32), fileext varchar(16), inoutside varchar(16),
  filename varchar(256), fileblob longblob, projectid varchar(64), nodeid varchar(64)
);
create table if not exists esb_runtime_file_content (
  cid varchar(64), fileid varchar(64), contentxml text, rowindex int, projectid varchar(64), nodeid varchar(64)
);
-- The journal classifications (ClassiedSvc, the jorunalClassify and transClassify resources) and their extended fields.
create table if not exists esb2_trans_classify (
  name varchar(128), location varchar(64), description varchar(512), preflowno varchar(8), postflowno varchar(8), serviceflow varchar(8)
);
create table if not exists esb2_trans_classify_extend (
  classifyname varchar(128), name varchar(128), description varchar(512)
);
-- A project's public resources (PublicCfgBean: owner common, cast or pack), its deployment log and its environment.
create table if not exists esb_publicresource (
  id varchar(64), name varchar(256), path varchar(512), type varchar(32), content longblob, createdate datetime,
  projectid varchar(64), nodeid varchar(64), owner varchar(16)
);
create table if not exists esb_projectslog (
  projectid varchar(64), nodeid varchar(64), name varchar(256), content longblob, optdate datetime, opttype varchar(32),
  resourcetype varchar(32), msg varchar(1000)
);
create table if not exists esb_envinfo (
  projectid varchar(64), pkey varchar(256), pvalue varchar(1000), descs varchar(1000)
);
-- The console's applications (AppSvc, the appmng resource): an application of a node, its type and project.
create table if not exists esb_app (
  id varchar(64), appname varchar(128), referenceproject varchar(128), protocolname varchar(128), nodeid varchar(64),
  apptype varchar(8), nodename varchar(128)
);
-- The adapter flows (AdapterTemplateSvc, the adapter resource): a template, its parameters and its services' parameters.
create table if not exists esb_adapter_template (
  name varchar(128), adapters text, remark varchar(512), type varchar(16), identifyruleid varchar(128), proadpter varchar(8),
  jorunalclassifyid varchar(128), nodeid varchar(64), projectid varchar(64)
);
create table if not exists esb_adaptertemplateparam (
  templatename varchar(128), name varchar(128), value varchar(1000), type varchar(32), advance blob, nodeid varchar(64)
);
create table if not exists esb_adaptertemplatesvcparam (
  templatename varchar(128), adaptername varchar(128), params varchar(4000), nodeid varchar(64)
);
-- The services' periods (ServicePeriodSvc: a service's, a service system's or a channel's period, checked per location).
create table if not exists serviceperiod (
  locationid varchar(64),
  servicetype varchar(8),
  serviceid varchar(128),
  isenabled varchar(8),
  periodtype varchar(32),
  expression varchar(512),
  channelid varchar(128),
  nodeid varchar(64)
);
-- Format mappings (TransformerSvc; the mapping tool's saves through MappingServlet): a transformer
-- service's row per target (mapping, its xpdl view in template) and its mapping data (mappingconfig);
-- ids from mappingid_sq and mappingconfig_sq.
create table if not exists mapping (
  id varchar(32),
  serviceid varchar(128),
  mappingid varchar(32),
  targetid varchar(128),
  sourceid varchar(512),
  transformtype varchar(64),
  type varchar(16),
  location varchar(64),
  template longblob
);
create table if not exists mappingconfig (
  id varchar(32),
  mark varchar(32),
  mappingdata longblob
);
insert ignore into esb_sequence (name, value, step) values ('mappingid_sq', 0, 1);
insert ignore into esb_sequence (name, value, step) values ('mappingconfig_sq', 0, 1);
-- The results of the notices to the other loops (NotifyResultSvc: a notice that ClusterNotifier could not
-- send; the notice result screen lists them by source and target loop and sends one again, by its id).
create table if not exists esb_cluster_notify_result (
  id varchar(64), targetclient varchar(128), sourceclient varchar(128), command varchar(64), location varchar(64),
  responseheader varchar(4000), responsemessage varchar(4000), sendheader varchar(4000), sendmessage longblob,
  summary varchar(512), time varchar(19)
);
-- The monitor parameters (MonitorParamSvc, the monitor parameter screen): a parameter of a location of a loop.
create table if not exists MONITORPARA (
  clustertype varchar(64), location varchar(64), paramname varchar(128), paramvalue varchar(512), isvalid varchar(8),
  description varchar(512)
);
-- The cluster routes (HubRouterSvc, mapping HubRouter.xml): a service or channel of a centre node's router,
-- through a loop of another node or in memory on its own, as the router's <Service> and <inbox> elements.
create table if not exists esb_hubrouter (
  nodename varchar(64), servicename varchar(128), loopid varchar(64), inaddressstr text, outaddressstr text
);
-- A loop's addresses (a store-forward loop's, GlobalNodeSvc), and what a node's removal deletes beside
-- (mapping GlobalNodeData.xml): an adapter's parameters (TransQueryManageBean; a group's, AdapterParamSvc), a reversal node's codes and policies.
create table if not exists loopaddress (
  loopid varchar(64), type varchar(8), jndicontextfactory varchar(256), providerurl varchar(256), queueconnectionfactory varchar(128),
  queuename varchar(128), servicename varchar(128), deliverymode varchar(32), sessioncount int, locationdepend varchar(8), batchmessage varchar(8)
);
create table if not exists dataadapter_param (
  dataadapterid varchar(128), paramname varchar(128), paramvalue varchar(1000), paramdesc varchar(512)
);
create table if not exists reversalcode (
  esbcode varchar(64), locationid varchar(64), nodeid varchar(64)
);
create table if not exists reversalpolicy (
  serviceid varchar(128), locationid varchar(64), nodeid varchar(64)
);
-- The file transfer tasks (FileTransformMng, LoadFileTransferConfig): when a task first runs and its period,
-- the server it reaches, where the files go, how they are split and matched, whom it tells.
create table if not exists esb_ftptransform (
  name varchar(128), description varchar(512), firsttime datetime, period varchar(32), status varchar(8),
  hostname varchar(128), port int, username varchar(64), password varchar(128), destpath varchar(512), remotepath varchar(512),
  split boolean, splitprocessor varchar(256), splittag varchar(128), matchrule varchar(256), filematchimpl varchar(256),
  transfer varchar(256), channelid varchar(128), serverid varchar(128), notifysys boolean, systemid varchar(128),
  enddo varchar(256), savetofile boolean, localpath varchar(512)
);
-- The metadata transformer's configurations (MetadataConfigSvc) and the metadata files generated from each.
create table if not exists esb_metadataconfig (
  configid varchar(64), type varchar(16), groupname varchar(128), channel varchar(128), service varchar(128),
  servicesystem varchar(128), messagetype varchar(32), metadataconfig text
);
create table if not exists esb_metadatafile (
  configid varchar(64), name varchar(256), location varchar(64), content mediumtext
);
-- The shared resources (ResourcesManager: a jar by its file name) and the message processors (MsgProcessManager).
create table if not exists esb_sharedresource (
  resourceid varchar(256), name varchar(256), description varchar(512), length int, content longblob, lastmodify varchar(64)
);
create table if not exists esb_msgprocessor (
  serviceid varchar(128), messagetype varchar(32), processtype varchar(32), location varchar(64), content blob,
  serviceexprpre varchar(128), serviceexprtail varchar(512), channelexprpre varchar(128), channelexprtail varchar(512)
);
-- Metadata records (MetadataManSvc, SchemaSvc; the metadata records screen): a service's metadata of
-- a type and order (metadata) with its schema (schemaconfig) and metadata document (metadataconfig),
-- each found by the mark it is first stored with; the description of each package imported.
create table if not exists metadata (
  serviceid varchar(128),
  type varchar(32),
  innerorder int,
  schemaid int,
  metadataid int
);
create table if not exists schemaconfig (
  id int auto_increment primary key,
  mark varchar(32),
  schemadata longblob
);
create table if not exists metadataconfig (
  id int auto_increment primary key,
  mark varchar(32),
  metadata longblob
);
create table if not exists metadatadesc (
  serviceid varchar(128),
  description varchar(512),
  updatetime varchar(32),
  filepath varchar(1024)
);
-- The dual-async console (DualAsynNodeSvc, DualAsynPAddressSvc, the dual-async ProtocolBindSvc and
-- ProtocolManager): its nodes with their parameters (by location), the nodes' queues (a queue's node in
-- dualasynid, its type in or out, its status true or false) and its protocols with their bindings.
create table if not exists dualasynnode (
  id varchar(64), location varchar(64), ip varchar(64), port varchar(16), sendtype varchar(16), jmxport varchar(16)
);
create table if not exists dualasynnodeparams (
  id varchar(64), location varchar(64), paramname varchar(256), paramvalue varchar(1000), paramtype varchar(16),
  description varchar(512)
);
create table if not exists dualasynpaddress (
  addressid varchar(128), url varchar(512), queuename varchar(128), locationdepend varchar(16), logicaddress varchar(8),
  batchmessage varchar(8), dualasynid varchar(64), queuetype varchar(8), sessioncount int, status varchar(8)
);
create table if not exists dualasynprotocol (
  protocolid varchar(128), bindtype varchar(64), binduri text
);
create table if not exists dualasynbindmap (
  serviceid varchar(128), location varchar(64), version varchar(16), type varchar(16), protocolid varchar(128),
  maptype varchar(16)
);
-- The containers' business log settings (ContainerLogConfigDBUtil: the container log config screen,
-- a centre node's loop): a location's parameters of a navigation or global node, in the order stored.
create table if not exists esb2_container_log_config (
  id int auto_increment primary key,
  location varchar(64),
  paramname varchar(64),
  paramvalue varchar(1024),
  description varchar(512),
  nodeid varchar(64)
);
-- The threads that a node's parameter gatherer reports (ThreadMonitorParamProcess, the console's MONITOR_PARAM_PROCESS):
-- a thread's or pool's name, type (0 a thread, else a pool), state or pool counters and description, by loop and location.
create table if not exists threadparammonitor (
  name varchar(256), type int, info varchar(1024), dsc varchar(512), time timestamp null, `loop` varchar(64), location varchar(64)
);
