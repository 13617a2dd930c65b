/*
 * An Ant task whose execute passes versionFile and patchName to
 * BuildESBVersion.generateVersionInfo. Ant matches attribute names to these setters
 * case-insensitively, and an attribute left unset arrives as null.
 */
package com.dc.esb.product.version;

import com.renribex.version.BuildESBVersion;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * @ClassName: ModifyBuildParameters.java
 * @Description: 修改build version的Ant任务
 */
public class ModifyBuildParameters extends Task{

	private File versionFile;
	
	private String patchName;

	public void setpatchName(String patchName){
		this.patchName = patchName;
	}
	
	public void setversionFile(File versionFile) {
		this.versionFile = versionFile;
	}
	
	@Override
    public void execute() throws BuildException {
		BuildESBVersion.generateVersionInfo(versionFile, patchName);
	}
}
