/*
 * Converts legacy composite-operation rows into proxy engine XML and saves each result as a proxy
 * service. convert opens a connection through init, selects every operation code of type '1' from
 * CONFOPERATIONINFOTABLE, and for each builds a proxyEngine/route document whose from node is
 * followed by one node per tranoperationtable row in fs_suboprindex order. converToProxyService
 * appends those nodes and numbers them with the shared nodeIndex counter, which convert resets per
 * operation. The pretty-printed XML is passed to ConfigSaveSvc.saveProxyService, which appends SQL
 * to ConfigDBScript; main closes that script when done.
 */
package com.dc.esb.monitor.configImport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ConvertEngine {
	private static MyLog logger = MyLogHelper.getFactory().getLog(ConvertEngine.class);

	/**
	 * Set by init and closed and cleared in convert's finally block, so each convert call opens
	 * its own connection.
	 */
	private Connection con;
	/**
	 * The from node is node_0 and each sub-operation raises this before naming its node, giving
	 * node_1, node_2 and so on.
	 */
	private int nodeIndex = 0;
	public void init() {
		try {
            // If the connection fails the error is only printed and con stays null, so convert
            // skips all work.
            con = DBProcessHelper.getInstance().getConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void convert() {
        try {
            init();
            if (con != null) {
                Statement statement = con.createStatement();
                String getProxyServices = "select FS_OPRCODE from CONFOPERATIONINFOTABLE where FS_OPRTYPE='1'";
                ResultSet rs = statement.executeQuery(getProxyServices);
                while (rs.next()) {
                	// Reset for each operation so every route numbers its nodes from node_0.
                	nodeIndex = 0;
                    String serviceId = rs.getString("FS_OPRCODE");

                    Element proxy = DocumentHelper.createElement("proxyEngine");
                    Element route = proxy.addElement("route");
                    Element from = route.addElement("from");
                    from.addAttribute("id", "node_" + nodeIndex);
                    from.addAttribute("uri", "nmd:" + serviceId);

                    String getSubServices = "select * from tranoperationtable where fs_oprcode=? order by fs_suboprindex asc";
                    PreparedStatement subStatement = con.prepareStatement(getSubServices);
                    subStatement.setString(1, serviceId);
                    String proxycount = "select count(*) from tranoperationtable where fs_oprcode=?";
                    PreparedStatement proxycountstatement = con.prepareStatement(proxycount);
                    proxycountstatement.setString(1, serviceId);
                    ResultSet pcountrs = proxycountstatement.executeQuery();
                    pcountrs.next();
                    // The number of sub-operations of this operation; converToProxyService uses it
                    // as the index just past the last node when a row jumps to the end.
                    int proxystackcount = pcountrs.getInt(1);
                    pcountrs.close();
                    proxycountstatement.close();
                    ResultSet subRs = subStatement.executeQuery();
                    while (subRs.next()) {
                    	route = converToProxyService(route, subRs, proxystackcount);
                    }
                    subStatement.close();
                    OutputFormat formater = OutputFormat.createPrettyPrint();
                    formater.setEncoding("utf-8");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Writer outwriter = new OutputStreamWriter(baos);
                    XMLWriter writer = new XMLWriter(outwriter, formater);
                    writer.write(DocumentHelper.createDocument(proxy));
                    // The writer must be flushed before toByteArray, or characters still buffered
                    // in it would be missing from the saved XML.
                    outwriter.flush();
                    byte[] context = baos.toByteArray();
                    baos.close();
                    writer.close();
                    outwriter.close();

                    if (logger.isDebugEnabled()) {
                        logger.debug(serviceId + ":");
                        logger.debug(new String(context));
                    }
                    ProxyConfig pc = new ProxyConfig();
                    pc.setServiceId(serviceId);
                    pc.setEngineConfig(new String(context));
                    pc.setProxyType("out");
                    pc.setInstallerType("otherInstaller");

                    // A failed save throws a RuntimeException that is caught outside the loop, so
                    // the operations after it are not converted.
                    ConfigSaveSvc.saveProxyService(pc);
                }
                statement.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            con = null;
        }
	}

	/**
	 * Appends one node for the current sub-operation row: a to node pointing at the sub-service,
	 * or a conditiongoto node for rows named CONDITION in any case. Each target index from the
	 * table is lowered by one unless it is null, empty or -1, which send flow to proxystackcount;
	 * with 3 sub-operations, "2" becomes "1" and "-1" becomes "3". A non-numeric index throws
	 * NumberFormatException to convert's handler.
	 */
	private Element converToProxyService(Element route, ResultSet subRs, int proxystackcount) {
        
		if (subRs != null) {
            try {
            	nodeIndex ++;
                String subName = subRs.getString("FS_SUBOPRCODE");
                String nextIndex = subRs.getString("FS_NEXTSUBOPRINDEX");
                if(nextIndex != null && !nextIndex.equals("") && !nextIndex.equals("-1")){
                	nextIndex = String.valueOf(Integer.valueOf(nextIndex) - 1);
                }else{
                	//转发到末尾
                	nextIndex = String.valueOf(proxystackcount);
                }
                
                if (!"CONDITION".equals(subName.toUpperCase())){
	                Element to = route.addElement("to");
	                to.addAttribute("id", "node_" + nodeIndex);
	                to.addAttribute("uri", "nmd:" + subName);
	                to.addAttribute("serviceId", subName);
	                to.addAttribute("nextIndex", nextIndex);
	                to.addAttribute("params", "");
	                to.addAttribute("returns", "");
                }else {
                	// For a condition row, offset comes from FS_GOTONEXTSUBOPRINDEX and
                	// otherwiseoffset from FS_NEXTSUBOPRINDEX, both adjusted the same way as
                	// nextIndex.
                	Element conditiongoto = route.addElement("conditiongoto");
                	conditiongoto.addAttribute("id", "node_" + nodeIndex);
                	String offset = subRs.getString("FS_GOTONEXTSUBOPRINDEX");
                	String otherwiseoffset = subRs.getString("FS_NEXTSUBOPRINDEX");
                	if(offset != null && !"".equals(offset) && !"-1".equals(offset)){
                		offset = String.valueOf(Integer.valueOf(offset) - 1);
                	}else{
                		offset = String.valueOf(proxystackcount);
                	}
                	if(otherwiseoffset != null && !"".equals(otherwiseoffset) && !"-1".equals(otherwiseoffset)){
                		otherwiseoffset = String.valueOf(Integer.valueOf(otherwiseoffset) - 1);
                	}else{
                		otherwiseoffset = String.valueOf(proxystackcount);
                	}
                	conditiongoto.addAttribute("offset", offset);
                	conditiongoto.addAttribute("otherwiseoffset", otherwiseoffset);
                	Element header = conditiongoto.addElement("myHeader");
                	header.addAttribute("paramsIndexes", "");
                	// The sub-operation response code becomes the text of myHeader.
                	header.addText(subRs.getString("FS_SUBOPRRESPONSECODE"));
                }
                return route;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Null is returned when the result set is null or a column read fails with SQLException.
        return null;
	}

	/**
	 * The finally block closes ConfigDBScript whether or not conversion succeeded, after every
	 * proxy SQL block has been appended.
	 */
	public static void main(String[] strings) {
		try {
            ConfigImport.initConsole();
            ConvertEngine ce = new ConvertEngine();
            ce.convert();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ConfigDBScript.getInstance().close();
        }
	}
}
