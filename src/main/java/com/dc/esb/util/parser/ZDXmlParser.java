/*
 * Parses XML in the plain stack mode with attribute output on, renaming each Property element to
 * its Name attribute before it is pushed.
 */
package com.dc.esb.util.parser;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.runtime.ZDXMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Stack;

public class ZDXmlParser extends XmlParser {
	private static MyLog log = MyLogHelper.getFactory().getLog(ZDXMLParser.class);

    public Map<String, Object> readZDXML(InputStream in,boolean isTranslation) throws IOException{
    	setHaveAttributes(true);
		return parser(in, false, false);
    }
    
    @Override
    protected void push(StackItem item,boolean isCD,Stack stack){
    	String tagName = item.getTagName();
		// Property nodes are named by their Name attribute
		if(tagName.equals("Property")){
			String nameAttr = item.getProperty("Name");
			item.SetTagName(nameAttr);
		}

        super.push(item, false, stack);
    }
    
	
	/**
	 * Prints one attribute entry from a parsed local file.
	 */
	static class Main{
		public static void main(String[] args) throws IOException {
			ZDXmlParser parser = new ZDXmlParser();
			String fileName = "C:\\req.xml";
			InputStream in = readFile(fileName);
			Stack stack = new Stack();
			Map<String,Object> contextValues = parser.readZDXML(in,false);
			System.out.println(contextValues.get("/ADI/Objects/Object/attribute.Action"));
		}
		
		private static InputStream readFile(String fileName) throws IOException {
			File file = new File(fileName);
			InputStream in = new FileInputStream(file);
			byte[] msg = new byte[(int) file.length()];
			in.read(msg);
			return new ByteArrayInputStream(msg);
		}
	}
}
