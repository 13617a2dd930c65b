/*
 * Renders a CompositeData tree as XML text inside the dcfs page envelope. composToXMl accepts only
 * the type "data". getDataStr wraps the output of dataToxml, which walks the top-level entries and
 * hands each to appendField, appendArray or appendStruct; the last two recurse into each other for
 * nested data. Array elements are named by their index, fields become Field elements with a value
 * attribute, and nested structs become CompositeData elements. The instance state judge,
 * isSpecialWord and order controls extra leading XML, entity escaping of values and the ordering
 * of nested structs.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.framework.controller.util.PackXMLAble;
import com.renribex.framework.utils.format.NumberFormater;

import java.util.Iterator;
import java.util.Map;

public class CompositeDataToXMLAdapter implements PackXMLAble{

	private boolean judge = false;
	private String stepXML = "";
	private boolean isSpecialWord = false;
	private Array order;
	/**
	 * Each pair is a character and its XML entity, with & first so escaping it does not touch
	 * entities added afterwards.
	 */
	private static final String[][] tmp = {{"&","&amp;"},
	                                       {"<","&lt;"},
	                                       {">","&gt;"},
	                                       {"'","&apos;"},
	                                       {"\"","&quot;"}};
	
	@SuppressWarnings("unused")
	@Override
	public String composToXMl(CompositeData data, String type) {
		StringBuffer bf = new StringBuffer();
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		CompositeData com = new CompositeData();
		
		// Any other type yields null rather than XML.
		if(type.equals("data"))
		return getDataStr(data,"CompositeData");
		else return null;
	}

	/*
	 * Wraps the converted data in the dcfs page envelope.
	 */
	private String getDataStr(CompositeData data,String rootName) {
		StringBuffer st = new StringBuffer();
		// The response code is fixed at 000000 and the body is an empty CDATA section.
		st.append("<dcfs>")
				.append("<page>")
				.append("<piece>")
				.append("<body><![CDATA[]]></body>")
				.append("<data><![CDATA[").append(dataToxml(data,rootName))
				.append("]]></data>").append("</piece>")
				.append("</page>").append("<respid code=\"000000\" />")
				.append("</dcfs>");
		return st.toString();
	}
	
	/*
	 * transform the data to xml format
	 */
	private String dataToxml(CompositeData data,String type) {

		StringBuffer strbuf = new StringBuffer();
		// The top-level element is named ROOT; other types are named after themselves.
		if(type.equals("CompositeData"))
		  strbuf.append("<" + type + "  name = \"ROOT\">");
		else
		  strbuf.append("<" + type + "  name = \"" + type + "\">");
		
		// With judge false, its initial value, stepXML is not inserted.
		if(judge){
			strbuf.append(stepXML);
		}
		String vName;
		for (Iterator it = data.iterator(); it.hasNext();) {
			vName = it.next().toString();
			AtomData atom = data.getObject(vName);

			if (atom.isField()) {
				strbuf.append(appendField(vName, (Field) atom));
			}
			if (atom.isArray()) {
				strbuf.append(appendArray(vName, (Array) atom));

			}
			if (atom.isStruct()) {
				CompositeData tempStruct = ((CompositeData) atom);
				strbuf.append(appendStruct(vName, tempStruct));
			}
		}
		strbuf.append("</" + type + ">");
		return strbuf.toString();
	}

	private String appendField(String vName, Field vField) {
		String result = "";
		// A field named "body" becomes an element holding its value in CDATA.
		if (!vName.equals("body")) {
			String numstr = "";
			
			// Double and float values are formatted by NumberFormater with the field's declared
			// length and scale; a null value falls to the plain branch and gives an empty value
			// attribute.
			if (FieldType.FIELD_DOUBLE.equals(vField.getFieldType())
					&& vField.getValue() != null) {
				NumberFormater ft = new NumberFormater();
				numstr = ft.execute(new Double(vField.getValue()
						.toString()), vField.getAttr().getLength(), vField.getAttr().getScale());
				result =  new StringBuilder("<Field name=\"")
						.append(vName).append("\"").append(" value=\"").append(
								numstr).append("\"").append("></Field>")
						.toString();

			} else if (vField.getFieldType().equals(FieldType.FIELD_FLOAT)
					&& vField.getValue() != null) {
				NumberFormater ft = new NumberFormater();
				numstr = ft.execute(
						new Float(vField.getValue().toString()),
						vField.getAttr().getLength(), vField.getAttr().getScale());
				result = new StringBuilder("<Field name=\"").append(vName)
						.append("\"").append(" value=\"").append(numstr)
						.append("\"").append("></Field>").toString();

			} else {

				result = new StringBuilder("<Field name=\"").append(vName)
						.append("\"").append(" value=\"").append(
								vField.getValue() == null ? "" : specialWord(vField.getValue())).append(
								"\"").append("></Field>").toString();
							
			}

		} else {
			// A null body value appears as the text null inside the CDATA.
			result = "<" + vName + "><![CDATA[" + vField.getValue() + "]]></" + vName + ">";
		}
		return result;
	}

	private String  specialWord(Object object) {
		String obj = object.toString();
		// While isSpecialWord is false, its initial value, text is returned without escaping.
		if(!isSpecialWord){
			return obj;
		}
		return replaceXML(obj);
	}
	
	public String replaceXML(String value) {
		// Decodes existing entities first and then escapes, so nothing is double-escaped: "a &lt;
		// b & c" becomes "a < b & c" and then "a &lt; b &amp; c".
		for (int i = 0; i < tmp.length; i++) {
		    value = value.replaceAll(tmp[i][1], tmp[i][0]);
		}
		for (int i = 0; i < tmp.length; i++) {
		    value = value.replaceAll(tmp[i][0], tmp[i][1]);
		}
		return value;
	}
	
	private String appendArray(String vName, Array vArray) {
		String result = "";

		String strArray = "";
		Field tField = null;

		Array array = null;
		CompositeData tStruct = null;

		int rows = vArray.size();
		for (int i = 0; i < rows; i++) {
			// The kind of every row is taken from row 0, so all rows are read alike as fields,
			// arrays or structs. An empty array skips the loop and gives an empty Array element.
			AtomData it = vArray.getObject(0);
			if (it.isField()) {
				tField = vArray.getField(i);
				strArray += appendField(String.valueOf(i), tField);
			}
			if (it.isArray()) {
				array = vArray.getArray(i);
				strArray += this.appendArray(String.valueOf(i), array);
			}
			if (it.isStruct()) {
				tStruct = vArray.getStruct(i);
				strArray += appendStruct(String.valueOf(i), tStruct);
			}
		}
		result = "<Array name=\"" + vName + "\">" + strArray + "</Array>";
		return result;
	}

	private String appendStruct(String vName, CompositeData vStruct) {
		String result = "";

		Iterator it = null;
		String vNameS = "";

		String strStruct = "";

		int i = 0;
		it = vStruct.iterator();
		int rows = vStruct.size();

		while (it.hasNext()) {
			vNameS = (String) it.next();
			AtomData atom = vStruct.getObject(vNameS);

			if (atom.isField()) {
				strStruct += this.appendField(vNameS, (Field) atom);
			}
			if (atom.isArray()) {

				strStruct += this.appendArray(vNameS, (Array) atom);
			}
			if (atom.isStruct()) {
				// Under a parent whose name ends in pice, with a non-empty order array, each
				// nested struct is replaced by the struct named at the next position of order.
				// Structs therefore come out in that order, and i counts only structs.
				if(vName.endsWith("pice") && this.order != null && this.order.size() > 0){
				  String name =(String) this.order.getField(i).getValue();	
				  strStruct += this.appendStruct(name, (CompositeData)vStruct.getObject(name));
				  i++;
				  continue;
				}
				strStruct += this.appendStruct(vNameS, (CompositeData) atom);
			}
		}

		result = "<CompositeData name=\"" + vName + "\" >" + strStruct
				+ "</CompositeData>";
		return result;
	}

	public void setConfig(Map config) {
	}
}
