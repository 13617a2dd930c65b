/*
 * Turns the flow XML of an adapter import into a list holding one AdapterModel. parse reads the
 * bytes stored under CONSTANT_XML and takes the root's flow element. For "add" it copies the
 * location, the flow type, each service with its parameters, and the flow-level parameters and
 * attributes into the model. For "del" only the project id and the name are kept, and any other
 * command gives an empty list. The svcType enum lists the service ids whose rule becomes the
 * model's identify rule.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.bean.ImportConstants;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.rest.model.AdapterAttribute;
import com.dc.esb.rest.model.AdapterModel;
import com.dc.esb.rest.model.AdapterParam;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AdapterFlowParser implements IParser {

	/**
	 * parse matches these names exactly against a service id; on a match that service's rule
	 * becomes the identify rule.
	 */
	public enum svcType
	{
		StoreForwardServiceIdentifyService,StoreForwardSystemIdentifyService,ServiceIdentify,SystemIdentify
	}
	@Override
	@SuppressWarnings("unchecked")
	public Object parse(ImportDataBean dataBean) throws Exception {
		String cmd = dataBean.getResourceCmd();
		Map<String, byte[]> in = dataBean.getIn();
		// Raw list; callers such as AddAdapterFlowOperator read the model at index 0.
		List returnObj = new ArrayList();
		AdapterModel serviceModel = new AdapterModel();
		// The parser has external entity and DTD loading turned off, so the uploaded XML is read
		// using only its own content.
		SAXReader	 reader=new SAXReader();
		// do not resolve external entities or DTDs from the uploaded XML
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		byte[] baseXml =   in.get(ImportConstants.CONSTANT_XML);
		Document doc = reader.read(new ByteArrayInputStream(baseXml));
		Element root = doc.getRootElement();
		// With no flow element, the attribute reads below throw NullPointerException out of parse.
		Element flow = root.element("flow");
		String name = "";
		String location ="";
		String flowType ="";
		name = flow.attributeValue("name");
		location = flow.attributeValue("location");
		flowType = flow.attributeValue("flowType");
		serviceModel.setProjectid(dataBean.getProjectid());
		serviceModel.setName(name);
		if ("add".equals(cmd)){
			// The location is upper-cased, e.g. "in" becomes "IN"; a flow with no location
			// attribute throws here.
			serviceModel.setType(location.toUpperCase());
			if ("protocolFlow".equals(flowType)){
				serviceModel.setProtocolAdapter(true);
			} else {
				serviceModel.setProtocolAdapter(false);
			}
			// Defaults to empty and is replaced when a service id matches svcType; if several
			// services match, the last one in document order wins.
			serviceModel.setIdentifyRuleid("");

			List<Element> services = flow.elements("service");
			List<AdapterParam> listParam = new ArrayList<AdapterParam>();
			for (Element svc : services) {
				AdapterParam adapterParam = new AdapterParam();
				String id = svc.attributeValue("id");
				String forcedExec = svc.attributeValue("forcedExec");
				String rule = svc.attributeValue("rule");
				adapterParam.setId(id);
				adapterParam.setAdapterType("OTHER");
				// Boolean.valueOf gives true only for "true" in any case; a missing or different
				// value gives false.
				adapterParam.setForcedExec(Boolean.valueOf(forcedExec));
				// The journal service's rule goes to the journal classify id and is never checked
				// against svcType.
				if (ImportConstants.CONSTANT_JOURNALLOGSERVICE.equals(id)){
					serviceModel.setJorunalClassifyid(rule);
				} else {
					for(svcType content : svcType.values() )
					{
						if (content.name().equals(id)){
							serviceModel.setIdentifyRuleid(rule);
						}
					}
				}
				// A service without a parameters element still gets an empty attribute list, not
				// null.
				Element params1 = svc.element("parameters");
				List<AdapterAttribute> l = new ArrayList<AdapterAttribute>();
				if (params1!=null){
					List<Element> params = params1.elements("parameter");
					for (Element p : params) {
						AdapterAttribute adapterAttr = new AdapterAttribute();
						String pName = p.attributeValue("name");
						String pValue = p.attributeValue("value");
						adapterAttr.setKey(pName);
						adapterAttr.setValue(pValue);
						l.add(adapterAttr);
					}
				}
				adapterParam.setAttribute(l);
				listParam.add(adapterParam);
			}
			serviceModel.setFlow(listParam);

			List<AdapterAttribute>  listAdapt = new ArrayList<AdapterAttribute>();
			if (flow.element("parameters")!=null){
				List<Element> attr = flow.element("parameters").elements("parameter");
				for(Element paramElement : attr){
					AdapterAttribute  ladapterAttrs = new AdapterAttribute();
					String pName = paramElement.attributeValue("name");
					String pValue = paramElement.attributeValue("value");
					ladapterAttrs.setKey(pName);
					ladapterAttrs.setValue(pValue);
					// Flow-level parameters are all owned by "common", while the attributes below
					// take their owner from the XML.
					ladapterAttrs.setOwner(ImportConstants.CONSTANT_ADAPTERFLOW_SCOPE_COMMON);
					listAdapt.add(ladapterAttrs);
				}
			}
			// Unlike parameters, the attributes element is required: without it this line throws
			// NullPointerException.
			List<Element> attr1 = flow.element("attributes").elements("attribute");
			for(Element attrElement:attr1){
				AdapterAttribute  ladapterAttrs = new AdapterAttribute();
				String key = attrElement.attributeValue("key");
				String value = attrElement.attributeValue("value");
				String owner = attrElement.attributeValue("owner");
				ladapterAttrs.setKey(key);
				ladapterAttrs.setValue(value);
				ladapterAttrs.setOwner(owner);
				listAdapt.add(ladapterAttrs);
			}
			serviceModel.setAttribute(listAdapt);
			returnObj.add(serviceModel);
		}else if (ImportConstants.CONSTANT_DEL.equals(cmd)){
			// The name was already set above, so a delete request carries only the project id and
			// the name.
			serviceModel.setName(name);
			returnObj.add(serviceModel);
		}
		// Any command other than add or del returns an empty list.
		return returnObj;
	}

}
