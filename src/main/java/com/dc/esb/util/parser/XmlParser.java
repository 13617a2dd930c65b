/*
 * Turns an XML stream into a map from slash paths to element text, with a Stack of StackItem
 * holding the open elements. Each opening tag is pushed. Each closing tag stores the text read
 * before it under the path getXpath builds from the stack, then pops. With isCD set, array items
 * carry an index that cdpop advances as each child closes, so repeated children get distinct
 * paths; otherwise the stack is a plain list.
 */
package com.dc.esb.util.parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

/**
 * 作为通用Xml解析器，其作为基类，供其他子类实现其解析器所用
 */

public class XmlParser extends XmlReader {
	/**
	 * Attributes are written to the result map only after setHaveAttributes(true).
	 */
	private boolean haveAttributes = false;
	public void setHaveAttributes(boolean haveAttributes) {
		this.haveAttributes = haveAttributes;
	}


	public Map<String, Object> parser(InputStream in, boolean isCD, boolean isTranslation) throws IOException {
		this.isTranslation = isTranslation;
		Stack stack = new Stack();
    	return readXmlContent(in, isCD, stack);
	}

    protected Map<String, Object> readXmlContent(InputStream in, boolean isCD, Stack stack) throws IOException {
    	Map<String, Object> contextValues = new HashMap<String, Object>();
		String tag = "";
		String content = null;
		Properties alias = null;
	    // Each pass takes the text that readToChar returns up to '>' as one tag and ends when that
	    // text is empty; anything through the first '<' is dropped, leaving for example /b or a
	    // x="1".
	    while ((tag = readToChar(in, (byte)'>')).length() > 0) {
            int l;
			if ((l = tag.indexOf('<')) != (-1)) {
                tag = tag.substring(l + 1);
            }
			// The continue also skips reading content, so content keeps its earlier value after a
			// comment.
			if(tag.startsWith("!--") || tag.endsWith("--"))
				continue;
			boolean isLeaf = tag.endsWith("/");
			Properties pro = null;
			//存在属性
			int i;
			// Attributes are looked for only when the tag contains a space; the name is cut at
			// that space, and xmlns entries gather in alias.
			if((i = tag.indexOf(" ")) != -1){
				pro = getProperties(tag);
				tag = tag.substring(0,i);
				alias = marge(alias,pro);
				
			}
			//一个完整的节点
			StackItem item = null;
			// A self-closing element is pushed and popped at once, so it stores nothing, but in CD
			// mode it still advances a parent array's index.
			if(isLeaf){// like<xxx/>				
				if(tag.equals("array")){
					item = new StackItem(tag,true);
				}else{
					item = new StackItem(tag);
				}
				push(item, isCD, stack);
				pop(isCD, stack);
			}
			else if(tag.indexOf("/") == 0){ 
                tag = tag.substring(1);//节点结束，处理原子节点
                // Text containing CRLF records neither the text nor the attributes; blank text
                // stores no value but still lets attributes through. For <a><b>1</b></a>, closing
                // b stores /a/b = 1.
                if (content.indexOf("\r\n") == (-1)) {
                    String xpath = getXpath(stack);
                    if (content != null && content.trim().length() > 0 && !tag.startsWith("?xml")) {
                        contextValues.put(xpath, content);
                    }
                    String tempxpath = xpath;
                    if(haveAttributes){
                    	StackItem temp = (StackItem)stack.peek();
                    	Properties attrs = temp.getPro();
                    	if(attrs != null){
                        	for (Iterator<Map.Entry<Object, Object>> it = attrs.entrySet().iterator(); it.hasNext();) {
                            	Map.Entry<Object,Object> entry = it.next();
                            	String attrName = (String)entry.getKey();
                            	String attrValue = (String)entry.getValue();
                        	    String path = tempxpath + "/attribute." + attrName;
                        	    contextValues.put(path, attrValue);
                        	}
                    	}
                    }
                }
                pop(isCD, stack);
			}
			else{
				if(isArray(tag,isCD,stack)){
					item = new StackItem(tag, true,pro);
				}else{
					item = new StackItem(tag,pro);
				}
                // Declarations and ![CDATA] are not pushed, so they add no path segment.
                if (!tag.startsWith("?xml") && !tag.equals("![CDATA]")){
			    	//加入栈				
                    push(item, isCD, stack);
			    }
			}
			// Text up to the next '<' becomes the content checked at the next closing tag.
			content = readAllToChar(in, (byte)'<');
		}
		return contextValues;
	}

   protected boolean isArray(String tagName,boolean isCD,Stack stack){
	   String xpath = getXpath(stack) + "/" + tagName;
	   xpath = filterIndex(xpath);
	   if(isCD){
		   // Only a tag named array, in any case, and only in CD mode, counts as an array.
		   if(tagName.equalsIgnoreCase("array")){
			   return true;
		   }			   
	   }
	   return false;  
   }
	
   /**
    * Drops every bracketed segment, so /a[0]/b[12]/c becomes /a/b/c; each '[' is taken to have a
    * ']' after it.
    */
   public static String filterIndex(String str) {
		if (str.contains("[")) {
			StringBuffer result = new StringBuffer();
			int begin = 0;
			int end = 0;
			while ((begin = str.indexOf("[")) != -1) {
				end = str.indexOf("]", begin);
				result.append(str.substring(0, begin));
				str = str.substring(end + 1);
			}
			return result.append(str).toString();
		} else {
			return str;
		}
	}
    /**
     * Splits on spaces outside double quotes and keeps name="value" tokens, cutting each value at
     * its last quote: field name="x y" gives name = x y. Returns null when the name is the only
     * token; single-quoted values are ignored.
     */
    protected Properties getProperties(String tagWithAttr) throws IOException{
    	Properties pro = null;

    	LinkedList<String> strSplitBySpace = new LinkedList<String>();
    	StringBuffer token = new StringBuffer();
    	boolean inQuote = false;
    	for(int i = 0; i < tagWithAttr.length();i++){
    		char c = tagWithAttr.charAt(i);
    		if(c == '"'){
    			inQuote = !inQuote;
    		}
    		if(c == ' ' && !inQuote){
    			if(token.toString().trim().length() > 0){
    				strSplitBySpace.add(token.toString());
    			}
    			token.setLength(0);
    		}else{
    			token.append(c);
    		}
    	}
    	if(token.toString().trim().length() > 0){
    		strSplitBySpace.add(token.toString());
    	}
    	
    	if(strSplitBySpace.size() > 1)
    		pro = new Properties();
    	while(!strSplitBySpace.isEmpty()){
    		String str = strSplitBySpace.remove();
    	    if(str.contains("=\"")){
    	    	int eq = str.indexOf("=\"");
    	    	String key = str.substring(0, eq).trim();
    	    	String value = str.substring(eq + 2);
    	    	//值截取到最后一个双引号之前
    	    	int end = value.lastIndexOf('"');
    	        value = end >= 0 ? value.substring(0, end) : value;
    	    	pro.setProperty(key, value);
    	    }
    	}
    	return pro;
    }
    /**
     * Returns pro itself when alias is null; otherwise only keys containing xmlns are copied into
     * alias.
     */
    private Properties marge(Properties alias,Properties pro){
    	if(alias == null)
    		return pro;
    	for (Iterator it = pro.entrySet().iterator(); it.hasNext(); ) {
        	Map.Entry entry = (Map.Entry)it.next();
        	String key = (String)entry.getKey();
        	if(key == null || "".equals(key)){
        		continue;
        	}else if(key.indexOf("xmlns") == -1){
        		continue;
        	}else{
        		alias.put(key, entry.getValue());
        	}
    	}
    	return alias;
    }
    
    protected void push(StackItem item,boolean isCD,Stack stack){
    	if(isCD){
    		push(item,stack);
    	}else{
            stack.add(item);
    	}
    }
    protected void pop(boolean isCD,Stack stack){
    	if(isCD){
    		cdpop(stack);
    	}else{
    		StackItem item = (StackItem)stack.pop();
    	}
    }
    private void cdpop(Stack stack){
		StackItem it = (StackItem) stack.pop();
		if(stack.size()>0){
			StackItem top = (StackItem) stack.peek();
			if(top.isArray){
				top.indexAdd();
			}
		}
    }
    
    private void push(StackItem item,Stack stack){
    	String tagName = item.getTagName();
		// field/array directly under data take the data node's name attribute
		if(tagName.equals("field") || tagName.equals("array")){
			StackItem top = (StackItem) stack.peek();
			if(top.getTagName().equals("data")){
				String nameAttr = top.getProperty("name");
				item.SetTagName(nameAttr);
			}
		}
		stack.add(item);
    }

	/**
	 * Joins the stack from bottom to top, and array items add their current index: root, array at
	 * index 1, item gives /root/array[1]/item.
	 */
	protected String getXpath(Stack stack) {
		StringBuffer xpath = new StringBuffer("");
		for (int i = 0; i < stack.size(); i++) {
			StackItem item = (StackItem) stack.get(i);
			String tagName = item.getTagName();
			if(item.isArray){
				xpath = xpath.append("/")
						 .append(tagName).append("[")
						 .append(item.getArrayIndex()).append("]");
			}else{
				xpath = xpath.append("/").append(tagName);				
			}
		}
		
		return xpath.toString();
	}
	


		
	/**
	 * One open element: its name, its attributes and, for an array, the index of its next child.
	 * The constructors that take pro replace the default empty Properties, and that pro is null
	 * for a tag without a space.
	 */
	public class StackItem{
		private String imteName;
		private Properties pro = new Properties();
		private boolean isArray = false;
		private int arrayIndex = 0;
		
		public StackItem(String itmeName,boolean isArray){
			this.imteName = itmeName;
			this.isArray = isArray;
		}
		public StackItem(String itmeName,boolean isArray,Properties pro){
			this.imteName = itmeName;
			this.isArray = isArray;
			this.pro = pro;
		}		
		public StackItem(String itmeName,Properties pro){
			this(itmeName,false,pro);
		}

		public StackItem(String itmeName){
			this(itmeName,false);
		}
		public void SetTagName(String tag){
			this.imteName = tag;
		}
		public void addProperty(String key,String value){
			pro.setProperty(key, value);
		}
		public String getProperty(String proName){
			return pro.getProperty(proName);
		}
		
		public boolean isArray(){
			return isArray;
		}
		
		public int getArrayIndex(){
			return arrayIndex;
		}
		
		public void indexAdd(){
			arrayIndex++;
		}
		
		public String getTagName(){
			return imteName;
		}

		/**
		 * Array items print their name followed by the index, such as list2.
		 */
		@Override
		public String toString() {
			String value = "";
			if(isArray){
				value = imteName + arrayIndex;
			}else{
				value = imteName;
			}
			return value;
		}
		public void setArrayIndex(int currentIndex) {
			arrayIndex = currentIndex;
		}
		public Properties getPro() {
			return pro;
		}
	}
	
	/**
	 * Reads a local file into memory and prints its CD-mode map.
	 */
	static class Main{
		public static void main(String[] args) throws IOException {
			XmlParser parser = new XmlParser();
			String fileName = "C:\\req.xml";
			InputStream in = readFile(fileName);
			Stack stack = new Stack();
			Map<String,Object> contextValues = parser.parser(in,true,false);
			System.out.println(contextValues);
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
