/*
 * Copies a JCo structure field into a name-to-value map. Nested structures become nested
 * StructureData objects recursively.
 */
package com.dc.esb.container.protocol.sap.server.metadata;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoStructure;

import java.util.HashMap;
import java.util.Map;

public class StructureData 
{
	private Map<String,Object> data=new HashMap<String,Object>();
	public StructureData(JCoField structureField)
	{
		  JCoStructure structure=structureField.getStructure();
		  for( JCoField field : structure )
		  {
			  String name=field.getName();
			  Object value=field.getValue();
			  if(field.isStructure())
			  {
				  data.put(name, new StructureData(field));				
			  }
			  else if(field.isTable())
			  {
				  data.put(name,value);				
			  }
			  else
			  {
				  data.put(name, value);				
			  }			  
		  }
	 }
	public Map<String, Object> getData() 
	{
		return data;
	}	
}
