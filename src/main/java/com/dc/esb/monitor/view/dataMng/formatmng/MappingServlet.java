package com.dc.esb.monitor.view.dataMng.formatmng;

import com.dc.esb.monitor.impls.metadata.MetadataContainer;
import com.dc.esb.monitor.impls.metadata.MetadataQueryHandler;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataQueryHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MappingServlet extends HttpServlet
{
    private IMetadataQueryHandler handler = new MetadataQueryHandler();
	public static final String CONTENT_TYPE_XML="text/xml;charset=UTF-8";
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // The request is dispatched on actionType. A missing or unknown value writes an empty
        // response.
        String actionType = req.getParameter("actionType");
        resp.setContentType(CONTENT_TYPE_XML);
        if("getAll".equals(actionType)) //获取所有服务
        {
            String serviceIds = doGetMetadataServiceName(req, resp);
            resp.getWriter().write(serviceIds);
        }
        else if("getBySelect".equals(actionType)) //选择源或目标后获取相应服务
        {
            System.out.println("SelectServivceId:" + req.getParameter("selectServivceId"));
            String serviceIds = doGetMetadataServiceName(req, resp);
            resp.getWriter().write(serviceIds);
        }
        else if("saveMapping".equals(actionType)) //保存映射规则
        {
            String servivceId = req.getParameter("servivceId");
            String mappingNodeConfig = req.getParameter("mappingNodeConfig");
            String mappingEngineConfig = req.getParameter("mappingEngineConfig");
            System.out.println("MappingServiceId:" + servivceId);
            System.out.println("MappingNodeConfig:" + mappingNodeConfig);
            System.out.println("MappingEngineConfig:" + mappingEngineConfig);
        }
        else if("getServiceMetadatas".equals(actionType)) //获取源及目标数据树
        {
            String servivceIds = req.getParameter("servivceIds");
            System.out.println("ServivceIds:" +  servivceIds);
            resp.getWriter().write(doGetMetadata(req, resp));
        }
        else if("".equals(actionType))
        {
            
        }
        else if("".equals(actionType))
        {
            
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // POST is handled exactly like GET.
        doGet(req, resp);
    }
    
    /**
     * Produces XML such as <services type="src"><service id="A"/></services>. Values are escaped,
     * and a missing "from" parameter prints as the text null.
     */
    private String doGetMetadataServiceName(HttpServletRequest request, HttpServletResponse response)
    {
        String selectServivceId = request.getParameter("selectServivceId");
        String from = request.getParameter("from");
        StringBuffer buffer = new StringBuffer();
        List<String> list = (List<String>) getMappingServiceId(selectServivceId);
        buffer.append("<services type=\""+escapeXml(from)+"\">");
        
        for (Object obj : list)
        {
            String serviceid = (String) obj;
            buffer.append("<service id=\""+escapeXml(serviceid)+"\"/>");
        }
        buffer.append("</services>");
        return buffer.toString();
    }
    
    /**
     * @param selectServivceId
     * @return
     */
    private Object getMappingServiceId(String selectServivceId)
    {
        List<String> list = new ArrayList<String>();
        IMetadataContainer container=handler.queryServiceNames(selectServivceId);
        String state=null;
        // A null container or any state other than "success" gives an empty list.
        if(container == null) return list;
        state=  container.getProperty("state");
        if(!state.equals("success")) return list;
        List listServiceId=container.getChild();
        if(listServiceId != null)
        {
            for(int i=0;i<listServiceId.size();i++)
            {
                 container = (IMetadataContainer)listServiceId.get(i);
                 // Service ids are trimmed, and blank ones are skipped.
                 if(container.getProperty("serviceid")!=null && !container.getProperty("serviceid").trim().equals(""))
                     list.add(container.getProperty("serviceid").trim());
           }  
        }
        return list;
    }

    private String doGetMetadata(HttpServletRequest request, HttpServletResponse response)
    {
        String from = request.getParameter("from");
        MetadataContainer service = null;
        // A missing parameter becomes "", which splits to a single empty id. That id is skipped,
        // so the children array is empty.
        String serviceIds = request.getParameter("servivceIds") == null ? "" : request.getParameter("servivceIds");
        String[] metaDataList = serviceIds.split(",");
        StringBuffer result = new StringBuffer();
        int i=0;
        // The root JSON object is named metadataRoot, and each queried service is added as a
        // child.
        result.append("{\"metatype\":\""+escapeJson(from)+"\",\"name\" : \"metadataRoot\", \" value\" : \"\"");
        result.append(", \"children\" :[");
        for (String metadataId : metaDataList)
        {
            if (!metadataId.equals(""))
            {
                i++;
                service = (MetadataContainer) handler.queryService(metadataId);
                result.append(service.toJson());
                result.append(",");
            }
            
        }
        // Drops the trailing comma. For "a,b" this gives two children separated by one comma.
        if(i>0)
        {
            StringBuffer temp=new StringBuffer();
            temp.append(result.substring(0,result.length()-1));
            result=temp;
            
        }
        result.append("]");
        result.append("}");
        return result.toString();
    }

    // 转义写入XML属性值的文本，null 原样输出
    private static String escapeXml(String value)
    {
        if (value == null) return null;
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // 转义写入JSON字符串的文本，null 原样输出
    private static String escapeJson(String value)
    {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
            .replace("\r", "\\r").replace("\n", "\\n");
    }
}
