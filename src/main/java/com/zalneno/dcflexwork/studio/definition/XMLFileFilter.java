package com.zalneno.dcflexwork.studio.definition;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 文件选择框只显示目录与 xml 文件
 */
public class XMLFileFilter extends FileFilter {
	public boolean accept(File f) {
		// Directories are accepted so the chooser can still open them; the extension match ignores
		// case.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
	}

	public String getDescription() {
		return "流程定义文件 (*.xml)";
	}
}
