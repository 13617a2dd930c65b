/*
 * Persists the backup-library settings as paramname/paramvalue rows through named statements run
 * by DBProcessHelper, and reads them back into a BakLibConfigBean. save runs delBakLibConfig first
 * and then adds one row per setting, while getAll walks the returned rows and sets the matching
 * bean field. The path goes through encode on save and decode on load. Both methods catch every
 * exception: save reports failure as a message, with null meaning success, and getAll returns the
 * bean as filled so far.
 */
package com.dc.esb.monitor.view.monitor.log.logSysConfig;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BakLibConfigDBUtil {
	protected static final MyLog log = MyLogHelper.getFactory().getLog(
            BakLibConfigDBUtil.class);

	// Writes each byte of the path as a three-digit decimal number
	public static String encode(String path) {
		StringBuffer buffer = new StringBuffer();
		byte[] pathBytes = path.getBytes();
		for (int i : pathBytes) {
			// Masking with 0xFF maps signed bytes to 0 to 255 so every group is three digits, e.g.
			// 65 becomes "065" and byte -28 becomes "228".
			buffer.append(String.format("%03d", i & 0xFF));
		}
		path = buffer.toString();
		return path;
	}

	// Reads back three-digit groups written by encode
	public static String decode(String path) {
		char[] charArray = path.toCharArray();
		// Expects a length that is a multiple of three, as encode produces, giving one output byte
		// per group.
		byte[] t = new byte[charArray.length / 3];
		// i advances three chars per pass, once in the loop header and twice by ++i below, while
		// ss counts bytes; "065066" yields bytes 65 and 66.
		for (int i = 0, ss = 0; i < charArray.length; i++, ss++) {
			String f = charArray[i] + "";
			String s = charArray[++i] + "";
			String m = charArray[++i] + "";
			int b = Integer.parseInt(f + s + m);
			// The cast narrows values above 127 back, e.g. 228 to -28, restoring the signed byte
			// that encode read.
			t[ss] = (byte) b;
		}
		return new String(t);

	}

	public static String save(BakLibConfigBean bean) {
		String msg =null;
		DBProcessHelper db = new DBProcessHelper();
		String dsql ="delBakLibConfig";
		String sql = "addBakLibConfig";
		DBGhost ghost =null;
		try {
			ghost = new DBGhost(dsql,new HashMap<String, Object>());
			DBProcessHelper.execute(ghost);
			String path=bean.getBak_log_save_path();
			Map<String, Object> parm=new HashMap<String, Object>();
			parm.put("paramname", "bak_log_save_path");
			parm.put("paramvalue", encode(path));
			ghost = new DBGhost(sql,parm);
			DBProcessHelper.execute(ghost);
			Map<String, Object> parm1=new HashMap<String, Object>();
			parm1.put("paramname", "bak_frequency");
			int frequency = bean.getBak_frequency();
			parm1.put("paramvalue", frequency);
			ghost = new DBGhost(sql,parm1);
			DBProcessHelper.execute(ghost);
			// A flag gets a row only when true; getAll leaves missing flags at false.
			if(bean.isAfter_bak_del()){
				Map<String, Object> parm3=new HashMap<String, Object>();
				parm3.put("paramname", "after_bak_del");
				parm3.put("paramvalue", bean.isAfter_bak_del());
				ghost = new DBGhost(sql,parm3);
				DBProcessHelper.execute(ghost);
			}
			if(bean.isNo_del()){
				Map<String, Object> parm3=new HashMap<String, Object>();
				parm3.put("paramname", "no_del");
				parm3.put("paramvalue", bean.isNo_del());
				ghost = new DBGhost(sql,parm3);
				DBProcessHelper.execute(ghost);
			}
			// history_save_cycle is stored only together with bak_history_del; otherwise getAll
			// keeps the bean default of 2.
			if(bean.isBak_history_del()){
				Map<String, Object> parm3=new HashMap<String, Object>();
				parm3.put("paramname", "bak_history_del");
				parm3.put("paramvalue", bean.isBak_history_del());
				ghost = new DBGhost(sql,parm3);
				DBProcessHelper.execute(ghost);
				Map<String, Object> parm4=new HashMap<String, Object>();
				parm4.put("paramname", "history_save_cycle");
				parm4.put("paramvalue", bean.getHistory_save_cycle());
				ghost = new DBGhost(sql,parm4);
				DBProcessHelper.execute(ghost);
			}
			db.submit();
		} catch (DBException e) {
			msg="保存失败！";
			if (log.isErrorEnabled())
                log.error(e, e);
		}catch(Exception e){
			msg="保存失败";
			if (log.isErrorEnabled())
                log.error(e, e);
		}
		return msg;
	}

	public static BakLibConfigBean getAll() {
		String sql = "getBakLibConfig";
		BakLibConfigBean bean = new BakLibConfigBean();
		DBGhost ghost =null;
		try {
			ghost = new DBGhost(sql,new HashMap<String, Object>());
			List<Map<String, String>> result = DBProcessHelper.execute(ghost);
			for (Map<String, String> item : result) {
				
				if(item.get("paramname").equals("bak_log_save_path")){
					bean.setBak_log_save_path(decode(item.get("paramvalue")));
				}
				if(item.get("paramname").equals("bak_frequency")){
					// A value that fails parseInt ends the loop in the catch below, so later rows
					// are not applied.
					bean.setBak_frequency(Integer.parseInt(item.get("paramvalue")));
				}
				if (item.get("paramname").equals("no_del")) {
					bean.setNo_del(Boolean.parseBoolean(item.get("paramvalue")));
				}
				if (item.get("paramname").equals("after_bak_del")) {
					bean.setAfter_bak_del(Boolean.parseBoolean(item.get("paramvalue")));
				}
				if (item.get("paramname").equals("bak_history_del")) {
					bean.setBak_history_del(Boolean.parseBoolean(item.get("paramvalue")));
				}
				if (item.get("paramname").equals("history_save_cycle")) {
					bean.setHistory_save_cycle(Integer.parseInt(item.get("paramvalue")));
				}
			}
		} catch (DBException e) {
			if (log.isErrorEnabled())
                log.error(e, e);
		}catch(Exception e){
			if (log.isErrorEnabled())
                log.error(e, e);
		}
		return bean;
	}
	
	/**
	 * Prints each UTF-8 byte as its signed decimal value with no padding or separator, unlike
	 * encode's fixed three-digit groups.
	 */
	public static void main(String[] args) {
		String mm="wo shi yi ge ren !";
		try {
			byte[] bytes=mm.getBytes("utf-8");
			StringBuffer buffer=new StringBuffer();
			for(byte b : bytes){
				buffer.append(b);
			}
			System.out.println(buffer.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}

}
