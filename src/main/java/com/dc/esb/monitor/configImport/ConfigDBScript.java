/*
 * Keeps one shared writer for two SQL script files: one for statements and one for delete
 * statements. Each file is opened at its first append, at a path from ImportConfig. A "commit;"
 * line is written after every 200 statements. close adds a final commit and releases both files.
 * All methods synchronize on the single instance, so concurrent appends do not interleave.
 */
package com.dc.esb.monitor.configImport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class ConfigDBScript {
	private static MyLog log = MyLogHelper.getFactory().getLog(ConfigDBScript.class);
	BufferedWriter writer;
	
	BufferedWriter delWriter;
	
	int count=0;
	
	int delCount =0;
	
	static ConfigDBScript script;
	
	private ConfigDBScript(){
		
	}
	
	public synchronized static ConfigDBScript getInstance(){
		if(script==null)
			script = new ConfigDBScript();
		return script;
	}
	
	public synchronized void appendScript(String sql) throws IOException{
		if(writer==null){
			// FileWriter is opened without append mode, so any existing file at that path is
			// overwritten.
			writer = new BufferedWriter(new FileWriter(ImportConfig.getInstance().getScriptsDirectory()));
		}
		count++;
		writer.write(sql);
		writer.newLine();
		// With 450 statements, commits follow the 200th and 400th lines, and close adds a last one
		// for the remaining 50.
		if(count%200==0){
			writer.write("commit;");
			writer.newLine();
		}
	}
	
	public synchronized void appendDelScript(String sql) throws IOException{
		if(delWriter==null){
			delWriter = new BufferedWriter(new FileWriter(ImportConfig.getInstance().getDelScriptsDirectory()));
		}
		delCount++;
		delWriter.write(sql);
		delWriter.newLine();
		if(delCount%200==0){
			delWriter.write("commit;");
			delWriter.newLine();
		}
	}
	
	public synchronized void close(){
		if(writer!=null){
			try{
				writer.write("commit;");
				writer.newLine();
				writer.close();
				// Clearing the writer lets a later append open the file again, which starts it
				// over from empty.
				writer = null;
			}catch(Exception e){
				log.error(e, e);
			}
		}		
		if(delWriter!=null){
			try{
				delWriter.write("commit;");
				delWriter.newLine();
				delWriter.close();
				delWriter = null;
			}catch(Exception e){
				log.error(e, e);
			}
		}
	}
}
