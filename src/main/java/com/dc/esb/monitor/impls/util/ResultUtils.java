/*
 * Converts a list of strings to and from the CompositeData form used in results. Writing turns
 * each string into a string Field in one Array stored under ARRAY_NAME, and reading takes the
 * fields back in index order. Both directions must use the same array name, so they share the
 * constant.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.beans.ResultData;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个类用来做Bytearray和List之间的转换
 *
 */
public class ResultUtils {

	public static final String ARRAY_NAME = "stringlist";
	
	/**
	 * A null list leaves rd untouched; an empty list still adds a CompositeData holding an empty
	 * array.
	 */
	public static ResultData list2Bytearray(ResultData rd,List<String> list){
		if(list == null){
			return rd;
		}
		CompositeData cd =new CompositeData();
		Array array = new Array();
		for(String svcName:list){
			Field field = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			field.setValue(svcName);
			array.addField(field);
		}
		cd.addArray(ARRAY_NAME, array);
		rd.addResultData(cd);
		
		return rd;
	}
	
	public static List<String> byteArray2List(CompositeData cd){
		if(cd==null)
			return null;
		new NewConvertUtil();
		Array array=cd.getArray(ARRAY_NAME);
		List<String> list = new ArrayList<String>();
		int size = array.size();
		for(int i=0;i<size;i++){
			Field field = array.getField(i);
			// String.valueOf turns a null field value into the text "null" rather than a null
			// element.
			list.add(String.valueOf(field.getValue()));
		}
		return list;
	}
}
