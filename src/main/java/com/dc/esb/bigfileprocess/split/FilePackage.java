/*
 * Reassembles split files on the receiving side by routing each incoming package, by its source
 * path, to one FileWriterHandle that writes into localPath under the path's last name segment. A
 * handle is created on the first package of a path. It is removed from the map when its writer
 * reports completion, after the caller's callback runs.
 */
package com.dc.esb.bigfileprocess.split;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilePackage {

	private String localPath;
	private Map<String, FileWriterHandle> handleContainer = new ConcurrentHashMap<>();
	private IFileWriterCallBack callBack;
	public FilePackage(String localPath,final IFileWriterCallBack callBack){
		this.localPath = localPath;
		this.callBack = callBack;
	}
	
	public void writeToFile(FileMessageObj packageData) {
		String filepath = packageData.getFilePath();
		// Takes the last slash of either kind, so e.g. a/b\c.xml reduces to c.xml.
		int index = Math.max(filepath.lastIndexOf('/'), filepath.lastIndexOf('\\'));
		index = Math.max(index, filepath.lastIndexOf(File.separatorChar));
		String fileName = filepath.substring(index + 1);
		
		int packageCount = packageData.getPackageCount();
		FileWriterHandle handle = handleContainer.get(filepath);
		if (handle == null){
			try {
				handle = new FileWriterHandle(this.localPath, fileName, filepath, 
						packageCount, new IFileWriterCallBack(){

							@Override
							public void callBack(FileWriterHandle fileWriterHandle) {
								if(callBack != null){
									callBack.callBack(fileWriterHandle);
								}
								// fileID is the source path this handle was stored under, so this
								// removes its map entry.
								String id = fileWriterHandle.getFileID();
								handleContainer.remove(id);
							}
					
				});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			handleContainer.put(filepath, handle);
		}
		handle.write(packageData);
	}
	
	//测试代码
	public static void main(String[] args){
		String path = "E:/22222/sdf/gffgfg/tttt.xml";
		File file = new File("E:/222\\22/sdf/gffgfg/tttt.xml");
		path = file.getPath();
		System.out.println(path);
		int index = path.lastIndexOf(File.separatorChar);
		System.out.println( path.substring(index+1));
	}
}
