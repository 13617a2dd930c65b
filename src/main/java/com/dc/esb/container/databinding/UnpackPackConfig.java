/*
 * Stores simple unpack/pack configuration as one pretty-printed XML file per source and target
 * pair under msgprocess in the install root, through a synchronized lazy singleton whose
 * constructor creates that directory. register writes content to <fromid>_to_<toid>.xml and delete
 * removes it; both first check that the name resolves inside root.
 */
package com.dc.esb.container.databinding;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.XMLPrintHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;

/**
 * 支持简单拆包/组包配置 
 */
public class UnpackPackConfig {
	private static MyLog log = MyLogHelper.getFactory().getLog(UnpackPackConfig.class);
	
	public static  String root = ESBConfig.getConfig().getInstallRoot()+"/msgprocess";
	private static UnpackPackConfig instance = null;
	
	public static UnpackPackConfig getInstance(){
		synchronized(UnpackPackConfig.class) {
			if(instance == null) {
				instance = new UnpackPackConfig();
			}
		}
		return instance;
	}
	
	private UnpackPackConfig(){
		File dir = new File(root);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
	}
	
	public void register(String fromid,String toid,String content){
		String filename = root+"/"+fromid+"_to_"+toid+".xml";
		checkInRoot(filename);
		if(log.isDebugEnabled()){
			log.debug("Register Unpack/Pack configuration to "+filename);
		}
		// The content becomes bytes in the platform default charset before printing.
		XMLPrintHelper.prettyPrint(content.getBytes(),filename);
	}
	
	public void delete(String fromid,String toid){
		String filename = root+"/"+fromid+"_to_"+toid+".xml";
		checkInRoot(filename);
		File f = new File(filename);
		if(log.isDebugEnabled()){
			log.debug("Delete Unpack/Pack configuration "+f);
		}
		// A missing file, or a directory with that name, is left alone without error.
		if(f.exists()&&f.isFile()){
			f.delete();
		}
	}
	
	/**
	 * Canonical paths resolve .. segments, so a fromid such as ../x throws
	 * IllegalArgumentException, and the separator on base keeps a sibling like msgprocess2 from
	 * passing.
	 */
	private static void checkInRoot(String filename){
		try {
			String base = new File(root).getCanonicalPath() + File.separator;
			if(!new File(filename).getCanonicalPath().startsWith(base)){
				throw new IllegalArgumentException("Invalid configuration file: "+filename);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
