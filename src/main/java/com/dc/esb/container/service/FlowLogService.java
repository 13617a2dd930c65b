/*
 * Writes journal records for a service call as it passes through an inbound or outbound node.
 * invoke works out which of four journal steps the call is at, from the node type and the flow's
 * watershed. It stamps that step's time into the context, resets flow numbers and calls
 * sendJournal. sendJournal builds a Properties header of MXSD_ keys from the context through
 * processReqHeader and processHeader, tags the step type, and adds a serialized body when
 * recordMsgCheck allows it. It then hands header and body to the in-memory journal queue sender.
 * Timestamps, flow numbers and message lengths are written back into the context so later steps of
 * the same transaction can read them.
 */
package com.dc.esb.container.service;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowConfig;
import com.dc.esb.container.adaptor.frame.JournalClassifyFlowConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ScliteFactory;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.esb.journallog.ClientTransLogFlownoCheck;
import com.dc.esb.journallog.ExtJournalLogManager;
import com.dc.esb.journallog.impls.JournalLogMemoryQSender;
import com.dc.esb.journallog.impls.JournalServiceConfig;
import com.dc.esb.journallog.interfaces.IExtJournalLogService;
import com.dc.esb.journallog.interfaces.IFlownoProcess;
import com.dc.esb.journallog.interfaces.IJournalServiceConfig;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

public class FlowLogService implements IBaseService {
	private static MyLog log = MyLogHelper.getFactory().getLog(FlowLogService.class);

    /**
     * Name of the per-component flow attribute that picks, for request and response steps, whether
     * the body is logged as SDO or as original data.
     */
    private static final String _sendSDO = "sendSDO";

    /**
     * Lifecycle flag reported by isStarted and set by start and stop.
     */
    private boolean started = false;

    private ExecutorService es = null;

    /**
     * Formats the current wall-clock time for MXSD_t.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 填充流水报文头的公共字段
     */
    private void processReqHeader(IBaseContext context, Properties appHeader, String uniqueFlowNo,
    		String preFlowNo, String postFlowNo, int flowStep, String serviceFlowNo) {

        // Fallback for any step timestamp not yet stored in the context, so each of the four
        // timestamp keys always gets a value.
        long time = new Date().getTime();
        String timestamp1 = context.getDelocalizedValue("JTimeStamp1");
        String timestamp2 = context.getDelocalizedValue("JTimeStamp2");
        String timestamp3 = context.getDelocalizedValue("JTimeStamp3");
        String timestamp4 = context.getDelocalizedValue("JTimeStamp4");
        // The ternary mixes a long and a String, so the branch is boxed and String.valueOf gives
        // either the stored text or the current millis, for example "1700000000000".
        appHeader.setProperty("MXSD_k", String.valueOf(timestamp1 == null ? time : timestamp1));
        appHeader.setProperty("MXSD_l", String.valueOf(timestamp2 == null ? time : timestamp2));
        appHeader.setProperty("MXSD_m", String.valueOf(timestamp3 == null ? time : timestamp3));
        appHeader.setProperty("MXSD_n", String.valueOf(timestamp4 == null ? time : timestamp4));

        // The preFlowNo and postFlowNo arguments are overwritten here from the context. When a
        // value is missing, the default is stored back so later steps see the same number.
        preFlowNo = context.getDelocalizedValue("preFlowNo");
        if (preFlowNo == null) {
            preFlowNo = uniqueFlowNo;
            ((ITransferableContext) context).setDelocalizedValue("preFlowNo", preFlowNo, PropertyType.CONSTANT);
        }
        postFlowNo = context.getDelocalizedValue("postFlowNo");
        if (postFlowNo == null) {
            postFlowNo = serviceFlowNo;
            context.setDelocalizedValue("postFlowNo", postFlowNo);
        }
        String errCode = context.getDelocalizedValue("code");
        String errMessage = context.getDelocalizedValue("message");
        String businessErrCode = context.getDelocalizedValue("businessCode");
        String channelFlow = context.getDelocalizedValue("immuneChannelid");
        // With no channel id in the context, the configured client location stands in as the
        // channel in MXSD_9.
        if (channelFlow == null) channelFlow = ESBConfig.getConfig().getProperty("com.renribex.esb.client.location");
        String logicChannel = context.getDelocalizedValue("LogicChannel");
        String realChannel = context.getDelocalizedValue("realChannel");
        String flatDate = format.format(new Date());
        // format.format never returns null, so the fallback branch does not apply and MXSD_t is
        // the current time.
        appHeader.setProperty("MXSD_t", flatDate == null ? format.format(new Date()) : flatDate);
        String serviceid = context.getDelocalizedValue("immuneServiceid");
        // A missing or empty service id becomes the literal "NULL", which recordMsgCheck then uses
        // in its lookup keys.
        if (serviceid == null || serviceid.equals("")) serviceid = "NULL";
        int containerType = ESBConfig.getConfig().getNodeType();
        String currServiceFlow = "";
        // Only node type 2 records the flow name. For other node types, MXSD_d and MXSD_e are
        // empty strings.
        if (containerType == 2) {
            currServiceFlow = context.getDelocalizedValue("flowname");
        }
        String serviceFlow = currServiceFlow;
        
        String logicSystem = context.getDelocalizedValue("logicSystem");
        String realSystem = context.getDelocalizedValue("realSystem");
        Object loop = context.getLocalizedValue("Loop");

        _debug(uniqueFlowNo, flowStep, serviceFlowNo, timestamp1, timestamp2, timestamp3, timestamp4, errCode,
                errMessage, businessErrCode, channelFlow, logicChannel, realChannel, flatDate, serviceid,
                containerType, currServiceFlow, serviceFlow, logicSystem, realSystem, loop);

        appHeader.setProperty("MXSD_1", String.valueOf(containerType));
        appHeader.setProperty("MXSD_2", uniqueFlowNo);
        appHeader.setProperty("MXSD_3", flowStep+ "");
        appHeader.setProperty("MXSD_4", serviceFlowNo);
        appHeader.setProperty("MXSD_8", ESBConfig.getConfig().getProperty("com.renribex.esb.client.location"));
        appHeader.setProperty("MXSD_9", channelFlow);
        appHeader.setProperty("MXSD_c", serviceid);
        appHeader.setProperty("MXSD_d", serviceFlow == null ? "" : serviceFlow);
        appHeader.setProperty("MXSD_e", currServiceFlow);
        appHeader.setProperty("MXSD_a", logicChannel == null ? "" : logicChannel);
        appHeader.setProperty("MXSD_b", realChannel == null ? "" : realChannel);
        appHeader.setProperty("MXSD_f", logicSystem == null ? "" : logicSystem);
        appHeader.setProperty("MXSD_g", realSystem == null ? "" : realSystem);
        // MXSD_h is "0" when an error code is present and "1" when it is absent. MXSD_u applies
        // the same rule to the business code, and recordMsgBody reads MXSD_h.
        appHeader.setProperty("MXSD_h", errCode != null ? "0" : "1");
        appHeader.setProperty("MXSD_i", errCode == null ? "" : errCode);
        appHeader.setProperty("MXSD_u", businessErrCode != null ? "0" : "1");
        appHeader.setProperty("MXSD_v", businessErrCode == null ? "" : businessErrCode);
        appHeader.setProperty("MXSD_j", errMessage == null ? "" : errMessage);
        
        appHeader.setProperty("MXSD_q", loop == null ? "" : String.valueOf(loop));
        
        //Length setting
        Object reqoriginalData = ContextDataHelper.drawOriginalObject(context);
        byte[] msgData = null;
        msgData = (reqoriginalData == null) ? null : ObjectHelper.objectToByteArray(reqoriginalData);
        int length = 0;
        if (msgData == null) {
            length = 0;
            log.debug("====================: the content of msgData is null !!");
        }else{
        	length = msgData.length;
        }
        // Step 1 records the request length and step 3 the response length, each kept in the
        // context as a constant. Step 4 copies both stored lengths into the header. Step 2 writes
        // no length.
        if(flowStep == 1){
        	appHeader.setProperty("MXSD_w", String.valueOf(length));
        	((ITransferableContext) context).setDelocalizedValue("reqMsglenth", String.valueOf(length), PropertyType.CONSTANT);
        }else if(flowStep == 3){
        	appHeader.setProperty("MXSD_x", String.valueOf(length));
        	((ITransferableContext) context).setDelocalizedValue("respMsglenth", String.valueOf(length), PropertyType.CONSTANT);
        }else if(flowStep == 4){
        	String reqLen = context.getDelocalizedValue("reqMsglenth");
        	String resLen = context.getDelocalizedValue("respMsglenth");
        	// setProperty skips null values, so at step 4 a length that was never stored leaves
        	// MXSD_w or MXSD_x absent rather than throwing.
        	setProperty("MXSD_w", reqLen, appHeader);
        	setProperty("MXSD_x", resLen, appHeader);
        }
    }

    /**
     * Dumps every gathered header input at debug level only. It has no effect on the header.
     */
    private void _debug(String uniqueFlowNo, int flowStep, String serviceFlowNo, String timestamp1, String timestamp2,
    		String timestamp3, String timestamp4, String errCode, String errMessage, String businessErrCode,
    		String channelFlow, String logicChannel, String realChannel, String flatDate, String serviceid,
    		int containerType, String currServiceFlow, String serviceFlow, String logicSystem, String realSystem,
    		Object loop) {
    	if (log.isDebugEnabled()) {
            log.debug("ESB ChannelFlow: " + channelFlow);
            log.debug("ESB Serviceid: " + serviceid);
            log.debug("ESB LogicChannel: " + logicChannel);
            log.debug("ESB FlatDate: " + flatDate);
            log.debug("ESB RealChannel: " + realChannel);
            log.debug("ESB ServiceFlow: " + serviceFlow);
            log.debug("ESB CurrentServiceFlow: " + currServiceFlow);
            log.debug("ESB LogicSystem: " + logicSystem);
            log.debug("ESB RealSystem: " + realSystem);
            log.debug("ESB UniqueFlowNo:" + uniqueFlowNo);
            log.debug("ESB FlowStep: " + flowStep);
            log.debug("ESB ServiceFlowNo: " + serviceFlowNo);
            log.debug("Journal TimeStamp: Step1: " + timestamp1 + " | Step2: " + timestamp2 + " | Step3: " + timestamp3 + " | Step4: " + timestamp4);
            log.debug("ESB Error Code: " + errCode);
            log.debug("ESB Error Message: " + errMessage);
            log.debug("Business Error Code: " + businessErrCode);
            log.debug("ESB Loop: " + loop);
            // Node type 1 prints as IN; any other value prints as OUT.
            log.debug("ESB NodeType: " + (containerType == 1? "IN" : "OUT"));
        }
    }
    
    /**
     * Writes to the Properties only when both key and value are non-null, because
     * Properties.setProperty rejects null.
     */
    private void setProperty(String key, String value, Properties pro){
    	if(key != null && value != null)
    		pro.setProperty(key, value);
    }

    /**
     * Builds the header and optional body for one journal step and queues them when the matching
     * pre or post log switch is on. It returns data unchanged. The exception thrown by
     * recordMsgCheck when no flag or location is configured propagates to the caller.
     */
    public IServiceDataObject sendJournal(IServiceDataObject data, IBaseContext context, int flowStep)throws Exception{
        Properties appHeader = new Properties();

        String channelFlow = context.getDelocalizedValue("immuneChannelid");
        if (channelFlow == null) channelFlow = ESBConfig.getConfig().getProperty("com.renribex.esb.client.location");
        String serviceid = context.getDelocalizedValue("immuneServiceid");
        if (serviceid == null || serviceid.equals("")) serviceid = "NULL";
        String uniqueFlowNo = context.getDelocalizedValue("UniqueFlowNo");
        String serviceFlowNo = context.getDelocalizedValue("ESBServiceFlowNo");
        if(serviceFlowNo==null){
        	// Falls back to the context uuid when no ESB service flow number has been set yet.
        	serviceFlowNo = context.getDelocalizedValue("uuid");
        }
        // Seeds preFlowNo and postFlowNo the same way processReqHeader does. These local copies
        // drive the step-specific branches below.
        String preFlowNo = context.getDelocalizedValue("preFlowNo");
        if (preFlowNo == null) {
            preFlowNo = uniqueFlowNo;
            ((ITransferableContext) context).setDelocalizedValue("preFlowNo", preFlowNo, PropertyType.CONSTANT);
        }
        String postFlowNo = context.getDelocalizedValue("postFlowNo");
        if (postFlowNo == null) {
            postFlowNo = serviceFlowNo;
            context.setDelocalizedValue("postFlowNo", postFlowNo);
        }
        // external journal log invocation
        IExtJournalLogService extLogService = ExtJournalLogManager.getExtJournalLogService();
        if(extLogService != null){
        	// An external journal service may return a replacement header. processReqHeader and
        	// processHeader run afterwards, so any MXSD_ key they set overrides the value the
        	// external service put there.
        	appHeader = ExtJournalLogManager.getExtJournalLogService().invoke(data, context, flowStep, appHeader);
        }
        processReqHeader(context, appHeader, uniqueFlowNo, preFlowNo, postFlowNo, flowStep, serviceFlowNo);
        //增加以MXSD_OPT_、MXSD_EXT_命名的标签
        processHeader(context,appHeader);
        boolean enabledFlowProcess = false;    //由流程自己处理flowno，这里不再做处理
        // MXSD_7 is "10" for client-side steps 1 and 4. For steps 2 and 3 it is "3" for a proxy
        // sub-service, "1" for a business service and "2" otherwise. An unknown step is logged and
        // leaves MXSD_7 unset.
        switch(flowStep) {
            case 1:
            	appHeader.setProperty("MXSD_7", "10");

            	if (enabledFlowProcess && (preFlowNo == null || "".equals(preFlowNo))) {
	                IFlownoProcess process = ClientTransLogFlownoCheck.getInstance().getSysInstance(channelFlow);
	                if (process != null) {
	                    preFlowNo = process.process(data, context);
	                    appHeader.setProperty("MXSD_5", preFlowNo == null ? "" : preFlowNo);
	                }
            	}
                break;
            case 4:
            	appHeader.setProperty("MXSD_7", "10");
                 break;
            // Case 2 has no break, so after its block it continues into case 3 and gets the same
            // service-type tag.
            case 2:
                if (enabledFlowProcess && (postFlowNo == null || "".equals(postFlowNo))) {
	                String servicesysid = ClientTransLogFlownoCheck.getInstance().getServiceSysName(serviceid);
	                if (servicesysid != null && !"".equals(servicesysid)) {
	                    IFlownoProcess process = ClientTransLogFlownoCheck.getInstance().getSysInstance(servicesysid);
	                    if (process != null) {
	                        postFlowNo = process.process(data, context);
	                        if (postFlowNo == null) postFlowNo = "";    //设置为空
	                        context.setDelocalizedValue("postFlowNo", postFlowNo);
	                        appHeader.setProperty("MXSD_6", postFlowNo == null ? "" : postFlowNo);
	                    }
	                }
                }
            case 3:           	
                // The service type comes from the deployed service cell registered under the
                // resolved service id.
                IServiceCell cell = LscManagerContainer.getInstance().getSrvCell(serviceid);
                ServiceType stype = (ServiceType)cell.getServiceProperty("serviceType");
                //判断是否代理组件的子SERVICE
                if(isSubService(serviceid,context)){
                	appHeader.setProperty("MXSD_7", "3");
                }else{
                	appHeader.setProperty("MXSD_7", stype == ServiceType.BUSINESS ? "1" : "2");
                }
              break;
            default:
                log.error("Invalid flow step: " + flowStep);
                break;
        }
        byte[] body = null;
        // body starts as null and stays null unless the journal configuration asks for the message
        // content.
        body = _checkBody(data, context, flowStep, appHeader, body);
        ContainerConfig cc = ContainerConfig.getInstance();
        boolean isTransLogOpen ;
        // Steps 1 and 2 (before the watershed) follow the pre-log switch. Steps 3, 4 and any other
        // value follow the post-log switch.
        if (flowStep != 1 && flowStep != 2){
        	 isTransLogOpen = cc.isPostLogOpen();
        }else {
          isTransLogOpen = cc.isPreLogOpen();      	
        }
        
        if (log.isDebugEnabled()) {
            log.debug("flowStep = " + flowStep);
            log.debug("isPreLogOpen = " + cc.isPreLogOpen());
            log.debug("isPostLogOpen = " + cc.isPostLogOpen());
        }
        
        if (isTransLogOpen) {
            // The body may be null here; the header is still queued.
            JournalLogMemoryQSender.getInstance().sendJournalLog(body, appHeader);
        }
        return data;
    }

    /**
     * 检查是否需要记录正文
     */
    private byte[] _checkBody(IServiceDataObject data, IBaseContext context, int flowStep, Properties appHeader, byte[] body) throws IOException {
        // record log msg if necessary.
        if (recordMsgCheck(appHeader)) {
            // Reached only when recordMsgCheck returned true. That call has also already set
            // MXSD_r and MXSD_s on the header.
            body = _recordMsgContent(data, context, flowStep,appHeader);    //根据配置记录消息体
        }
        return body;
    }

    /**
     * 记录消息内容，如果是sdo则执行sdo转换
     */
    private byte[] _recordMsgContent(IServiceDataObject data, IBaseContext context, int flowStep, Properties appHeader) throws IOException {
        byte[] body;
        // 判断直通
        String flowname = context.getDelocalizedValue("flowname");
        // For a pass-through flow, the raw original object is serialized and MXSD_type is set to
        // originaldata, without reading the per-component attribute.
        if (AdaptorHelper.checkThrough(flowname)) {
            // 直通标识 - 发送二进制
            Object originalData = context.getLocalizedValue("originalData");
            body = (originalData == null) ? null : ObjectHelper.objectToByteArray(originalData);
            appHeader.setProperty("MXSD_type", "originaldata");
        } else {
            IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowname);
            // The attribute is looked up for the component id held in the context's currentid.
            String sendSDOTag = flow.getAttribute().getSpecificAttr((String) context.getLocalizedValue("currentid"), _sendSDO);

            if (log.isDebugEnabled()) {
                log.debug("SendSDO attribute is [" + sendSDOTag + "]");
            }

            appHeader.setProperty("MXSD_type", "sdo");
            boolean sendSDO = true;
            // The attribute form is "request,response". For example, with "true,false", steps 1
            // and 2 log SDO and steps 3 and 4 log original data. Without a comma, sendSDO stays
            // true.
            int index = (sendSDOTag == null) ? -1 : sendSDOTag.indexOf(",");
            if (index != -1) {
                if (flowStep == 1
                        || flowStep == 2) {
                    sendSDO = "true".equalsIgnoreCase(sendSDOTag.substring(0, index));
                } else {
                    sendSDO = "true".equalsIgnoreCase(sendSDOTag.substring(index + 1));
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Start to send " + (sendSDO ? " SDO..." : " original data..."));
            }
            if (sendSDO) {
                // SDO bodies are produced by the SDO helper's save with a conversion header built
                // from the context. A null data object gives a null body.
                body = (data == null) ? null : DataFactory.getSDOHelper().save(data, AdaptorHelper.makeSDOConvertHeader(context));
                appHeader.setProperty("MXSD_type", "sdo");
            } else {
               Object originalData = context.getLocalizedValue("originalData");
               body = originalData == null ? null : ObjectHelper.objectToByteArray(originalData);
                appHeader.setProperty("MXSD_type", "originaldata");
            }
        }
        return body;
    }
    
    /**
     * 按流水分类配置，把可选字段(MXSD_OPT_)和扩展字段(MXSD_EXT_)从context取值写入报文头
     */
    private void processHeader(IBaseContext context,Properties appHeader){
    	String flowname = context.getDelocalizedValue("flowname");
    	JournalClassifyFlowConfig classify = JournalClassifyFlowConfig.getInstance();
    	// The classification map for the flow holds the optional field names under key "2" and the
    	// extension field names under key "4". A missing list is treated as empty.
    	Map map = classify.getClassify(flowname);
    	if(map!=null){
    		List<String> opt = (List<String>)map.get("2")==null?new ArrayList<String>():(List<String>)map.get("2");    		
    		List<String> ext = (List<String>)map.get("4")==null?new ArrayList<String>():(List<String>)map.get("4");
    		String value = null;
    		String tempkey = null;
            for(String key : opt){
                // The serviceFlow option reads ESBServiceFlowNo instead of a context key of that
                // name and is written as MXSD_OPT_SERVICEFLOW.
                if(key.equals("serviceFlow")){
                	//直接取全局的ESBServiceFlowNo 
                	tempkey = "ESBServiceFlowNo";
                	value =   context.getDelocalizedValue(tempkey)==null?"":context.getDelocalizedValue(tempkey);
                	// Optional keys are upper-cased after the prefix, and context values that are
                	// missing become empty strings.
                	appHeader.setProperty("MXSD_OPT_"+key.toUpperCase(), value);
                }else{
                  	value=context.getDelocalizedValue(key)==null?"":context.getDelocalizedValue(key);
        			appHeader.setProperty("MXSD_OPT_"+key.toUpperCase(), value);
                }

            }
            
            for(String key : ext){
                value = context.getDelocalizedValue(key)==null?"":context.getDelocalizedValue(key);
    			// Extension keys keep their original case, for example "abc" becomes MXSD_EXT_abc.
    			appHeader.setProperty("MXSD_EXT_"+key, value);
            }
       }
    }
    
    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
	      // Without a license that allows journaling, the call only prints a notice and passes
	      // data through untouched.
	      if (LicenseChecker.getLicenseInfo() == null || LicenseChecker.getLicenseInfo().isCanRunWithJournal() == false) {
	            System.out.println("您当前license限制流水功能不允许使用");
	            return data;
	      }
        TimeUtil tu = null;
        if (log.isInfoEnabled()) {
            // The timer is created only when info logging is on, and the closing block checks the
            // same level before using it.
            tu = new TimeUtil();
            tu.startRec();
        }

      String channelFlow = context.getDelocalizedValue("immuneChannelid");
      String location = ESBConfig.getConfig().getProperty("com.renribex.esb.client.location");
      // location must be non-null; otherwise this line throws.
      if(location.equals("local_in")&& "Channel_PublicService".equals(channelFlow)){
	    	 return data;
	      }
        int currentStep = -1;
        try {
            // The step index is required. A missing or non-numeric currentStep is logged and the
            // data is returned without journaling.
            currentStep = Integer.parseInt(context.getLocalizedValue("currentStep").toString());
        } catch(Exception e) {
            log.error("Analyzing flow step failed, caused by invalid localized 'currentstep' property ", e);
            return data;
        }

        // Defaults to step 4, which stays in place for any node type other than inbound or
        // outbound.
        int flowStep = 4;
        String fn = context.getDelocalizedValue("flowname");
        String immuneServiceId = context.getDelocalizedValue("immuneServiceid");
        try{
        	IAdaptorFlow flow = null;
        	// The flow object is assigned inside the condition. A null flow name or an unknown
        	// flow aborts journaling through the catch below.
        	if (fn == null || (flow = AdaptorFlowConfig.getInstance().getFlow(fn)) == null) {
        		throw new Exception("Can not find adaptor flow, invoke FlowLogService failed");
        	}
        	// Steps before the flow's watershed are request-side. For example, with watershed 3 on
        	// an inbound node, currentStep 1 gives step 1 and currentStep 5 gives step 4. On an
        	// outbound node the same values give steps 2 and 3.
        	switch(ESBConfig.getConfig().getNodeType()) {
        	case ContainerConstants.ESB_IN_NODE:
        		if (currentStep < flow.getWaterShed()) flowStep = 1;
        		else flowStep = 4;
        		break;
        	case ContainerConstants.ESB_OUT_NODE:
        		if (currentStep < flow.getWaterShed()) flowStep = 2;
        		else flowStep = 3;
        		break;
        	default:
        		break;
        	}
        } catch(Exception e) {
            log.error("Locate flow step failed!", e);
            return data;
        }        

        String key = "";
        switch(flowStep) {
            case 1: 
                key = "JTimeStamp1"; break; // Client1
            case 2:
                key = "JTimeStamp2"; break; // Cover1
            case 3:
                key = "JTimeStamp3"; break; // Cover2
            case 4:
                key = "JTimeStamp4"; break; // Client2
            default: ;
        }
        long currTime = System.currentTimeMillis();
        // Client steps 1 and 4 store their timestamp plainly. Outbound steps 2 and 3 store theirs
        // as a return variable so it travels back with the response.
        if(flowStep != 2 && flowStep != 3){
        	context.setDelocalizedValue(key,currTime+"");
        }
        else{
        	//这里是判断serviceid是否和currentserviceid相同，来判断是子service还是代理组件本身service
        	if(isSubService(immuneServiceId,context)){
        		// A proxy sub-service also gets the client-side stamp (1 for step 2, 4 for step
        		// 3), because it is also journaled as a virtual client step below.
        		if(flowStep == 2) ((ITransferableContext) context).setDelocalizedValue("JTimeStamp1",currTime+"");
            	else ((ITransferableContext) context).setDelocalizedValue("JTimeStamp4",currTime+"");
        	}
        	((ITransferableContext) context).setDelocalizedValue(key,currTime+"",PropertyType.RETURNVAR);
        }
        
        //Flowno set
        try {
        	//控制总开关
            String isEsbtranslog = ESBConfig.getConfig().getProperty("esb.container.translog");
            // Journaling runs only when the esb.container.translog property exists; its value is
            // only logged.
            if (isEsbtranslog != null) {
                if (log.isDebugEnabled()) log.debug("esb.container.translog: " + isEsbtranslog);
                switch(flowStep) {
                case 2:
                case 3:
                	ServiceType stype = (ServiceType)context.getLocalizedValue("servicetype");
                	if(isSubService(immuneServiceId, context)){
                		// For a proxy sub-service, a fresh pooled context receives a full copy of
                		// the current context. It is then recast as coming from a virtual channel
                		// named "ProxyService-" plus the current proxy service id.
                		IBaseContext targetContext = ScliteFactory.getContextPool().create() ;
                		ContextBuildHelper.fullCopyContext(context,targetContext);
        				String currentProxyServiceId = context.getDelocalizedValue("CURRENT_PROXYSERVICE");
        				String virtualChannelName = "ProxyService-" + currentProxyServiceId;
                		switch(flowStep) {
                			case 2:
                			case 3:
                				// Step 2 is mirrored as client step 1 and step 3 as client step 4,
                				// so the sub-service call also gets a client-side journal entry.
                				int omitStep = flowStep == 2? 
                						1:
                							4;
                				//channel set
                				((ITransferableContext) targetContext).removeDelocalizedValue("immuneChannelid");
                				((ITransferableContext) targetContext).removeDelocalizedValue("LogicChannel");
                				((ITransferableContext) targetContext).removeDelocalizedValue("realChannel");
                				((ITransferableContext) targetContext).setDelocalizedValue("immuneChannelid", virtualChannelName, PropertyType.CONSTANT);
                				((ITransferableContext) targetContext).setDelocalizedValue("LogicChannel", virtualChannelName, PropertyType.CONSTANT);
                				((ITransferableContext) targetContext).setDelocalizedValue("realChannel", virtualChannelName, PropertyType.CONSTANT);
                				sendJournal( data, targetContext,omitStep);
                				// From here the copied context, with the virtual channel, is used
                				// for the step 2 or 3 journal. The uuid reset below is skipped for
                				// this case.
                				context = targetContext;
                				break;
                               default:
                                   break;
                		}
                		break;
                	}
                	// For a call that is not a sub-service, the unique and service flow numbers
                	// are both reset to this call's uuid before journaling.
                	String uuid = context.getDelocalizedValue("uuid");
                    context.setDelocalizedValue("UniqueFlowNo", uuid);
                    context.setDelocalizedValue("ESBServiceFlowNo", uuid);
                    if(stype == ServiceType.PROXY){
                    	((ITransferableContext) context).setDelocalizedValue("Flow_ExParNum", uuid, PropertyType.PGLOBALVAR);
                        context.setDelocalizedValue("Flow_SetExParNum", "true");
                    }
                    break;
                default:
                   String uuid1 = context.getDelocalizedValue("uuid");
                    context.setDelocalizedValue("UniqueFlowNo", uuid1);
                    context.setDelocalizedValue("ESBServiceFlowNo", uuid1);
                    break;
                }
                try {
                    // Journal failures, including missing flag or location configuration, are only
                    // logged, so the service call itself continues.
                    data = sendJournal( data, context, flowStep);
                } catch(Exception e) {
                    log.error("流水记录失败", e);
                }
            } else {
                if (log.isInfoEnabled()) log.info("流水日志功能未启用");
            }
       } catch (Exception e) {
    	   e.printStackTrace();
       }

        if (log.isInfoEnabled()) {
            tu.endRec();
            log.info(tu.output("流水服务 "));
        }
        return data;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() throws ServiceMaintainException {
        started = true;
    }

    @Override
    public void stop() throws ServiceMaintainException {
        started = false;
    }


    /**
     * Chooses the flag and location settings for the channel and service. Lookup order is
     * "channel:service", then "channel:all", then "all:service", then "all:all". For example,
     * channel C1 and service S1 try "C1:S1" first. The location is always read from the same key
     * the flag was found under.
     */
    private boolean recordMsgCheck(Properties appHeader) {
        IJournalServiceConfig jsc = JournalServiceConfig.getConfig();
        Properties flowFlags = jsc.getFlowFlags();
        Properties flowLocs = jsc.getFlowLocs();
        String channelId = appHeader.getProperty("MXSD_9");
        String serviceId = appHeader.getProperty("MXSD_c");
        String flowFlag = "";
        String flowLoc = "";
        if ((flowFlag = flowFlags.getProperty(channelId + ":" + serviceId)) != null) {
            flowLoc = flowLocs.getProperty(channelId + ":" + serviceId);
        } else if ((flowFlag = flowFlags.getProperty(channelId + ":all")) != null) {
            flowLoc = flowLocs.getProperty(channelId + ":all");
        } else if ((flowFlag = flowFlags.getProperty("all:" + serviceId)) != null) {
            flowLoc = flowLocs.getProperty("all:" + serviceId);
        } else {
            flowFlag = flowFlags.getProperty("all:all");
            flowLoc = flowLocs.getProperty("all:all");
        }

        if (log.isDebugEnabled()) {
            log.debug("流水参数，flowFlag=" + flowFlag + " flowLoc=" + flowLoc);
        }
        // Throws when either the flag or the location is missing, including a flag with no
        // matching location entry.
        if (flowFlag == null || flowLoc == null) {
            throw new IllegalArgumentException("flowFlag和flowLoc不能同时为空");
        }

        //set flag/loc
        appHeader.setProperty("MXSD_r", flowFlag);
        appHeader.setProperty("MXSD_s", flowLoc);

        // MXSD_r and MXSD_s are written before the decision, so they appear in the header whether
        // or not the body is recorded.
        return recordMsgBody(flowFlag, appHeader);
    }

    /**
     * Gate for logging bodies on errors. It returns false, so only a leading '1' in the flag leads
     * to a recorded body.
     */
    private boolean shouldRecordMsgOnError(){
    	return false;
    }

    private boolean recordMsgBody(String flowFlag, Properties appHeader) {
        if (flowFlag == null)
            return false;
        // Only the first character of the flag is examined. '1' records the body and '3' does not.
        // An empty flag would throw here.
        char b = flowFlag.charAt(0);
        switch (b) {
            case '3':
                return false;
            case '1':
                return true;
            default:
                // MXSD_h is "0" when an error code was present, as set in processReqHeader.
                if ( shouldRecordMsgOnError() && appHeader.getProperty("MXSD_h").equals("0") )
                    return true;
                return false;
        }
    }
    
	/**
	 * Treats the call as a proxy sub-service when either proxy_current_service or
	 * CURRENT_PROXYSERVICE is set and differs, ignoring case, from the given service id. If
	 * neither is set, the result is false.
	 */
	private boolean isSubService(String immuneServiceId,IBaseContext context){
	    String currentServiceId = context.getDelocalizedValue("proxy_current_service");
	    String currentProxyServiceId = context.getDelocalizedValue("CURRENT_PROXYSERVICE");
	    if(currentServiceId!=null&&!immuneServiceId.equalsIgnoreCase(currentServiceId)){
    	//代理组件的子service
    		return true;
	    }
	   //全局变量发生了变化，该次交易为子service
	   if(currentProxyServiceId!=null&&!immuneServiceId.equalsIgnoreCase(currentProxyServiceId)){
		   return true;
	   }
	   return false;
    }
}
