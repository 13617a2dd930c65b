/*
 * Saves or deletes files under <config root>/metadata, as listed in the request's "files" array.
 * The MXSD_ADD_METADATA_METHOD header chooses the action: exactly "delete" removes each named
 * file, and any other value saves each file's content. Every save or delete runs on its own new
 * thread, so the answer is sent before the files change, and errors there are only logged. A file
 * named "metadata.xml" is merged into the existing one rather than overwritten.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class AddMetadataConfigFileInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(AddMetadataConfigFileInvoker.class);
	/**
	 * Computed once when the class loads from the container's config root.
	 */
	private static String CONFIG_DIR = ContainerConfig.getInstance().getConfigRoot() + File.separator
			+ "metadata";

	/**
	 * Adding the separator rejects both the directory itself and sibling paths such as
	 * ".../metadata2/x".
	 */
	private static boolean isInsideConfigDir(File file) throws IOException {
		String base = new File(CONFIG_DIR).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}
	
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ResultData rd = new ResultData();
		rd.setResultType("SUCCESS");

		if (body != null && body.length > 0) {
			try {
				NewConvertUtil util = new NewConvertUtil();
				CompositeData cd = util.unpack(body);
				// A missing header becomes "", and the comparison below is case-sensitive, so
				// "Delete" saves instead.
				String method=headers.getProperty("MXSD_ADD_METADATA_METHOD")==null?"":headers.getProperty("MXSD_ADD_METADATA_METHOD");
				Array array = cd.getArray("files");
				int size=array.size();
				for (int i = 0; i < size; i++) {
					CompositeData adapter = array.getStruct(i);
					String fileName = adapter.getField("fileName").strValue();
					String content = adapter.getField("content").strValue();
					if(method.equals("delete")){
						new deletor().delete(fileName);
						if(log.isDebugEnabled()){log.debug("删除元数据文件:["+fileName+"]");}
					}else{
						new Savor().save(fileName, content);
						if(log.isDebugEnabled()){log.debug("增加新的元数据文件:[" +fileName +"]");}
						
					}
				}
			} catch (Exception e) {
				rd.setResultMessage("受控端加载元数据文件失败"	+ e.getMessage());
				rd.setResultType("ERROR");
				return rd.toByteArray();
			}

		} else {
			rd.setResultMessage("无效的请求报文");
			rd.setResultType("ERROR");
			return rd.toByteArray();
		}
		// A request that was read answers the SUCCESS constant, which the console's cluster client
		// compares against; a failure above answers its ERROR result.
		return SUCCESS;
	}
	/**
	 * Writes one file on a background thread; any name other than "metadata.xml" overwrites the
	 * target after the path check.
	 */
	class Savor{
		public void save(final String fileName,final String content) {
			new Thread(){
				@Override
				public void run(){
					try{
						if(!"metadata.xml".equals(fileName)){
							OutputStream write=null;
							try{
								File target = new File(CONFIG_DIR + File.separator + fileName);
								if(!isInsideConfigDir(target)){
									throw new IOException("元数据文件路径无效:" + fileName);
								}
								write=new FileOutputStream(target);
								write.write(content.getBytes("utf8"));
								write.flush();
								log.debug("保存元数据配置文件成功:" + fileName); 
							}catch(Exception e){
								log.error("保存元数据配置文件失败:" + fileName, e); 
							}finally{
								if(write!=null){
									try{
										write.close();
									}catch(IOException e){
										log.error("关闭元数据文件失败:" + fileName, e); 
									}
								}
							}
						}else{
							try {
								// No path check is needed here because the name is fixed to
								// metadata.xml inside CONFIG_DIR.
								File file=new File(CONFIG_DIR + File.separator + "metadata.xml");
								Document oldDoc=null;
								if(file.exists()){
									SAXReader sreader = new SAXReader();
						        	oldDoc = sreader.read(new FileInputStream(file),"UTF-8");
								}
					        	SAXReader sreader = new SAXReader();
					        	// the content comes from the request, so external entities are not resolved
					        	sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					        	sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					        	sreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					        	Document newDoc = sreader.read(new StringReader(content));
					        	if(oldDoc!=null){
					        		Element oldRoot=  oldDoc.getRootElement();
					        		Element newRoot = newDoc.getRootElement();
					        		@SuppressWarnings("unchecked")
									List<Element> children = newRoot.elements();
					        		for(Element node:children){
					        			// Only new top-level element names are added. For example,
					        			// old <metadata><a/></metadata> and new <metadata><a
					        			// x="1"/><b/></metadata> give <a/><b/>: the old <a/> is
					        			// kept as it was and <b/> is appended.
					        			if(oldRoot.element(node.getName())==null){
					        				oldRoot.add((Element) node.clone());
					        			}
					        		}
					        	}else{
					        		// When no metadata.xml exists yet, the new document is written
					        		// as it stands.
					        		oldDoc=newDoc;
					        	}
					        	// The merged document is written back pretty-printed in UTF-8,
					        	// replacing the old file.
					        	OutputFormat formater = OutputFormat.createPrettyPrint();
					        	formater.setEncoding("utf-8");
					        	FileOutputStream baos = new FileOutputStream(CONFIG_DIR + File.separator + "metadata.xml");
					        	Writer outwriter = new OutputStreamWriter(baos, "utf8");
					        	XMLWriter writer = new XMLWriter(outwriter,formater);
					        	writer.write(oldDoc);
					        	outwriter.flush();
					        	baos.close();
					        	writer.close();
					        	outwriter.close();
					        	
							} catch (Exception e) {
								log.error("保存元数据文件失败:" + fileName, e); 
				        	}
						}
					}catch(Throwable e){
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Deletes one named file on a background thread; names outside CONFIG_DIR, missing files and
	 * directories are only logged.
	 */
	private class deletor{
		public void delete(final String id) {
			new Thread(){
				@Override
				public void run(){
					try{
						File file =new File(CONFIG_DIR + File.separator + id);
						if(!isInsideConfigDir(file)){
							log.error("元数据文件路径无效："+id);
						}else if(file.exists() && file.isFile()){
				        	file.delete();
				        	log.debug("删除元数据文件文件成功:" + id); 
				        }else{
				        	log.error("元数据文件不存在："+id);
				        }
					}catch(Exception e){
						log.error("删除元数据文件失败:" + id, e); 
					}
				}
			}.start();
		}
	}
	/**
	 * Sample run that merges three empty elements into metadata.xml; the save happens on a
	 * background thread started by Savor.
	 */
	public static void main(String args[]){
		String xml="<?xml version=\"1.0\" encoding=\"utf-8\"?><metadata><people/><police/><man/></metadata>";
		Savor savor=new AddMetadataConfigFileInvoker().new Savor();
		savor.save("metadata.xml", xml);
	}

}
