/*
 * Carries the files for one schema import: mainFile maps the main file name to its bytes,
 * relationFile maps referenced file names to theirs, and operation starts empty.
 * RelationMeatadataParse reads the first key of mainFile and re-keys relationFile entries in
 * place. hasRelationFile is true only for a non-null, non-empty relationFile.
 */
package com.dc.esb.monitor.impls.metadata.parse;

import java.util.Map;

public class RelationFileBean {
	
	private Map<String, byte[]> mainFile;
	
	private Map<String, byte[]> relationFile;
	
	private String operation="";

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Map<String, byte[]> getMainFile() {
		return mainFile;
	}
	
	public boolean hasRelationFile(){
		if(relationFile!=null&&relationFile.size()>0){
			return true;
		}
		return false;
	}

	public void setMainFile(Map<String, byte[]> mainFile) {
		this.mainFile = mainFile;
	}

	public Map<String, byte[]> getRelationFile() {
		return relationFile;
	}

	public void setRelationFile(Map<String, byte[]> relationFile) {
		this.relationFile = relationFile;
	}

}
