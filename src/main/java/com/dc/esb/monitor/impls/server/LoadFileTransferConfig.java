/*
 * Loads the FTP file-transfer configurations from the database and turns them into one byte
 * payload. invoke opens a MyBatis session from DAOFactory and runs the getAllFTPTransform
 * statement with the name parameter set to null. It hands the rows to pack, which stores each row
 * as a nested Properties keyed by its name and encodes the whole map with TokenTools. Failures are
 * printed and give a null result instead of an exception.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.fileTransformMng.fileTransform.FileTransformDataBean;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

@InvokerDesc(code = "LOAD_FTPTRANSFORM", type = "Server", description = "LOAD FTPTRANSFORM")
public class LoadFileTransferConfig implements ICompInvoker{

	@Override
	public byte[] invoke(byte[] body, Properties headers) {
		Map<String,String> map = new HashMap<String,String>();
		// The name key is present but null, and the mapped statement receives it as its parameter.
		map.put("name",null);
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().getSqlSession();
			List<FileTransformDataBean> dataBeans = session.selectList("getAllFTPTransform",map);
			return pack(dataBeans);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closing in finally releases the session after success or failure; the null check
			// covers getSqlSession throwing before the assignment.
			if(session != null){
				session.close();
			}
		}
		// Reached only after an exception was caught above.
		return null;
	}
	/**
	 * 将查询到的FileTransformDataBean对象列表转换成字节流
	 */
	public byte[] pack(List<FileTransformDataBean> allbean){
		Properties body = new Properties();
		// Each row becomes its own Properties stored under its name, so two rows with the same
		// name leave only the later one, and an empty list gives an empty map. setProperty rejects
		// null values with NullPointerException, which is why splitProcessor and splitTag are
		// guarded and a null systemId becomes an empty string; the unguarded getters must return
		// non-null values.
		for (FileTransformDataBean dbBean : allbean) {
			Properties oneBean = new Properties();
			String beanName = dbBean.getName();
			oneBean.setProperty("name", beanName);
			// firstTime is sent as epoch milliseconds, so a time one second after the epoch
			// becomes "1000".
			oneBean.setProperty("firstTime", String.valueOf(dbBean.getFirstTime().getTime()));
			oneBean.setProperty("period", dbBean.getPeriod());
			oneBean.setProperty("status", dbBean.getStatus());
			oneBean.setProperty("hostName", dbBean.getHostName());
			oneBean.setProperty("port", String.valueOf(dbBean.getPort()));
			oneBean.setProperty("userName", dbBean.getUserName());
			oneBean.setProperty("password", dbBean.getPassword());
			oneBean.setProperty("destPath", dbBean.getDestPath());
			oneBean.setProperty("split", String.valueOf(dbBean.isSplit()));
			String processor = dbBean.getSplitProcessor();
			if(processor != null){
				oneBean.setProperty("splitProcessor", processor);
			}
			String tag = dbBean.getSplitTag();
			if(tag != null){
				oneBean.setProperty("splitTag", tag);
			}
			oneBean.setProperty("matchRule", dbBean.getMatchRule());
			oneBean.setProperty("fileMatchImpl", dbBean.getFileMatchImpl());
			oneBean.setProperty("transfer", dbBean.getTransfer());
			oneBean.setProperty("channelId", dbBean.getChannelId());
			oneBean.setProperty("serverId", dbBean.getServerId());
			oneBean.setProperty("notifySys", String.valueOf(dbBean.isNotifySys()));
			oneBean.setProperty("systemId", dbBean.getSystemId()==null?"":dbBean.getSystemId());
			oneBean.setProperty("endDo", dbBean.getEndDo());
			// localPath is written only when saveToFile is true; otherwise the entry has no
			// localPath key at all.
			if(dbBean.isSaveToFile()){
				oneBean.setProperty("saveToFile", "true");
				oneBean.setProperty("localPath", dbBean.getLocalPath());
			}else{
				oneBean.setProperty("saveToFile", "false");
			}
			oneBean.setProperty("remotePath", dbBean.getRemotePath());
			body.put(beanName, oneBean);
		}
		try {
			// On IOException the stack trace is printed and the method falls through to return
			// null.
			return TokenTools.unpackProps(body, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
