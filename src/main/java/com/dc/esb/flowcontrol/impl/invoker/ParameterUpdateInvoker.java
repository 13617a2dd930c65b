/*
 * Handles requests that change flow-control parameters and then saves the resulting token setup as
 * XML. invoke picks a branch from the request's table name and operation type. Flow-control rows
 * add, update, delete or clear tokens in the shared TokenManager. Fault-provider rows change the
 * flags in ESBFaultProvInfos. Dimension rows replace the dimension priority. After flow-control
 * and dimension changes, save writes every dimension, keyword, token total and period to
 * autobak/flowctrl_conf.xml under the install root. saveLocal does the same for local tokens,
 * writing to flowctrl_conf_local.xml. The static tableProType carries the last flow-control
 * operation from invoke to save.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.DimensionalTokenList;
import com.dc.esb.flowcontrol.impl.ESBFaultProvInfos;
import com.dc.esb.flowcontrol.impl.MultiDimensionalTokenContainer;
import com.dc.esb.flowcontrol.impl.TokenDimension;
import com.dc.esb.flowcontrol.impl.TokenManager;
import com.dc.esb.flowcontrol.impl.TokenPeriod;
import com.dc.esb.flowcontrol.impl.TokenServerConfig;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.flowcontrol.impl.util.DimensionUtil;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenDispatchInvoker;
import com.dc.esb.flowcontrol.rest.resource.ESBFlowCtrlTokenResource;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Instances keep no state of their own; the only mutable state is the static tableProType, which
 * every instance and every call shares.
 */
public class ParameterUpdateInvoker implements ITokenDispatchInvoker {
    private static MyLog log = MyLogHelper.getFactory().getLog(ParameterUpdateInvoker.class);
    /**
     * Set only by ESB_FLOW_CTRL requests, and read by save() to decide whether to blank the backup
     * file first. Dimension requests leave it as the previous flow-control call set it. It starts
     * as "", so no blanking can happen before the first flow-control request.
     */
    private static String tableProType = "";
    @Override
    public Properties invoke(Properties tokenInfo) {
        if (log.isDebugEnabled()) {
            log.debug("ParameterUpdateInvoker request properties: " + tokenInfo);
        }
        String tableName = tokenInfo.getProperty(TokenKeywords.TABLENAME);
        Properties result = new Properties();
        if (TokenKeywords.ESB_FLOW_CTRL.equals(tableName)) {
        	tableProType = tokenInfo.getProperty(TokenKeywords.TABLEPROTYPE);
			MultiDimensionalTokenContainer container = TokenServerContainerFactory.getInstance().getTokenServerContainer();
			TokenManager manager = container.getTokenManager();
			if ("insert".equals(tableProType)) {
				// Insert, updateAll and updateSubAll all go through addTokens with the configured
				// token callback time. Only update uses updateTokens, and only delete and clear
				// skip the time lookup.
				long time = TokenServerConfig.getConfig().getTokenCallbackTime();
				manager.addTokens(time,tokenInfo);
				result.setProperty(TokenKeywords.MESSAGE, "success");
			}else if("delete".equals(tableProType)){
				manager.deleteTokens(tokenInfo);
				result.setProperty(TokenKeywords.MESSAGE, "success");
			}else if("update".equals(tableProType)){
				long time = TokenServerConfig.getConfig().getTokenCallbackTime();
				manager.updateTokens(time, tokenInfo);
				result.setProperty(TokenKeywords.MESSAGE, "success");
			}else if("updateAll".equals(tableProType)){
				long time = TokenServerConfig.getConfig().getTokenCallbackTime();
				manager.addTokens(time,tokenInfo);
				result.setProperty(TokenKeywords.MESSAGE, "success");
			}else if("clear".equals(tableProType)){
				manager.clearToken();
				result.setProperty(TokenKeywords.MESSAGE, "success");
			}else if("updateSubAll".equals(tableProType)){
				// No message is set in this branch; the success message set after all branches
				// fills it in.
				long time = TokenServerConfig.getConfig().getTokenCallbackTime();
				manager.addTokens(time,tokenInfo);
			}
			// Runs after every flow-control request, including unrecognised operation types, so
			// the backup file matches the manager's in-memory tokens.
			save();
        }else if(TokenKeywords.ESB_FAULT_PROV.equals(tableName)) {
            // This local variable hides the static field, so fault-provider requests never change
            // what save() sees.
            String tableProType = tokenInfo.getProperty(TokenKeywords.TABLEPROTYPE);
            String serviceID = tokenInfo.getProperty(TokenKeywords.SERVICEID);
            String faultFlag = tokenInfo.getProperty(TokenKeywords.FAULT_FLAG);
            // Insert and update both store the flag for the service and replace any earlier value.
            // RequisitionInvoker refuses tokens for a stored flag other than "0".
            if("insert".equals(tableProType)) {
                ESBFaultProvInfos.setFaultFlag(serviceID, faultFlag);
            } else if("delete".equals(tableProType)) {
                ESBFaultProvInfos.remove(serviceID);
            } else if("update".equals(tableProType)){
                ESBFaultProvInfos.setFaultFlag(serviceID, faultFlag);
            }
            result.setProperty(TokenKeywords.MESSAGE, "success");
        }
      // Checked separately from the branches above and compared ignoring case. Each dimension
      // request replaces the whole priority and then rewrites the backup.
      if (TokenKeywords.DIMENSION.equalsIgnoreCase(tableName)) {
      	String tablePro = tokenInfo.getProperty(TokenKeywords.TABLEPROTYPE);
      	MultiDimensionalTokenContainer container = TokenServerContainerFactory
					.getInstance().getTokenServerContainer();
			TokenManager manager = container.getTokenManager();
			long time = TokenServerConfig.getConfig().getTokenCallbackTime();
			// Uses get rather than getProperty because the entry holds a Map object, and
			// Properties.getProperty returns null for a value that is not a String. If the entry
			// is missing, dimensionInfos is null and the next line throws NullPointerException.
			Map dimensionInfos = (Map)tokenInfo.get("dimensionInfos");
			// Only the map's values are passed on, in the order the map yields them.
			DimensionBean[] dimensionBeans = DimensionUtil.cretaDimensionPriority(dimensionInfos.values());
			manager.setTokenPriority(dimensionBeans);
			save();
      }
       // Overwrites any message set above with the same value, so every branch reports success.
       result.setProperty(TokenKeywords.MESSAGE, "success");
        if (log.isDebugEnabled()) {
            log.debug("the response properties is: " + result);
        }
        return result;
    }
    
    
    /**
     * Rebuilds the whole file from the manager's current state on every call instead of editing
     * it. The tree is a conf root holding a priority element and a dimensions element. dimensions
     * has one dimension per entry, and each dimension has one keyword child per token list. Write
     * errors are logged and swallowed, so invoke still reports success if the file could not be
     * written.
     */
    public static void save() {
		Document doc = DocumentHelper.createDocument();
		MultiDimensionalTokenContainer container = TokenServerContainerFactory
				.getInstance().getTokenServerContainer();
		TokenManager manager = container.getTokenManager();
		Map<String, TokenDimension> allTokens = manager.getAllTokens();
		
		String autobakDir = ESBConfig.getConfig().getInstallRoot() + File.separator+"conf"+
				File.separator+"flowcontrol"+File.separator+"autobak";

		File fileDir_bak = new File(autobakDir);
		// Blanks the backup file first only if three things hold: the directory already exists,
		// ESBFlowCtrlTokenResource.count is zero, and the last flow-control operation was
		// updateAll. The full write later in this method then replaces it again.
		if(fileDir_bak.exists() && ESBFlowCtrlTokenResource.count == 0 && "updateAll".equals(tableProType)){
			saveFlush(autobakDir);
		}
		
		StringBuilder builder = new StringBuilder();
		DimensionBean[] priority = manager.getTokenPriority();
		String priorityStr = "";
		if (priority != null) {
			for (DimensionBean p : priority) {
				// Example: bean channel (available) and bean service (unavailable) give
				// "channel|true;service|false" once the trailing separator is removed below.
				String priorityEntry = p.getName() + "|" + p.isAvailable();
				builder.append(priorityEntry).append(";");
			}
			// Guards the removal of the trailing separator. An empty priority array leaves the
			// builder empty, and priorityStr stays "", just as for a null array.
			if (builder.length() > 0) {
				priorityStr = builder.deleteCharAt(builder.length()-1).toString();
			}
		}
		Set<Entry<String, TokenDimension>> entrySet = allTokens.entrySet();
		doc.addElement("conf");
		doc.getRootElement().addElement("priority").setText(priorityStr);

		Element dimensions = DocumentHelper.createElement("dimensions");
		int size = entrySet.size();
		for (Entry<String, TokenDimension> entry : entrySet) {
			String dimensionName = entry.getKey();

			Element dimensionNode = DocumentHelper.createElement("dimension");
			dimensionNode.addAttribute("name", dimensionName);

			TokenDimension tokenDimension = entry.getValue();
			Map<String, DimensionalTokenList> dimensionTokens = tokenDimension
					.getAllTokenDimension();

			for (Entry<String, DimensionalTokenList> keyWordTokens : dimensionTokens
					.entrySet()) {
				String keyword = keyWordTokens.getKey();
				DimensionalTokenList tokenList = keyWordTokens.getValue();
				// Writes the list's maximum token count, not the number currently free.
				int tokenTotal = tokenList.getMaxNum();
				TokenPeriod tokenPeriod = tokenList.getTokenPeriod();
				
				Element keywordNode = DocumentHelper.createElement("keyword");
				keywordNode.addAttribute("name", keyword);
				
				keywordNode.addElement("tokenTotal").setText(
						String.valueOf(tokenTotal));
				// Each keyword always gets all five period elements, which are empty when there is
				// no period or a field is null. This keeps every keyword node the same shape.
				if (tokenPeriod != null) {
					keywordNode.addElement("MultiDate").setText(tokenPeriod.getMultiDate()==null?"":tokenPeriod.getMultiDate());
					keywordNode.addElement("Date").setText(tokenPeriod.getDate()==null?"":tokenPeriod.getDate());
					keywordNode.addElement("Week").setText(tokenPeriod.getWeek()==null?"":tokenPeriod.getWeek());
					keywordNode.addElement("Month").setText(tokenPeriod.getMonth()==null?"":tokenPeriod.getMonth());
					keywordNode.addElement("Year").setText(tokenPeriod.getYear()==null?"":tokenPeriod.getYear());
				}else{
					keywordNode.addElement("MultiDate").setText("");
					keywordNode.addElement("Date").setText("");
					keywordNode.addElement("Week").setText("");
					keywordNode.addElement("Month").setText("");
					keywordNode.addElement("Year").setText("");
				}
				dimensionNode.add(keywordNode);
			}

			dimensions.add(dimensionNode);
		}

		doc.getRootElement().add(dimensions);

		FileOutputStream baos = null;
		Writer outwriter = null;
		XMLWriter writer = null;
		try {
			// Creates the autobak directory on the first save. If it cannot be created, opening
			// the file below throws and the error is logged.
			if(!fileDir_bak.exists()){
				fileDir_bak.mkdirs();
			}
			OutputFormat formater = OutputFormat.createPrettyPrint();
			formater.setEncoding("utf-8");
			// FileOutputStream truncates any existing file, so each save replaces the whole
			// earlier snapshot.
			baos = new FileOutputStream(autobakDir+File.separator+"flowctrl_conf.xml");
			// The format declares UTF-8 and the stream also encodes UTF-8, so the XML header
			// matches the bytes written.
			outwriter = new OutputStreamWriter(baos, "utf8");
			writer = new XMLWriter(outwriter, formater);
			writer.write(doc);
			writer.flush();

		} catch (Exception e) {
			log.error(e, e);
		} finally {
			// A failure while closing is logged and not rethrown, like a write failure.
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}
    
    /**
     * Writes an empty dom4j Document, with no root element, to flowctrl_conf.xml under path,
     * replacing what was there. The directory must already exist, because nothing here creates it.
     * Errors are logged and swallowed.
     */
    public static void saveFlush(String path) {
		Document doc = DocumentHelper.createDocument();
		
		FileOutputStream baos = null;
		Writer outwriter = null;
		XMLWriter writer = null;
		try {
			OutputFormat formater = OutputFormat.createPrettyPrint();
			formater.setEncoding("utf-8");
			baos = new FileOutputStream(path+File.separator+"flowctrl_conf.xml");
			outwriter = new OutputStreamWriter(baos, "utf8");
			writer = new XMLWriter(outwriter, formater);
			writer.write(doc);
			writer.flush();

		} catch (Exception e) {
			log.error(e, e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}
   /**
    * A standalone entry point. It sets a system property, builds two sample dimensions that share
    * one TokenPeriod, and writes them through test.
    */
   public static void main(String[] args) {
       System.setProperty("com.dc.install_path","E:\\test");
	   Map<String, TokenDimension> allTokens = new HashMap<String, TokenDimension>();
	   TokenDimension channel = new TokenDimension("channel");
	   TokenPeriod tokenPeriod = new TokenPeriod();
	   tokenPeriod.setDate("9:00~12:00");
	   tokenPeriod.setMultiDate("9:00~12:00");
	   tokenPeriod.setWeek("2");
	   tokenPeriod.setMonth("12");
	   tokenPeriod.setYear("2014");
	   channel.createTokenList("channel", "ch1", 10, 100000L, tokenPeriod);
	   // Both sample dimensions are built with the name "channel". test takes element names from
	   // the map keys, not from these names.
	   TokenDimension service = new TokenDimension("channel");
	   service.createTokenList("service", "se1", 10, 100000L, tokenPeriod);
	   allTokens.put("channel", channel);
	   allTokens.put("service", service);
       test(allTokens);
   }
   /**
    * Writes the given map in a different layout from save. Element names come straight from
    * dimension names and keywords rather than from name attributes, so a name that is not a valid
    * XML element name makes dom4j throw before the try block. The priority text is fixed, and the
    * output goes to the same flowctrl_conf.xml that save writes.
    */
   private static void test(Map<String, TokenDimension> allTokens){
	   Document doc = DocumentHelper.createDocument();
		Set<Entry<String, TokenDimension>> entrySet = allTokens.entrySet();
		doc.addElement("conf");
		doc.getRootElement().addElement("priority").setText("channel;service");

		Element dimensions = DocumentHelper.createElement("dimensions");
		for (Entry<String, TokenDimension> entry : entrySet) {
			String dimensionName = entry.getKey();

			Element dimensionNode = DocumentHelper.createElement(dimensionName);

			TokenDimension tokenDimension = entry.getValue();
			Map<String, DimensionalTokenList> dimensionTokens = tokenDimension
					.getAllTokenDimension();

			for (Entry<String, DimensionalTokenList> keyWordTokens : dimensionTokens
					.entrySet()) {
				String keyword = keyWordTokens.getKey();
				DimensionalTokenList tokenList = keyWordTokens.getValue();
				int tokenTotal = tokenList.getMaxNum();
				TokenPeriod tokenPeriod = tokenList.getTokenPeriod();
				Element keywordNode = DocumentHelper.createElement(keyword);
				keywordNode.addElement("tokenTotal").setText(
						String.valueOf(tokenTotal));
				if (tokenPeriod != null) {
					keywordNode.addElement("MultiDate").setText(tokenPeriod.getMultiDate()==null?"":tokenPeriod.getMultiDate());
					keywordNode.addElement("Date").setText(tokenPeriod.getDate()==null?"":tokenPeriod.getDate());
					keywordNode.addElement("Week").setText(tokenPeriod.getWeek()==null?"":tokenPeriod.getWeek());
					keywordNode.addElement("Month").setText(tokenPeriod.getMonth()==null?"":tokenPeriod.getMonth());
					keywordNode.addElement("Year").setText(tokenPeriod.getYear()==null?"":tokenPeriod.getYear());
				}else{
					keywordNode.addElement("MultiDate").setText("");
					keywordNode.addElement("Date").setText("");
					keywordNode.addElement("Week").setText("");
					keywordNode.addElement("Month").setText("");
					keywordNode.addElement("Year").setText("");
				}
				dimensionNode.add(keywordNode);
			}
			dimensions.add(dimensionNode);
		}

		doc.getRootElement().add(dimensions);

		FileOutputStream baos = null;
		Writer outwriter = null;
		XMLWriter writer = null;
		try {
			String autobakDir = ESBConfig.getConfig().getInstallRoot() + File.separator+"conf"+
					File.separator+"flowcontrol"+File.separator+"autobak";
			File fileDir_bak = new File(autobakDir);
			if(!fileDir_bak.exists()){
				fileDir_bak.mkdirs();
			}
			OutputFormat formater = OutputFormat.createPrettyPrint();
			formater.setEncoding("utf-8");
			baos = new FileOutputStream(autobakDir+File.separator+"flowctrl_conf.xml");
			outwriter = new OutputStreamWriter(baos, "utf8");
			writer = new XMLWriter(outwriter, formater);
			writer.write(doc);
			writer.flush();

		} catch (Exception e) {
			log.error(e, e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
   }
   
   /**
    * Takes the same kind of snapshot as save, but from the manager's local tokens and local
    * priority, and writes it to flowctrl_conf_local.xml. It never blanks the file first and never
    * reads tableProType.
    */
   public static void saveLocal() {
		Document doc = DocumentHelper.createDocument();
		MultiDimensionalTokenContainer container = TokenServerContainerFactory
				.getInstance().getTokenServerContainer();
		TokenManager manager = container.getTokenManager();
		Map<String, TokenDimension> allTokens = manager.getAllLocalTokens();
		StringBuilder builder = new StringBuilder();
		DimensionBean[] priority = manager.getLocalTokenPriority();
		String priorityStr = "";
		if (priority != null) {
			for (DimensionBean p : priority) {
				String priorityEntry = p.getName() + "|" + p.isAvailable();
				builder.append(priorityEntry).append(";");
			}
			// Every entry ends with ";", so a separator is present exactly when at least one bean
			// was appended. The else branch therefore only ever sees an empty builder.
			if(builder.toString().lastIndexOf(";")!=-1){
				priorityStr = builder.toString().substring(0, builder.length() - 1);
			}else{
				priorityStr = builder.toString();
			}
			
		}
		Set<Entry<String, TokenDimension>> entrySet = allTokens.entrySet();
		doc.addElement("conf");
		doc.getRootElement().addElement("priority").setText(priorityStr);

		Element dimensions = DocumentHelper.createElement("dimensions");
		for (Entry<String, TokenDimension> entry : entrySet) {
			String dimensionName = entry.getKey();

			Element dimensionNode = DocumentHelper.createElement("dimension");
			dimensionNode.addAttribute("name", dimensionName);

			TokenDimension tokenDimension = entry.getValue();
			Map<String, DimensionalTokenList> dimensionTokens = tokenDimension
					.getAllTokenDimension();

			for (Entry<String, DimensionalTokenList> keyWordTokens : dimensionTokens
					.entrySet()) {
				String keyword = keyWordTokens.getKey();
				DimensionalTokenList tokenList = keyWordTokens.getValue();
				int tokenTotal = tokenList.getMaxNum();
				TokenPeriod tokenPeriod = tokenList.getTokenPeriod();
				
				Element keywordNode = DocumentHelper.createElement("keyword");
				keywordNode.addAttribute("name", keyword);
				
				keywordNode.addElement("tokenTotal").setText(
						String.valueOf(tokenTotal));
				if (tokenPeriod != null) {
					keywordNode.addElement("MultiDate").setText(tokenPeriod.getMultiDate()==null?"":tokenPeriod.getMultiDate());
					keywordNode.addElement("Date").setText(tokenPeriod.getDate()==null?"":tokenPeriod.getDate());
					keywordNode.addElement("Week").setText(tokenPeriod.getWeek()==null?"":tokenPeriod.getWeek());
					keywordNode.addElement("Month").setText(tokenPeriod.getMonth()==null?"":tokenPeriod.getMonth());
					keywordNode.addElement("Year").setText(tokenPeriod.getYear()==null?"":tokenPeriod.getYear());
				}else{
					keywordNode.addElement("MultiDate").setText("");
					keywordNode.addElement("Date").setText("");
					keywordNode.addElement("Week").setText("");
					keywordNode.addElement("Month").setText("");
					keywordNode.addElement("Year").setText("");
				}
				dimensionNode.add(keywordNode);
			}

			dimensions.add(dimensionNode);
		}

		doc.getRootElement().add(dimensions);

		FileOutputStream baos = null;
		Writer outwriter = null;
		XMLWriter writer = null;
		try {
			String autobakDir = ESBConfig.getConfig().getInstallRoot() + File.separator+"conf"+
					File.separator+"flowcontrol"+File.separator+"autobak";
			File fileDir_bak = new File(autobakDir);
			if(!fileDir_bak.exists()){
				fileDir_bak.mkdirs();
			}
			OutputFormat formater = OutputFormat.createPrettyPrint();
			formater.setEncoding("utf-8");
			baos = new FileOutputStream(autobakDir+File.separator+"flowctrl_conf_local.xml");
			outwriter = new OutputStreamWriter(baos, "utf8");
			writer = new XMLWriter(outwriter, formater);
			writer.write(doc);
			writer.flush();

		} catch (Exception e) {
			log.error(e, e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}
   
   
}
