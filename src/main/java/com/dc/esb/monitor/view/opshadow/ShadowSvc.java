/*
 * Returns one page of operation-log entries, filtered by time range and menu name, as a Model that
 * pairs the total row count with that page's rows.
 */
package com.dc.esb.monitor.view.opshadow;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.rest.util.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class ShadowSvc {

	private static MyLog logger = MyLogHelper.getFactory().getLog(ShadowSvc.class);
	
	
		public Model getShadowInfo(String startTime,String endTime,String menuname, String currentPage, String pageNum) {
			  	String sqlForOracle = "getShadowList";
				String sqlForOracleCount = "getShadowListCount";
				Map<String, Object> param = new HashMap<String, Object>();
				// Empty filters become null so the statements receive no value for them.
				if("".equals(startTime))
					startTime = null;
				if("".equals(endTime))
					endTime = null;
				if("".equals(menuname))
					menuname = null;
				param.put("startTime", startTime);
				param.put("endTime", endTime);
				param.put("menuname", menuname);
				 int curPage = Integer.parseInt(currentPage);
				 int pNum = Integer.parseInt(pageNum);
			     // Page bounds are 1-based and inclusive; page 3 with 20 rows per page gives rows
			     // 41 to 60.
			     int StartNum = (curPage - 1) * pNum + 1;
			     int EndNum  = curPage * pNum;
				List<ShadowPagingModel> list = new ArrayList<ShadowPagingModel>();
				List<ShadowPagingModel> countList = new ArrayList<ShadowPagingModel>();
				SqlSession session = DAOFactory.getInstance().getSqlSession();
				try {
					// The count query runs before the paging bounds are added to the parameters.
					// The total is taken as the number of rows it returns.
					countList = session.selectList(sqlForOracleCount, param);
					param.put("startNum",StartNum);
					param.put("endNum",EndNum);
					list = session.selectList(sqlForOracle,param);
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					if (session != null)
						session.close();
				}
				Model model = new Model(countList.size(),list);
				return model;
			
		}
}
