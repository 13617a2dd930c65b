/*
 * Exposes two GET endpoints that read router records through a MyBatis session and return them as
 * a plain-text success message. Both fill a parameter map from the current kernel, out and in
 * locations held by GlobalParam and run the same selectRouterRecords statement. Any exception
 * becomes a failure message. The second endpoint also passes a location and a name prefix.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.rest.util.Message;

import java.util.HashMap;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;

@Path("routeTable")
public class RouteTable {

	@GET
	@Path("getAllRouteTable")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAll(){
		SqlSession session = null;
		try{
			// Each call opens its own session. The finally block closes it even when the query
			// throws, and the null check covers a failure inside openSession.
			session = DAOFactory.getInstance().getSqlMapper().openSession();
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("routername", GlobalParam.getInstance().getCurKernelLoc());
			param.put("outlocation", GlobalParam.getInstance().getCurOutLoc());
			param.put("inlocation", GlobalParam.getInstance().getCurInLoc());
			return Message.buildSuccessMessage(session.selectList("selectRouterRecords", param));
		}catch(Exception e){
			e.printStackTrace();
			return Message.buildFieldMessage("业务操作失败");
		}finally{
			if(session != null)
				session.close();
		}
	}
	@GET
	@Path("getRouteTable")
	@Produces(MediaType.TEXT_PLAIN)
	public String query(@NotNull(message = "[serviceid] param can not be null")
						@Size(min = 1, message = "The size of [serviceid] param must >= 1")
						@QueryParam("serviceid") String serviceid){
		SqlSession session = null;
		try{
			session = DAOFactory.getInstance().getSqlMapper().openSession();
			HashMap<String, String> param = new HashMap<String, String>();
			// location and routername both receive the kernel location.
			param.put("location",GlobalParam.getInstance().getCurKernelLoc());
			// The trailing % is the SQL wildcard, so serviceid ABC is passed as ABC%.
			param.put("name",serviceid+"%");
			param.put("routername", GlobalParam.getInstance().getCurKernelLoc());
			param.put("outlocation", GlobalParam.getInstance().getCurOutLoc());
			param.put("inlocation", GlobalParam.getInstance().getCurInLoc());
			return Message.buildSuccessMessage(session.selectList("selectRouterRecords", param));
		}catch(Exception e){
			e.printStackTrace();
			return Message.buildFieldMessage("业务操作失败");
		}finally{
			if(session != null)
				session.close();
		}
	}	
}
