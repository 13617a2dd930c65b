/*
 * Provides static wrappers that build a SimplePxyEngJavaCodeGenr from a proxy name plus XML, given
 * either as a string or as a stream. The wrappers can set the package of the generated code, and
 * they return the Java source the generator produces. main runs this on a sample proxy definition,
 * a route whose loop is guarded by a myHeader condition, and writes the result to a .java file.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

public class SimplePxyEngJavaCodeGenHelper {
	/**
	 * Leaves the package at the generator's default.
	 */
	public static String genJavaCode(String proxyName, String strConf) throws ProxyException{
		SimplePxyEngJavaCodeGenr sg = new SimplePxyEngJavaCodeGenr(proxyName, strConf);
		return sg.genJavaCode();
	}
	
	public static String genJavaCode(String proxyName, String strConf, String genPackage) throws ProxyException{
		SimplePxyEngJavaCodeGenr sg = new SimplePxyEngJavaCodeGenr(proxyName, strConf);
		sg.setGenPackage(genPackage);
		return sg.genJavaCode();
	}
	
	public static String genJavaCode(String proxyName, InputStream xmlIn) throws ProxyException{
		SimplePxyEngJavaCodeGenr sg = new SimplePxyEngJavaCodeGenr(proxyName, xmlIn);
		return sg.genJavaCode();
	}
	
	public static String genJavaCode(String proxyName, InputStream xmlIn, String genPackage) throws ProxyException{
		SimplePxyEngJavaCodeGenr sg = new SimplePxyEngJavaCodeGenr(proxyName, xmlIn);
		sg.setGenPackage(genPackage);
		return sg.genJavaCode();
	}
	
	public static void main(String[] args) {
		try{
		// The proxy name becomes both the generator's name argument and the output file name,
		// Comp1.java.
		String proxyName = "Comp1";
		String strConf = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<proxyEngine>"
					+ "<route>"
						+ "<from id=\"ProxyStart1\" uri=\"nmd:Ca1376551363984\" />"
						+ "<process id=\"ProxyStart1_ProxyProcess\" ref=\"com.dc.esb.container.proxyservice.SetVariable\" vars=\"[{proxyKey:ProxyFirstAutoSave,from:sdo,type:RGLOBALVAR}]\" />"
						+ "<to id=\"ProxyTo1\" uri=\"nmd:BaseBankTransFlowLog\" serviceId=\"BaseBankTransFlowLog\" params=\"ProxyFirstAutoSave\" returns=\"\" />"
						    + "<process id=\"ProxyTo1_ProxyProcess\" ref=\"com.dc.esb.container.proxyservice.SDOComposeProcess\" vars=\"ProxyFirstAutoSave;current\" />"
						    + "<to id=\"ProxyTo2\" uri=\"nmd:BaseBeginTransction\" serviceId=\"BaseBeginTransction\" params=\"ProxyFirstAutoSave\" returns=\"\" />"
						    + "<process id=\"ProxyTo2_ProxyProcess\" ref=\"com.dc.esb.container.proxyservice.SDOComposeProcess\" vars=\"ProxyFirstAutoSave;current\" />"
						+ " <loop id=\"ProxyLoop3\" callsub=\"com.dc.esb.container.proxyservice.ContainerCallSub\""
								+ "><myHeader paramsIndexes=\"sdo?path=/sdoroot/key1,context:ProxyFirstAutoSave?path=key2\">Integer.parseInt(${a})==Integer.parseInt(${b})</myHeader>"
								+ "<pipeline id=\"ProxyPipeline4\">"
									+ "<to id=\"ProxyTo4\" uri=\"nmd:BaseSendInnerMsg\" serviceId=\"BaseSendInnerMsg\" params=\"ProxyFirstAutoSave\" returns=\"\" />"
									+ "<process id=\"ProxyTo4_ProxyProcess\" ref=\"com.dc.esb.container.proxyservice.SDOComposeProcess\" vars=\"ProxyFirstAutoSave;current\" />"
								+ "</pipeline>"
						+ "</loop>"
					+ "</route>"
				+ "</proxyEngine>";
		String s = genJavaCode(proxyName, strConf);
		System.out.println(" ===== java code ===== ");
		System.out.println(s);
		
		//写文件
		String path = "./src/test/";
		// Creates ./src/test/ relative to the working directory when it is missing, before writing
		// the file.
		File f = new File(path);
		if(!f.exists()){
			f.mkdirs();
		}
		
		FileWriter fw = new FileWriter(path + proxyName + ".java");
		fw.write(s);
		fw.flush();
		fw.close();
		
		}catch(Exception e){
			// Any failure is printed and the closing message is still shown.
			e.printStackTrace();
		}
		
		System.out.println(" ===== over ===== ");
	}
}
