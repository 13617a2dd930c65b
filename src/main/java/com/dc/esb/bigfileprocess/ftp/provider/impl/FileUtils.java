package com.dc.esb.bigfileprocess.ftp.provider.impl;

import java.io.File;

public class FileUtils {
	
	//创建文件或目录，父目录不存在时一并创建
	public static boolean createNewFile1(File f,boolean isDir){
        try {
            if (f == null) {
                throw new NullPointerException("file is null");
            }
            if(isDir){
                f.mkdirs();
            }else{
                File parentF = f.getParentFile();
                if(parentF != null && !parentF.exists()){
                    parentF.mkdirs();
                }
                // Returns normally if the file already exists; createNewFile's result is ignored.
                f.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
	
	public static void main(String... strings){
		createNewFile1(new File("c:\\test\\vvv\\ccc\\bbb\\11.text"),false);
	}
}
