/*
 * Each call returns a new LicenseVariableTemplate; nothing is cached or shared.
 */
package com.dc.esb.util.template;

public class VariableTemplateFactory {	

	/**
	 * 产生许可对应的模板
	 * @return
	 */
	public static LicenseVariableTemplate createLicenseVariableTemplate(){
		LicenseVariableTemplate template=null;
		template=new LicenseVariableTemplate();
		return template;		
	}
	
}
