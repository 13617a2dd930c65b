/*
 * Build-time tool that rewrites a version source file in place. It reads the file and collects the
 * right-hand side of each name = value statement in order, expecting version, build number, patch
 * name and build time. It then raises the version and the build number by one, replaces the patch
 * name with the argument or with dialog input, and stamps the current date-time. Each change is
 * made by plain text replacement, and the result is written back as UTF-8.
 */
package com.renribex.version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import javax.swing.JOptionPane;

public class BuildESBVersion {
  
    FileInputStream esbVersionFile = null;
    
    public static void main(String[] args) {	 
    	String path = "E:\\pm\\build\\runtime_patchLine\\Code\\All\\src\\com\\dcfs\\version\\ESBVersion.java";	
    	generateVersionInfo(new File(path), "SmartESB");
    }
    
    /**
     * 根据文件生成新的版本信息
     * @param versionFile
     * @param patchName
     * @throws NumberFormatException
     */
    public static void generateVersionInfo(File versionFile,String patchName) throws NumberFormatException{
    	System.out.println("Version is ["+versionFile+"]");
    	BuildESBVersion build = new BuildESBVersion();
    	String oldVersionDesc = "";
    	oldVersionDesc = build.getOldESBVersionDesc(versionFile);
    	// Entries keep their source text, so string values still carry their quotes; that is why
    	// the new patch name and time are wrapped in quotes below.
    	ArrayList list = build.mapOldVersionDesc(oldVersionDesc);
    	/*
    	 * 版本号以16进制形式 + 1
    	 */
    	int oldVersion = Integer.decode((String)list.get(0));  
    	int newVersion = oldVersion+1;
    	oldVersionDesc = reviewVersion(oldVersionDesc,Integer.toHexString(oldVersion),Integer.toHexString(newVersion));
    	/*
    	 * build number + 1
    	 */
    	int oldBuildNum = Integer.valueOf((String)list.get(1)); 	
    	// The build number is parsed as decimal, so 625 becomes 626 and the text "625" is replaced
    	// by "626".
    	int newBulidNum = oldBuildNum+1;
    	oldVersionDesc = reviewVersion(oldVersionDesc,Integer.toString(oldBuildNum), Integer.toString(newBulidNum));
    	
    	/*
    	 * patch name reviwer
    	 */
    	String oldPatchName = (String)list.get(2);
    	String newPatchName = "";
    	// A null or blank argument falls back to the Swing input dialog. main passes a non-blank
    	// name, so it never shows the dialog.
    	if(patchName != null && patchName.trim().length()>0){
    		newPatchName = patchName;
    	}else{
    		newPatchName= getPatchNameByDialog();
    	}
    	oldVersionDesc = reviewVersion(oldVersionDesc,oldPatchName,"\""+newPatchName+"\"");    	
    	
    	/*
    	 * build time reviewer
    	 */
    	Date date = new Date();
        DateFormat format = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM);
        String dateStr = format.format(date);
        
        // The date-time uses the MEDIUM style of the default locale and is quoted so that it
        // replaces the quoted literal taken from the file.
        String newBulidTime = "\""+dateStr+"\"";
    	oldVersionDesc = reviewVersion(oldVersionDesc,(String)list.get(3),newBulidTime);
    	build.writerNewESBVersionDesc(oldVersionDesc,versionFile);  	
    }
    
    /**
     * 从控制台获得输入的patch名称
     * @return
     * @throws IOException
     */
    private static String getPatchName() throws IOException{
    	System.out.println("Please input the Sm@rtESB_5.0 version's patch name,complete with enter key >>:");
		Scanner in = new Scanner(System.in);
		return in.nextLine();
    }
    /**
     * 从对话框获得输入的patch名称
     * @return
     */
    private static String getPatchNameByDialog(){
    	return JOptionPane.showInputDialog("Please input the Sm@rtESB_5.0 version's patch name");
    }
    
    /**
     * 修改版本信息
     * @param oldVersionDesc
     * @param oldVersion
     * @param newVersion
     * @return
     */
    private static String reviewVersion(String oldVersionDesc,String oldVersion,String newVersion){
    	// String.replace substitutes every occurrence of the literal text anywhere in the file,
    	// not only inside the field it came from.
    	oldVersionDesc = oldVersionDesc.replace(oldVersion,newVersion);
    	    	
    	return oldVersionDesc;
    }
    

    
    /**
     * 读取旧的ESBVersion文件
     * @param versionFile
     * @return
     */
    private String getOldESBVersionDesc(File versionFile){
    	InputStream in = null;
    	try {
			in = new FileInputStream(versionFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
    	// A single read fills at most 1024 bytes, so the version text must fit in that. trim later
    	// strips the zero bytes left in the unused tail of the buffer.
    	byte[] b = new byte[1024];
    	try {
			in.read(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			return new String(b,"utf-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
    }
    
    /**
     * 将描述数据映射到list
     * @param desc
     * @return
     */
    private ArrayList mapOldVersionDesc(String desc){
    	ArrayList list = new ArrayList();
    	// Splitting on ";" gives one segment per statement. For "public static int buildNumber =
    	// 625", the part after "=" trimmed is "625". Segments without "=", such as the package
    	// line, are skipped.
    	String[] str1 = desc.split(";");
    	for(int i=0;i<str1.length;i++){
    		if(str1[i].contains("=")){
    			String[] str2 = str1[i].trim().split("=");
    			list.add(str2[1].trim());
    		}
    	}
    	return list;
    }
    
    /**
     * 将新的ESBVersionDesc写到文件
     * @param newVersionDesc
     */
    private void writerNewESBVersionDesc(String newVersionDesc,File versionFile){
    	byte[] newDesc = null;
    	try {
			newDesc = newVersionDesc.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	OutputStream out = null;
		try {
			// append is false, so the file is truncated and fully replaced by the new text.
			out = new FileOutputStream(versionFile,false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			out.write(newDesc);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}    
    }	
}
