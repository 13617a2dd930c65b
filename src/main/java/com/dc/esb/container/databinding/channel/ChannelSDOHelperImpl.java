/*
 * Serialises service data objects to bytes and parses them back per service, using either code
 * generated from metadata or a fixed serializer. load and save both need a non-empty serviceid
 * property. While ConfigTransformServlet.isOpen() is false, a parser or packer class is generated
 * from the service's metadata structure, loaded, cached by class name and instantiated on each
 * call; otherwise SDORSerialize and SDOSerialize do the work directly. The node type from
 * ESBConfig decides whether generated code targets the request or the response subtree.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.data.ISDOHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.transform.ConfigTransformServlet;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.PackerException;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.generator.IGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelSDOHelperImpl implements ISDOHelper {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ChannelSDOHelperImpl.class);
	private static final String SHOULD_UNPACK = "should_unpack";
	/**
	 * Loaded generated classes keyed by class name, such as Packer_1001 or Paser_1001; packers and
	 * parsers share this map, their prefixes keep keys apart, and entries are added under the
	 * instance lock.
	 */
	private ConcurrentHashMap<String, Class> container = new ConcurrentHashMap<String, Class>();
	
	@Override
	public IServiceDataObject load(byte[] bytes, Properties props) throws IOException {
		IServiceDataObject sdo = null;
		
		String serviceid = props.getProperty("serviceid");
		// The service id names both the metadata structure and the generated class, so a missing
		// or empty one is rejected before any work.
		if(serviceid == null || serviceid.length() == 0){
			String errorMessage = "can not get value of serviceid";
			log.error(errorMessage);
			throw new IOException(errorMessage);
		}
		
		
		if(!ConfigTransformServlet.isOpen()){
			IParser parser = null;
			
			// Any failure while generating or loading the parser is only logged at debug level;
			// parser stays null and the check below turns that into an IOException naming the
			// service.
			try{
				parser = getSDOParser(serviceid);
			}catch(Throwable e1){
				if(log.isDebugEnabled()){
					log.debug("cannot use metadata,because of" + e1.getMessage());
				}
			}
			if(parser == null){
				throw new IOException("instance of IParser for service [" + serviceid +"] is null.");
			}else{
				try {
					// The generated parser is called without a context.
					sdo = parser.parse(bytes, null);
				} catch (ParserException e) {
					throw new IOException(ExceptionHelper.fullPrintException(e));
				}
				if(log.isDebugEnabled()){
			  		log.debug("serial sdo based metadata application finished...");
			  	}
			}
		}else{
			// With the transform switch open, bytes are parsed by SDORSerialize without looking up
			// service metadata.
			SDORSerialize reserial = new SDORSerialize();
			try {
				sdo = reserial.parse(bytes, null);
			} catch (ParserException e) {
				throw new IOException(ExceptionHelper.fullPrintException(e));
			}
			
		}
		return sdo; 
	}
	
	@Override
	public byte[] save(IServiceDataObject data, Properties props) throws IOException {
		IPacker packer = null;
		byte[] stream = null;
		
		String serviceid = props.getProperty("serviceid");
		if(serviceid == null || serviceid.length() == 0){
			String errorMessage = "can not get value of serviceid";
			log.error(errorMessage);
			throw new IOException(errorMessage);
		}
		
		if(!ConfigTransformServlet.isOpen()){
			try{
				String alterNativeValue = props.getProperty("alternative");
				// Only a case-insensitive "true" selects the alternative packer; null or any other
				// value gives the normal one.
				boolean alternative = alterNativeValue != null && alterNativeValue.equalsIgnoreCase("true") ;
				
				packer = getSDOPacker(serviceid,alternative);
			}catch(Throwable e){
				e.printStackTrace();
			}
			if(packer == null){
				throw new IOException("instance of IPacker for service [" + serviceid +"] is null.");
			}else{
				try {
					stream = packer.pack(data);
				} catch (PackerException e) {
					throw new IOException(ExceptionHelper.fullPrintException(e));
				}
				if(log.isDebugEnabled()){
			  		log.debug("serial sdo based metadata application finished...");
			  	}
			}
		}else{
			// On this path only CompositeDataSDOImpl is serialised; any other type is logged and
			// stream stays null.
			if(data instanceof CompositeDataSDOImpl){
				if(log.isDebugEnabled()){
					log.debug("serial sdo based channel application...");
				}
				SDOSerialize serialize = new SDOSerialize();
				try {
					stream = serialize.pack(data);
				} catch (PackerException e) {
					throw new IOException(ExceptionHelper.fullPrintException(e));
				}	
			}else{
				log.error("unsupport sdo type " + data.getClass());
			}
		}
		return stream;
	}
	
	private byte[] pack(CompositeData cd){
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}
	
	private CompositeData unpack(byte[] msg){
		NewConvertUtil util = new NewConvertUtil();
		return util.unpack(msg);
	}
	
	/**
	 * Class name example: service 1001 gives Packer_1001, or AlterNativePackerPacker_1001 when
	 * isAlterNative is true; each call returns a new instance of the cached class.
	 */
	private IPacker getSDOPacker(String serviceName, boolean isAlterNative) throws LoadException,GenerationException, JavaCompilerException, InstantiationException, IllegalAccessException{
		
		/*根据服务号，动态获取或产生包含Packer方法的类（generator）；
		* 基于包名和类名（即包路径），动态加载此类（loadClass）并缓存;
		* 通过该类的实例完成 SDO 到字节数组的组包。
		* 
		* */
		
		String javaFileName = "Packer_" + serviceName;
		
		if(isAlterNative){
			javaFileName = "AlterNativePacker" + javaFileName;
		}
		
		Class clazz =container.get(javaFileName);
		
		// Lock-free lookup first; the second lookup inside synchronized(this) stops two threads
		// from generating and loading the same class twice.
		if(clazz == null){
			synchronized(this){
				if(container.get(javaFileName) == null){
					
					IMetaNode sdoStruct = MetaStructManagerImpl.getInstance().getServiceMetaStruct(serviceName);
					
					IMetaNode desStruct = null;
			
					int nodeType = ESBConfig.getConfig().getNodeType();
			
					String root = "";
					// On an inbound node the normal packer targets the first child of the request
					// node and the alternative packer the response node; on an outbound node the
					// two swap.
					switch(nodeType){
						case ContainerConstants.ESB_IN_NODE : root = (isAlterNative)? "response" : "request" ; desStruct = findNodeWithNodeName(root,sdoStruct).getChildren().get(0); break;
						case ContainerConstants.ESB_OUT_NODE : root = (isAlterNative)? "request" : "response"; desStruct = findNodeWithNodeName(root,sdoStruct).getChildren().get(0); break;
						default : break;
					}
					// Only the normal packer's target structure is marked with isServicePacker.
					if (!isAlterNative) desStruct.addAttr("isServicePacker", "true");
					IGenerator generator = ((PackerManagerImpl)PackerManagerImpl.getInstance()).getPackerGenerator(sdoStruct, desStruct, "xml", javaFileName);
					// The class is loaded and cached only when generation reports success;
					// otherwise nothing is stored and a later call tries generation again.
					if(generator.generator()){
						clazz = JavaCompiler.loadClass("com.dc.governance.metadata.impls.runtime." + javaFileName);
						container.put(javaFileName, clazz);
					}
				}
			}
		}
		// Reread from the cache so a thread that skipped generation picks up the class another
		// thread stored.
		clazz = container.get(javaFileName);
		return (IPacker)clazz.newInstance();	
	}
	
	
	/**
	 * Same scheme as getSDOPacker with key Paser_ plus the service id, for example Paser_1001, and
	 * with no alternative variant.
	 */
	private IParser getSDOParser(String serviceName) throws LoadException,GenerationException, JavaCompilerException, InstantiationException, IllegalAccessException{
		
		/*根据服务号，动态获取或产生包含解析方法的类（generator）；
		* 基于包名和类名（即包路径），动态加载此类（loadClass）并缓存;
		* 通过该类的实例完成字节数组到 SDO 的解析。
		* 
		* */
		
		String javaFileName = "Paser_" + serviceName;
		
		Class clazz = container.get(javaFileName);
		
		if(clazz == null){
			synchronized(this){
				if(container.get(javaFileName) == null){
					
					IMetaNode sdoStruct = MetaStructManagerImpl.getInstance().getServiceMetaStruct(serviceName);
					
					IMetaNode desStruct = null;
			
					int nodeType = ESBConfig.getConfig().getNodeType();
					
					// The parser reads the side opposite the normal packer: the response subtree's
					// first child on an inbound node, the request subtree's on an outbound one.
					switch(nodeType){
						case ContainerConstants.ESB_IN_NODE : desStruct = findNodeWithNodeName("response",sdoStruct).getChildren().get(0); break;
					
						case ContainerConstants.ESB_OUT_NODE : desStruct = findNodeWithNodeName("request",sdoStruct).getChildren().get(0);	break;
						default : break;
					}
					desStruct.addAttr("isServiceParser", "true");
					// Arguments run the other way from the packer generator: target structure
					// first, then the service structure.
					IGenerator generator = ((ParserManagerImpl)ParserManagerImpl.getInstance()).getParserGenerator(desStruct, sdoStruct, "xml",javaFileName);
					if(generator.generator()){
						clazz = JavaCompiler.loadClass("com.dc.governance.metadata.impls.runtime." + javaFileName);
						container.put(javaFileName, clazz);
					}
				}
			}
		}
		clazz = container.get(javaFileName);
		return (IParser)clazz.newInstance();
		
	}
	
	/**
	 * Depth-first pre-order search returning the first node whose meta node name equals nodeName,
	 * or null for a null tree or no match; for root with children [request, response], searching
	 * "request" checks root, then returns the first child.
	 */
	private IMetaNode findNodeWithNodeName(String nodeName,IMetaNode struct){
		IMetaNode des = null;
		if(struct == null) return des;
		String metaNodeName = struct.getMetaNodeName();
		if(metaNodeName.equals(nodeName)){
			des = struct;
		}else{
			List<IMetaNode> children = struct.getChildren();
			for(int i = 0 ; i < children.size() ; i ++){
				IMetaNode child = children.get(i);
				des = findNodeWithNodeName(nodeName,child);
				if(des != null)return des;
			}
		}
		return des;
	}
}
