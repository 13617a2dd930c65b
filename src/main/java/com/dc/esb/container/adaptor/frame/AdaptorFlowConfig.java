/*
 * Keeps the set of adaptor flows in step with an XML flows file. Each flow read from the file
 * becomes a chain of rafts plus attributes and is checked against a validation rule. It is then
 * stored in the shared adaptor frame and mirrored into an in-memory FlowsDocument. The frame's
 * flow map is the live registry, while doc is the copy that save() writes to the autobak file.
 * registerFlow chooses between add and update, an update deletes and then re-adds, and every
 * delete also drops the flow from doc. refresh() reloads the file and deletes flows that were
 * loaded before but are now gone.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.util.file.AbstractFileRefresher;
import com.dc.esb.container.util.file.AsynFileSaver;
import com.dc.esb.container.util.file.FileRefreshTrigger;
import com.dc.esb.container.util.file.RefresherMonitor;
import com.dc.esb.container.util.file.XMLBeanFileStoreHandler;
import com.dc.esb.xmlbean.adaptor.flow.FlowsDocument;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class AdaptorFlowConfig extends AbstractFileRefresher {
	
	private static AdaptorFlowConfig instance = null;	
	
	   private ServiceContainer serviceContainer = ServiceContainer.getInstance();
	   private static String DEFAULT_BUDINESS_SERVICE = "com.dc.esb.container.service.DefaultBusinessService";
	   private static MyLog log = MyLogHelper.getFactory().getLog(AdaptorFlowConfig.class);
	    private FlowsDocument doc = null;
	    private String adaptorPath = ContainerConfig.getInstance().getAdapterPath();
	    /**
	     * Flow file that the refresh trigger watches, and the one loadFromLocal reads when
	     * esb.management is true.
	     */
	    private String adaptorFlowXML = adaptorPath + File.separator + "adaptorFlow.xml";
		private String adaptorPathAutobak = adaptorPath +File.separator+"autobak";
		/**
		 * Copy that save() always writes to, and the file loadFromLocal reads when esb.management
		 * is false.
		 */
		private String adaptorFlowXMLAutobak = adaptorPathAutobak + File.separator + "adaptorFlow.xml";
	    /**
	     * Separates an attribute owner from its key: "http~timeout" is key timeout owned by http,
	     * and owner common (any case) marks a common attribute.
	     */
	    private static final String _joint = "~";
	    private static final String _common = "common";
	   private IAdaptorFrame frame = null;
	   private XmlOptions xmlop = new XmlOptions().setSavePrettyPrint().setUseDefaultNamespace();

	   /**
	    * Names of the flows read from the local file during the last load; refresh() compares this
	    * set across reloads to find flows removed from the file.
	    */
	   private Set<String> localRegistered = new HashSet<String>();
	   /**
	    * Templates looked up by name when a flow in the file names a template instead of listing
	    * its own services.
	    */
	   private Map<String, Template> templates = new HashMap<String, Template>();
	   /**
	    * Named bundle of services, validation rule and attributes that several flows can share.
	    */
	   private class Template {
	    	private String name = null;
	    	private String validate = null;
	    	private IAdaptorFlowRaft[] services = null;
	    	private Properties attributes = null;
	    	Template(String name, String validate, IAdaptorFlowRaft[] services
	    			, Properties attributes) {
	    		this.name = name;
	    		this.validate = validate;
	    		this.services = services;
	    		this.attributes = attributes;
	    	}
	    	String getName() { return name;}
	    	String getValidate() { return validate;}
	    	IAdaptorFlowRaft[] getServices() { return services;}
	    	Properties getAttributes() { return attributes;}
	    	/**
	    	 * True when no rule is set; otherwise asks AdaptorValidateConfig whether the service
	    	 * ids, in order, match the rule, and a thrown exception counts as no match.
	    	 */
	    	boolean isValidate() {
	    		if (validate != null && !validate.equals("")) {
	    		String[] sids = new String[services.length];
	    		for (int i = 0; i < services.length; i ++)
	    			sids[i] = services[i].getName();
	    		boolean result = false;
	    		try{
	    		 result = AdaptorValidateConfig.getInstance().isMatched(validate, sids); 
	    		} catch (Exception e){
	    			e.printStackTrace();
	    		}
				
	    		return result;
	    		}
	    		else return true;
	    	}
	    }
	   /**
	    * Decides whether deleteFlow also removes the flow's service from the ServiceContainer,
	    * which happens on an outbound node only.
	    */
	   private int nodeType = ESBConfig.getConfig().getNodeType();
	
	   public static AdaptorFlowConfig getInstance() {
			// Locks on the class on every call, so two threads cannot build two instances.
			synchronized (AdaptorFlowConfig.class) {
				if (instance == null)
					instance = new AdaptorFlowConfig();
			}
			return instance;
	   }

	   private AdaptorFlowConfig() {
		   // 一个框架实例处理所有参与适配的流程
		   frame = AdaptorFactory.getAdaptorFrame();
		   // Starts with an empty flows element, so addSave and deleteSave can call doc.getFlows()
		   // before anything is loaded.
		   newDocument();
		   ((FileRefreshTrigger)getRefreshTrigger()).setFile(
				   new File(adaptorFlowXML));
		   // Registration comes last, after frame and doc are set, because refresh() uses both.
		   RefresherMonitor.getInstance().register(this);

	   }

       /**
        * Replaces an existing flow of the same name, otherwise adds it; in either case a failed
        * validation throws ConfigException.
        */
       public void registerFlow(String flowname, IAdaptorFlowRaft[] rafts, String validate
       		, Properties flowAttributes)
            throws ConfigException {
    		if (hasFlow(flowname))
    			updateFlow(flowname, rafts, validate, flowAttributes);
    		else
    			addFlow(flowname, rafts, validate, flowAttributes);
    	}
       
       /**
        * Variant that takes the validation rule and attributes configured for this flow name in
        * AdaptorAttrConfig.
        */
       public void registerFlow(String flowname, IAdaptorFlowRaft[] rafts)
       throws ConfigException {
   		Properties attrs = AdaptorAttrConfig.getInstance().getAttributes(flowname);
   		String validation = AdaptorAttrConfig.getInstance().getValidation(flowname);
   		registerFlow(flowname, rafts, validation, attrs);
       }

       /**
        * Unknown names are ignored. Removes the flow from the frame, then from doc, which saves,
        * and on an outbound node also removes the service of the same name.
        */
       public void deleteFlow(String flowname) throws ConfigException {
		if (log.isDebugEnabled())
			log.debug("Delete the flow: " + flowname);
		if (!hasFlow(flowname))   return;

		frame.setAdaptorFlow(flowname, null);
		deleteSave(flowname);

		if(ContainerConstants.ESB_OUT_NODE == nodeType)
		   serviceContainer.removeService(flowname);
	}
       
       /**
        * Removes only the first flow element whose name matches and saves once; if none matches,
        * nothing is written.
        */
       private void deleteSave(String flowname) {
    		FlowsDocument.Flows.Flow[] flowArray = doc.getFlows().getFlowArray();
    		if (flowArray != null && flowArray.length > 0) {
    			int index = 0;
    			for (FlowsDocument.Flows.Flow flow : flowArray) {
    				if (flowname.equals(flow.getName())) {
    					doc.getFlows().removeFlow(index);
    					save();
    					return;
    				}
    				index++;
    			}     
    		}
    	}
       
       /**
        * Looks in the frame's live map, not in doc, so a flow counts only once addFlow has put it
        * in the frame.
        */
       public boolean hasFlow(String flowname) {
		return frame.getAdaptorFlow().containsKey(flowname);
       }

    	public IAdaptorFlow getFlow(String flowname) {
    		return frame.getAdaptorFlow().get(flowname);
    	}
    	
    	public HashMap<String, IAdaptorFlow> getAllFlows() {
		return frame.getAdaptorFlow();
	}

       /**
        * The file is chosen by esb.management, which defaults to true: true means adaptorFlow.xml,
        * false means the autobak copy.
        */
       public void loadFromLocal() throws ConfigException {
    		File flowFile = null;
    		String esb_management = ESBConfig.getConfig().getProperty("esb.management", "true");
    		if (esb_management != null && esb_management.equalsIgnoreCase("true"))
    			flowFile= new File(adaptorFlowXML);
    		else if (esb_management != null && esb_management.equalsIgnoreCase("false"))  {
    			flowFile= new File(adaptorFlowXMLAutobak);
    		}
    	try{
    		// A missing file is not an error; only a debug line is logged.
    		if(flowFile.exists()){
    			if(log.isInfoEnabled())
    				log.info("Start to load adaptor from local file " + adaptorFlowXML);
		  // This local variable hides the field doc; the parsed file is only read, and the field
		  // is rebuilt through registerFlow and addSave.
		  FlowsDocument doc = FlowsDocument.Factory.parse(flowFile);
		   if(log.isDebugEnabled())
			   log.debug(doc.xmlText());
		   FlowsDocument.Flows.Flow[] flowArray = 
			   doc.getFlows().getFlowArray();
		   
		   if (flowArray != null) {
		      for (FlowsDocument.Flows.Flow flow : flowArray) {
				// Errors are caught per flow, so one bad flow, for example one with no services
				// rejected by drawoutRafts, is skipped and the rest still load.
				try {
					String flowname = flow.getName();
					// Only names in localRegistered are candidates for removal in refresh(); a
					// flow is added before it registers, so a flow still in the file is kept.
					localRegistered.add(flowname);
// 模板(template)流程定义
					String templateName = flow.getTemplate();
					if (templateName != null && !templateName.equals("")) {
					Template templ = templates.get(templateName);
					if (templ == null) {
						if (log.isErrorEnabled())
							log.error("Can not find template named '" + templateName
									+ "', register adaptor flow failed!");
						continue; // Next flow
					}
					if (log.isDebugEnabled())
						log.debug("Register flow '" + flowname + "' by using template '"
								+ templateName + "'"); 
					registerFlow(flowname, templ.getServices(),
							templ.getValidate(), templ.getAttributes());
					// A template flow takes its services, rule and attributes from the template
					// and ignores any given in its own element.
					continue;
					}
// 普通(common)流程定义
				String validate = flow.getValidate();
				IAdaptorFlowRaft[] rafts = drawoutRafts(flow);
				Properties attributes = drawoutAttrs(flow);
				// Because && binds tighter than ||, non-null attributes alone are enough to use
				// the file's values; with no rule and no attributes, the values from
				// AdaptorAttrConfig are used.
				if (validate != null && validate.length() > 0 || attributes != null)   {
					registerFlow(flowname, rafts, validate, attributes);
				}
				else
			       registerFlow(flowname, rafts);
				} catch (Exception e) {
					e.printStackTrace();
				}
			  }
			// Writes doc once after all flows are processed, because addSave itself does not save.
			save();
		  }
		}else if(log.isDebugEnabled())
			log.debug("Can not find file " + adaptorFlowXML);
    	}catch (Exception e){
    		// Failures outside the per-flow loop, such as a parse error, are wrapped in
    		// ConfigException.
    		throw new ConfigException(e);
    	}
       }
       
       /**
        * Validates, builds the flow object, files its attributes, puts it in the frame and records
        * it in doc; if validation fails, nothing changes.
        */
       private void addFlow(String flowName, IAdaptorFlowRaft[] rafts, String validate
       		, Properties attributes) throws ConfigException {
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer("[ ");
			for (IAdaptorFlowRaft raft : rafts) {
				sb.append(raft.getName()).append(" ");
			}
			sb.append("], with attributes " + attributes);
			log.debug("Register a new flow: " + flowName + " = "
					+ sb.toString());
		}
		if (!checkAdaptorTemplate(validate, rafts))
			throw new ConfigException("This flow[" + flowName + "] failed to pass validation"
					+ ", register flow  failed!");
		IAdaptorFlow flow = AdaptorFactory.newAdaptorFlow();
		flow.setNodeServices(flowName, rafts);
		AdaptorFlowAttr flowAttr = (AdaptorFlowAttr) flow.getAttribute();
		if (attributes != null && attributes.size() > 0) {
			// Keys without ~ are common attributes; "common~x" becomes common attribute x, and
			// "http~timeout" sets timeout for owner http.
			for (Object obj : attributes.keySet()) {
				String key = String.valueOf(obj);
				int index = key.indexOf(_joint);
				if (index == -1)
					flowAttr.setCommonAttr(key, String.valueOf(attributes.get(key)));
				else {
					String pre = key.substring(0, index);
					if (_common.equalsIgnoreCase(pre))
						flowAttr.setCommonAttr(key.substring(index + 1), String
								.valueOf(attributes.get(key)));
					else
						flowAttr.setSpecificAttr(pre, key.substring(index + 1),
								 String.valueOf(attributes.get(key)));
				}
			}
		}
		// The frame is updated before doc, so hasFlow sees the flow even though the file is
		// written only on a later save().
		frame.setAdaptorFlow(flowName, flow);
		addSave(flowName, rafts, validate, attributes);
	}
       
       /**
        * Replaces any element of this name by removing the first match and appending a new one, so
        * an updated flow moves to the end of the file.
        */
       private void addSave(String flowName, IAdaptorFlowRaft[] rafts,
    		   String validate, Properties attributes ) {
 		   FlowsDocument.Flows.Flow [] flowArray = doc.getFlows().getFlowArray();
 		   int index = 0;
 			   for (FlowsDocument.Flows.Flow at : flowArray) {
 				   if(flowName.equals(at.getName())){
 					   doc.getFlows().removeFlow(index);
 					   break;
 				   }
 				   index++;
 			   }
 		   FlowsDocument.Flows.Flow flow = doc.getFlows().addNewFlow();
 		   flow.setName(flowName);
 		   fillinFlow(flow, rafts);
 		   fillinAttr(flow, attributes);
 	   }
       
       private void fillinFlow(FlowsDocument.Flows.Flow ft,IAdaptorFlowRaft[] rafts){
    	   for (IAdaptorFlowRaft raft : rafts) {
    		   	FlowsDocument.Flows.Flow.Service st = ft.addNewService();
				st.setId(raft.getName());
				// The raft attribute is stored as text; a missing attribute is written as "null",
				// which drawoutRafts reads back as false.
				st.setForcedExec(String.valueOf(raft.getAttribute("forcedExec")));
	   		}	   
       }
       
       /**
        * Writes one attribute element per property, splitting "owner~key" into owner and key; a
        * common~ prefix is kept as owner common, which drawoutAttrs joins back into the same key.
        */
       private void fillinAttr(FlowsDocument.Flows.Flow ft,Properties flowAttributes){
    	   if(flowAttributes!=null){
	    	   FlowsDocument.Flows.Flow.Attributes  newAttrs = ft.addNewAttributes();
	    	   for(Object key: flowAttributes.keySet() ){
	    		   FlowsDocument.Flows.Flow.Attributes.Attribute newAttr = newAttrs.addNewAttribute();
	    		   String strKey = (String)key;
	    		   int index = strKey.indexOf("~");
	    		   if(index==-1){
	    			   newAttr.setKey(String.valueOf(key));
	    		   }else{
	    			   String ower = strKey.substring(0,index);
	    			   String reallyKey = strKey.substring(index+1);
	    			   newAttr.setOwner(ower);
	    			   newAttr.setKey(reallyKey);
	    		   }
	    		   newAttr.setValue(String.valueOf(flowAttributes.get(key)));
	    	   }
    	   }
       }
       
       /**
        * Validates before deleting, so a flow that fails validation keeps its old definition;
        * deleteFlow then saves doc and, on an outbound node, removes the service before addFlow
        * re-adds the flow.
        */
       private void updateFlow(String flowname, IAdaptorFlowRaft[] rafts
       		, String validate, Properties flowAttributes) throws ConfigException {
    		if (log.isDebugEnabled())
    			log.debug("Update the flow: " + flowname);
    		if (!checkAdaptorTemplate(validate, rafts))
    			throw new ConfigException("This flow[" + flowname + "] failed to pass validation"
    					+ ", register flow  failed!");
    		deleteFlow(flowname);
    		addFlow(flowname, rafts, validate, flowAttributes);
    	}
       
       /**
        * Despite the parameter name, receives the flow's validation rule. Passes when validation
        * is switched off or no rule is given; with a rule, an empty raft list fails, and otherwise
        * the service ids in order must match.
        */
       private boolean checkAdaptorTemplate(String templateName, IAdaptorFlowRaft[] rafts) {
       	if (!ContainerConfig.getInstance().isUseAdaptorValidation())
       		return true;
       	if (templateName == null || "".equals(templateName)) return true;
       	if (rafts == null || rafts.length == 0) return false;
		String[] sids = new String[rafts.length];
		for (int i = 0; i < rafts.length; i ++)
			sids[i] = rafts[i].getName();	
       	return AdaptorValidateConfig.getInstance().isMatched(templateName, sids);
       }
       
		private void newDocument() {
			doc = FlowsDocument.Factory.newInstance();
			doc.addNewFlows();
		}
		
		public void save() {
			File autobakDir = new File(adaptorPathAutobak);
			if(!autobakDir.exists()||!autobakDir.isDirectory())
				autobakDir.mkdirs();
			// 保存副本，异步写入时不受后续修改影响
			XmlObject copy = doc.copy();
			AsynFileSaver.getInstance().save(new XMLBeanFileStoreHandler(
					adaptorFlowXMLAutobak, copy));
		}
		
		/**
		 * Returns null, not an empty Properties, when the flow has no attributes; loadFromLocal
		 * relies on that null to fall back to AdaptorAttrConfig.
		 */
		private Properties drawoutAttrs(FlowsDocument.Flows.Flow flow) {
			FlowsDocument.Flows.Flow.Attributes attrs = flow.getAttributes();
			Properties result = null;
			if (attrs != null) {
				
			FlowsDocument.Flows.Flow.Attributes.Attribute [] attrArray = 
				attrs.getAttributeArray();
			if (attrArray != null && attrArray.length > 0) {
				result = new Properties();
				for (FlowsDocument.Flows.Flow.Attributes.Attribute attr
						: attrArray) {
					String owner = attr.getOwner();
					// An attribute with no owner gives the bare key, which addFlow files as a
					// common attribute.
					result.setProperty(owner == null ? attr.getKey() : owner + _joint + attr.getKey(), attr.getValue());
				}
			}
			}
			return result;
		}
		
		/**
		 * Builds one new raft per service element, in file order; forcedExec is true only for the
		 * text "true" in any case, so a missing or other value gives false.
		 */
		private IAdaptorFlowRaft[] drawoutRafts(FlowsDocument.Flows.Flow flow) throws ConfigException {
			FlowsDocument.Flows.Flow.Service [] sts = flow.getServiceArray();
			if (sts == null || sts.length == 0)
				throw new ConfigException("No service array included in flow.");
			IAdaptorFlowRaft[] rafts = new IAdaptorFlowRaft[sts.length];
			for (int i = 0; i < rafts.length; i ++) {
				rafts[i] = AdaptorFactory.newRaft();
				rafts[i].setName(sts[i].getId());
				boolean forcedExec = Boolean.valueOf(sts[i].getForcedExec());
				if (forcedExec) rafts[i].setAttribute("forcedExec", new Boolean(true));
				else rafts[i].setAttribute("forcedExec", new Boolean(false));
			}
			return rafts;
		}

		/**
		 * Errors from the reload are printed and swallowed, and then no flow is deleted.
		 */
		@Override
		public void refresh() {
			try {
				// Takes a snapshot before reloading, because loadFromLocal adds to
				// localRegistered. The set is cleared first, so a flow dropped from the file is
				// missing from localRegistered after the reload.
				Set<String> localRegBak = new HashSet<String>(localRegistered);
				localRegistered.clear();
				this.loadFromLocal();
				// Example: before the reload the set is {A, B} and the file now holds only A, so B
				// is missing from the new set and gets deleted.
				for (String localFlow : localRegBak) {
					if (!localRegistered.contains(localFlow)) {
						deleteFlow(localFlow);
					}
				}
			} catch (ConfigException e) {
				e.printStackTrace();
			}
		}

}
