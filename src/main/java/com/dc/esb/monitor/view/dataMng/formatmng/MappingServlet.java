/*
 * Serves the mapping tool over HTTP, with doPost handing each request to doGet, which dispatches
 * on the actionType parameter. It answers with service-id lists as XML, metadata trees as
 * JSON-like text built from the metadata query handler, and stored mapping templates from
 * TransformerSvc. It also saves posted mappings through saveMapping, which writes through
 * TransformerSvc and direct DBProcessHelper inserts. The from parameter and the service ids placed
 * in the output pass through escapeXml or escapeJson, which replace each format's special
 * characters.
 */
package com.dc.esb.monitor.view.dataMng.formatmng;

import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.metadata.MetadataContainer;
import com.dc.esb.monitor.impls.metadata.MetadataQueryHandler;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataQueryHandler;
import com.dc.esb.monitor.mapping.web.MessageHandler;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MappingServlet extends HttpServlet
{
    /**
     * Created once with the servlet and shared by every request it handles.
     */
    private IMetadataQueryHandler handler = new MetadataQueryHandler();
	public static final String CONTENT_TYPE_XML="text/xml;charset=UTF-8";
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // The request is dispatched on actionType. A missing or unknown value writes an empty
        // response.
        // the mapping tool posts its mappings' text in UTF-8
        req.setCharacterEncoding("UTF-8");
        String actionType = req.getParameter("actionType");
        // Set before dispatch, so the JSON text from getServiceMetadatas is also sent as text/xml.
        resp.setContentType(CONTENT_TYPE_XML);
        if("getAll".equals(actionType)) //获取所有服务
        {
            // getAll and getBySelect run the same code, reading selectServivceId and from.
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
            // Failure answers 500 naming the service; success writes no body, leaving an empty 200
            // response.
            if (!saveMapping(servivceId, req.getParameter("esbmapping")))
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "保存映射" + servivceId + "失败");
        }
        else if("getMapping".equals(actionType)) //已保存的映射，映射工具打开它
        {
            // A null template answers 404; otherwise the template text is the whole body.
            String template = new TransformerSvc().getMappingTemplate(req.getParameter("servivceId"));
            if (template == null)
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "映射" + req.getParameter("servivceId") + "不存在");
            else
                resp.getWriter().write(template);
        }
        else if("getServiceMetadatas".equals(actionType)) //获取源及目标数据树
        {
            String servivceIds = req.getParameter("servivceIds");
            System.out.println("ServivceIds:" +  servivceIds);
            // The ids are read again inside doGetMetadata; the copy here only goes to the console.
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
        doGet(req, resp);
    }
    
    /**
     * Stores the mapping tool's mappings (the esbmapping field that MessageHandler.sendMappingMessage
     * posts) as the console's format mapping of the service id: per target
     * "id@target@source@transform type@style", FILESEPRATOR, "mapping data###xpdl", joined by
     * IDSEPRATOR. The first replaces the service's mapping (TransformerSvc.updateTransformer), the
     * others are added as its further targets at the same locations.
     */
    private boolean saveMapping(String servivceId, String mappings)
    {
        // A missing or blank id or mappings value fails before anything is written.
        if (servivceId == null || servivceId.trim().equals("") || mappings == null || mappings.trim().equals(""))
            return false;
        TransformerSvc trans = new TransformerSvc();
        // String.split treats both separators as regular expressions.
        String[] entries = mappings.split(MessageHandler.IDSEPRATOR);
        try
        {
            for (int i = 0; i < entries.length; i++)
            {
                String[] entry = entries[i].split(MessageHandler.FILESEPRATOR, 2);
                // With name "x@TGT@SRC@t@s", index 1 is the target TGT, 2 the source SRC, 3 the
                // transform type and 4 the style; index 0 is not used. An entry with fewer parts,
                // or without FILESEPRATOR, throws an index error that the catch turns into false.
                String[] name = entry[0].split("@");
                // the xpdl holds "##"-joined expressions, so only the first "###" parts the two
                String[] content = entry[1].split("###", 2);
                Format format = new Format(servivceId);
                format.setTargetId(name[1]);
                format.setSourceId(name[2]);
                format.setTransformtype(name[3]);
                format.setType(name[4]);
                format.setMappingData(content[0]);
                format.setTemplate(content[1]);
                if (i == 0)
                {
                    if (!trans.updateTransformer(format))
                        return false;
                    continue;
                }
                // Later targets store their mapping data as a new config, and its id is reused for
                // every location below.
                String mappingId = trans.addConfig(format.getMappingData());
                if (mappingId == null)
                    return false;
                for (String location : trans.getMappingLocations(servivceId))
                {
                    Map<String, Object> param = new HashMap<String, Object>();
                    // Each location gets its own row with a fresh id from the mappingid_sq
                    // sequence.
                    param.put("id", SequenceManagerFactory.getInstance().getSequenceManager("mappingid_sq").nextValue());
                    param.put("serviceid", servivceId);
                    param.put("mappingid", mappingId);
                    param.put("targetid", format.getTargetId());
                    param.put("sourceid", format.getSourceId());
                    param.put("transformtype", format.getTransformtype());
                    param.put("type", format.getType());
                    param.put("location", location);
                    DBProcessHelper.execute(new DBGhost("addTransformer02", param));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure returns false at once; entries already written earlier in the loop are
            // not undone here.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private String doGetMetadataServiceName(HttpServletRequest request, HttpServletResponse response)
    {
        String selectServivceId = request.getParameter("selectServivceId");
        String from = request.getParameter("from");
        StringBuffer buffer = new StringBuffer();
        List<String> list = (List<String>) getMappingServiceId(selectServivceId);
        // Output looks like <services type="in"><service id="S1"/></services>; a null from gives
        // type="null", because string concatenation prints null that way.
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
        // No container, or a state other than success, gives an empty list, so the caller writes
        // an empty services element.
        if(container == null) return list;
        state=  container.getProperty("state");
        if(!state.equals("success")) return list;
        List listServiceId=container.getChild();
        if(listServiceId != null)
        {
            for(int i=0;i<listServiceId.size();i++)
            {
                 container = (IMetadataContainer)listServiceId.get(i);
                 // Only non-blank serviceid values are kept, and they are trimmed.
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
        // A missing parameter becomes "", which splits into one empty piece and yields no
        // children.
        String serviceIds = request.getParameter("servivceIds") == null ? "" : request.getParameter("servivceIds");
        String[] metaDataList = serviceIds.split(",");
        StringBuffer result = new StringBuffer();
        int i=0;
        // The root carries the from value as metatype, the name metadataRoot and an empty value,
        // with the queried services as its children.
        result.append("{\"metatype\":\""+escapeJson(from)+"\",\"name\" : \"metadataRoot\", \" value\" : \"\"");
        result.append(", \"children\" :[");
        for (String metadataId : metaDataList)
        {
            // Empty pieces are skipped, so "A,,B" queries only A and B.
            if (!metadataId.equals(""))
            {
                i++;
                service = (MetadataContainer) handler.queryService(metadataId);
                result.append(service.toJson());
                // Each child is followed by a comma, and i counts them so the last comma can be
                // cut below.
                result.append(",");
            }
            
        }
        if(i>0)
        {
            StringBuffer temp=new StringBuffer();
            // Drops the trailing comma, so "[x,y," becomes "[x,y" before "]" closes it.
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
        // & is replaced first so that the entities added by later steps are not escaped again;
        // "a<b" becomes "a&lt;b".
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
