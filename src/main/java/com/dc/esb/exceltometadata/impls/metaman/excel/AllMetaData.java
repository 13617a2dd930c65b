package com.dc.esb.exceltometadata.impls.metaman.excel;

/**
 * One generated metadata file: its name and its XML content.
 */
public class AllMetaData
{
	/**
	 * Both fields stay null until set; nothing here checks them.
	 */
	private String fileName;
	private String fileContent;

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFileContent()
	{
		return fileContent;
	}

	public void setFileContent(String fileContent)
	{
		this.fileContent = fileContent;
	}
}
