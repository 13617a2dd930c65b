/*
 * Static helpers that pull the rendered header or body bytes out of a parsed NormalXMLInput, or
 * join separate header and body parts into one request, plus a Tester that runs this round trip.
 */
package com.dc.esb.container.normal;

import com.renribex.impls.esb.ESBConfig;

import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;
import org.xml.sax.SAXException;

/**
 * xml格式输入报文工厂
 * 
 */
public class XMLInputFactory {
	/**
	 * 取出报文Header正文
	 * @param xmlInput
	 * @return
	 */
	public static byte[] getInputHeader(NormalXMLInput xmlInput) {
		// Needs a request that had a header, since getHeader is null otherwise; the returned bytes
		// include the root wrapper.
		return xmlInput.getHeader().getWholeContent();
	}

	/**
	 * 取出报文Body正文
	 * @param xmlInput
	 * @return
	 */
	public static byte[] getInputBody(NormalXMLInput xmlInput) {
		// Body bytes carry a declaration and the body element, with no root wrapper.
		return xmlInput.getBody().getWholeContent();
	}
	
	/**
	 * 封装Header和Body为xml格式输入报文正文
	 * @param header
	 * @param body
	 * @return
	 */
	public static byte[] getInputXML(NormalXMLInputHeader header, NormalXMLInputBody body) {
		// Only parts built from bytes have documents, so parts built from DOM nodes yield a root
		// with nothing inside.
		NormalXMLInput xml = new NormalXMLInput(header, body);
		return xml.getWholeContent();
	}

	static class Tester {
		public static void main(String[] args) throws UnsupportedEncodingException, DocumentException, SAXException {
			ESBConfig.setRoot("E:\\20130509\\SmartESB\\configs\\in_conf");
			String msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>  \n  <root>  \n                         <header>                               <header1>123</header1>\t\t\t       <header2>abc</header2>                           </header>                          <sdoroot>                               <field1>111</field1>\t\t\t       <field2>222</field2>                          </sdoroot>     </root>";

			// Validating mode needs a service.xsd file under the metadata directory of the
			// configured install root.
			NormalXMLInput input = new NormalXMLInput(msg.getBytes("utf-8"), true, "service");
			System.out.println("body-> \n" + input.getBody());
			System.out.println("header-> \n" + input.getHeader());
			// Round trip: the rendered part bytes are parsed again, so the new parts hold
			// documents that getWholeContent can read.
			NormalXMLInputHeader header = new NormalXMLInputHeader(input.getHeader().getWholeContent());
			NormalXMLInputBody body = new NormalXMLInputBody(input.getBody().getWholeContent());
			// This instance has no original bytes, so its toString rebuilds the request from the
			// two parsed parts.
			System.out.println("input -> \n" + new NormalXMLInput(header, body));
		}
	}
}
