/*
 * Identifies a service by evaluating XPath rules against the raw message, parsed as XML with JDOM.
 * parser builds the document once through parseDoc, then walks the switch's cases. Each key is
 * "xpath=value", possibly several joined by the connector. Each XPath is compiled with all of the
 * switch's namespace prefixes, and the text or attribute value of its first selected node is
 * compared with the expected value. The first matching case returns its service name. Otherwise
 * the result is the text from the last mismatched single-rule case, or null.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.SwitchCase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class SoapOptionalMessageParser implements MessageParser {
	private final MyLog log = MyLogHelper.getFactory().getLog(SoapOptionalMessageParser.class);
	private static final String MATCHER = "=";

	@Override
	public String parser(IBaseContext context, IServiceDataObject data, SwitchCase switche) {
		Object obj = context.getLocalizedValue("originalData");
		String sid = null;
		
		String encode = switche.getEncode();
		
		Document jdoc = null;
		try {
			jdoc = parseDoc(obj, encode);
		} catch (JDOMException e) {
			log.error(e.getMessage(), e);
		}
		
		// An unparsable message, or input that is neither String nor byte[], returns null before
		// any case is tried.
		if(jdoc == null){
			return sid;
		}
		
	
		try {
			Map<String, String> cases = switche.getCases();
			Iterator it = cases.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, String> entryCase = (Entry<String, String>) it.next();
				String expression = entryCase.getKey();
				String targetName = entryCase.getValue();
				String connchar = switche.getConnchar();
				if(connchar != null && !connchar.equals("")){     //有连接符
					String[] expressionarray = expression.split(connchar);
					boolean isSuccess = false;
					for(String express : expressionarray){
						String[] exprs = express.split(MATCHER);
						if(exprs.length != 2){
							if(log.isErrorEnabled()){
								log.error("非法的表达式:"+express);
							}
							return null;
						}
						
						// A compile error here is a JDOMException, caught below, which ends the
						// search with whatever fallback was recorded so far.
						XPath xp = XPath.newInstance(exprs[0]);
						
						// Every configured prefix is registered on each compiled XPath, so the
						// switch must supply a namespace map.
						Iterator iter = switche.getNamespace().entrySet().iterator();
						while(iter.hasNext()){
							Entry entry = (Entry) iter.next();
							String key = (String) entry.getKey();
							String value = (String) entry.getValue();
							xp.addNamespace(key, value);
						}		
						
						Object o = xp.selectSingleNode(jdoc);
						// An absent node is skipped rather than failing the rule. "a=1" and "b=2"
						// with only a present and equal to 1 still match. A case whose nodes are
						// all absent never matches, because isSuccess stays false.
						if(o != null){
							String value = "";
							if(o instanceof Element){
								// Uses the element's direct text content; an empty element
								// yields "".
								value = ((Element) o).getText();
							}else if (o instanceof Attribute){
								value = ((Attribute) o).getValue();
							}else {
								// Other node types keep the value "". That can never match,
								// because a rule with an empty expected value fails the split
								// check.
								log.error("Unsupported type for "+exprs[0]);
							}
							String label = o == null ? "" : value; 
							if(exprs[1].equals(label)){
								isSuccess = true;
							}else{
								isSuccess = false;
								break;
							}
						}
					}
					if(isSuccess)
						return targetName;
				}else{   //无连接符
					String[] exprs = expression.split(MATCHER);
					if(exprs.length != 2){
						if(log.isErrorEnabled()){
							log.error("非法的表达式:"+expression);
						}
						return null;
					}
					
					XPath xp = XPath.newInstance(exprs[0]);

					Iterator iter = switche.getNamespace().entrySet().iterator();
					while(iter.hasNext()){
						Entry entry = (Entry) iter.next();
						String key = (String) entry.getKey();
						String value = (String) entry.getValue();
						xp.addNamespace(key, value);
					}
					
					Object o = xp.selectSingleNode(jdoc);
					if(o != null){
						String value = "";
						if(o instanceof Element){
							value = ((Element) o).getText();
						}else if (o instanceof Attribute){
							value = ((Attribute) o).getValue();
						}else {
							log.error("Unsupported type for "+exprs[0]);
						}
						String label = o == null ? "" : value; 
						if(exprs[1].equals(label)){
							// As in the connector branch, a match returns at once.
							return targetName;
						}else{
							// A mismatch records the node's text as the fallback. Only a later
							// match overrides it; otherwise the last recorded text is returned.
							log.debug("没有找到服务映射关系, 使用报文字段["+label+"]当服务名称");
							sid = label;
						}
					}
				}
				

			}
		} catch (JDOMException e1) {
			// XPath failures end the loop, and the fallback found so far is returned.
			if(log.isErrorEnabled()){
				log.error(e1.getMessage(), e1);
			}
		}
		return sid;
	}
	
	/**
	 * Builds the document from bytes. Strings are encoded with the given encoding and byte arrays
	 * are used directly. Other types, encoding failures and I/O errors give null, while malformed
	 * XML throws JDOMException to the caller.
	 */
	private Document parseDoc(Object obj, String encode) throws JDOMException{
		SAXBuilder sb = new SAXBuilder();
		// do not resolve external entities from incoming messages
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		byte[] bytes = null;
		
		if (obj instanceof String) {
			try {
				bytes = String.valueOf(obj).getBytes(encode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (obj instanceof byte[]) {
			bytes = (byte[]) obj;
		}

		Document doc = null;
		if (bytes != null) {
			try {
				doc = sb.build(new ByteArrayInputStream(bytes));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return doc;
	}
}
