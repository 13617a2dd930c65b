/*
 * Holds SLA and OLA protocol settings for each service in memory and writes one service's settings
 * to an XML file. Entries are nested by service ID, then by the type key SLA or OLA, then by
 * protocol ID, so a bean with the same service, type and protocol ID replaces the earlier one.
 * updateSlaOla and removeSlaOla edit single entries, and clearSla and clearOla drop a whole type.
 * getSla and getOla read a protocol value, and save serializes what the map holds for one service.
 */
package com.dc.esb.monitor.impls.client.sg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class SGServiceSlaOlaContainer {
	private static SGServiceSlaOlaContainer instance = null;
	
	public static final String SLA_KEY = "SLA";
	public static final String OLA_KEY = "OLA";
	
	/**
	 * Maps service ID to type key to protocol ID to bean; once a service's map is created, no
	 * method here takes it out of this map.
	 */
	private Map<String, Map<String, Map<String,SgServiceSlaOlaBean>>> map = new HashMap<String, Map<String, Map<String,SgServiceSlaOlaBean>>>();
	
	public static SGServiceSlaOlaContainer getInstance() {
		if (instance == null) {
			synchronized (SGServiceSlaOlaContainer.class) {
				if (instance == null) {
					instance = new SGServiceSlaOlaContainer();
				}
			}
		}
		return instance;
	}
	
	/**
	 * A type other than SLA or OLA is ignored; the bean is keyed by its own protocol ID, so that
	 * ID must be set before the call.
	 */
	public void updateSlaOla(String serviceid,SgServiceSlaOlaBean slaola,String type){
		if(SLA_KEY.equals(type)){
			if(map.containsKey(serviceid)){
				Map<String, Map<String,SgServiceSlaOlaBean>> service = map.get(serviceid);
				if(service.containsKey(SLA_KEY)){
					Map<String,SgServiceSlaOlaBean> sla = service.get(SLA_KEY);
					sla.put(slaola.getProtocolid(), slaola);
				}else{
					Map<String,SgServiceSlaOlaBean> sla = new HashMap<String,SgServiceSlaOlaBean>();
					sla.put(slaola.getProtocolid(), slaola);
					service.put(SLA_KEY, sla);
				}
			}else{
				// On the first entry for this service, the type map and the per-service map are
				// built together, holding only the SLA entry.
				Map<String,SgServiceSlaOlaBean> sla = new HashMap<String,SgServiceSlaOlaBean>();
				sla.put(slaola.getProtocolid(), slaola);
				Map<String, Map<String,SgServiceSlaOlaBean>> sla_service = new HashMap<String, Map<String,SgServiceSlaOlaBean>>();
				sla_service.put(SLA_KEY, sla);
				map.put(serviceid, sla_service);
			}
		}else if(OLA_KEY.equals(type)){
			if(map.containsKey(serviceid)){
				Map<String, Map<String,SgServiceSlaOlaBean>> service = map.get(serviceid);
				if(service.containsKey(OLA_KEY)){
					Map<String,SgServiceSlaOlaBean> ola = service.get(OLA_KEY);
					ola.put(slaola.getProtocolid(), slaola);
				}else{
					Map<String,SgServiceSlaOlaBean> sla = new HashMap<String,SgServiceSlaOlaBean>();
					sla.put(slaola.getProtocolid(), slaola);
					service.put(OLA_KEY, sla);
				}
			}else{
				Map<String,SgServiceSlaOlaBean> ola = new HashMap<String,SgServiceSlaOlaBean>();
				ola.put(slaola.getProtocolid(), slaola);
				Map<String, Map<String,SgServiceSlaOlaBean>> ola_service = new HashMap<String, Map<String,SgServiceSlaOlaBean>>();
				ola_service.put(OLA_KEY, ola);
				map.put(serviceid, ola_service);
			}
		}
	}
	
	/**
	 * Removes by the given bean's protocol ID only, and leaves an empty per-type map in place when
	 * the last entry goes; a missing service, type or protocol is ignored.
	 */
	public void removeSlaOla(String serviceid,SgServiceSlaOlaBean slaola,String type){
		if(map.containsKey(serviceid)){
			Map<String, Map<String,SgServiceSlaOlaBean>> service = map.get(serviceid);
			if(SLA_KEY.equals(type)){
				if(service.containsKey(SLA_KEY)){
					Map<String,SgServiceSlaOlaBean> sla = service.get(SLA_KEY);
					if(sla.containsKey(slaola.getProtocolid())){
						sla.remove(slaola.getProtocolid());
					}
				}
			}else if(OLA_KEY.equals(type)){
				if(service.containsKey(OLA_KEY)){
					Map<String,SgServiceSlaOlaBean> ola = service.get(OLA_KEY);
					if(ola.containsKey(slaola.getProtocolid())){
						ola.remove(slaola.getProtocolid());
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Drops the whole SLA map for the service, so getSla then returns null for any protocol; the
	 * OLA map is kept.
	 */
	public void clearSla(String serviceid){
		if(map.containsKey(serviceid)){
			Map<String, Map<String,SgServiceSlaOlaBean>> service = map.get(serviceid);
			if(service.containsKey(SLA_KEY)){
				service.remove(SLA_KEY);
			}
		}
	}
	
	/**
	 * Does the same as clearSla, but for the OLA map.
	 */
	public void clearOla(String serviceid){
		if(map.containsKey(serviceid)){
			Map<String, Map<String,SgServiceSlaOlaBean>> service = map.get(serviceid);
			if(service.containsKey(OLA_KEY)){
				service.remove(OLA_KEY);
			}
		}
	}
	
	
	/**
	 * 获取SLA
	 * @param serviceid 服务id
	 * @param protocolid 协议id
	 */
	public String getSla(String serviceid, String protocolid) {
		// Returns null when the service, its SLA map or the protocol is absent, so the caller
		// cannot tell which level was missing.
		if(map.containsKey(serviceid)){
			Map<String, Map<String,SgServiceSlaOlaBean>> slaolamap = map.get(serviceid);
			Map<String,SgServiceSlaOlaBean> sla = slaolamap.get(SLA_KEY);
			if(sla != null && sla.containsKey(protocolid)){
				return sla.get(protocolid).getProtocolvalue();
			}
		}
		
		return null;
	}
	
	/**
	 * 获取OLA
	 * @param serviceid 服务id
	 * @param protocolid 协议id
	 */
	public String getOla(String serviceid, String protocolid) {
		// Performs the same lookup as getSla, but against the OLA map.
		if(map.containsKey(serviceid)){
			Map<String, Map<String,SgServiceSlaOlaBean>> slaolamap = map.get(serviceid);
			Map<String,SgServiceSlaOlaBean> ola = slaolamap.get(OLA_KEY);
			if(ola != null && ola.containsKey(protocolid)){
				return ola.get(protocolid).getProtocolvalue();
			}
		}
		
		return null;
	}
	
	

	/**
	 * Builds a protocol root element that carries the service ID and adds slas and olas children
	 * only for non-empty maps. It then writes the document to the file, replacing its contents; an
	 * unknown service yields a root with no children.
	 */
	public void save(File file,String serviceid) throws IOException{
		Document root = DocumentHelper.createDocument();
		Element r = DocumentHelper.createElement("protocol");
		r.addAttribute("serviceid", serviceid);
		root.add(r);
		
		if(map.containsKey(serviceid)){
			Map<String, Map<String,SgServiceSlaOlaBean>> slaolaMap = map.get(serviceid);
			if(slaolaMap.containsKey(SLA_KEY)){
				Map<String,SgServiceSlaOlaBean> slaMap = slaolaMap.get(SLA_KEY);
				// An empty map, for example after every entry was removed, produces no slas
				// element rather than an empty one.
				if(slaMap != null && slaMap.size() > 0){
					Element slasNode = r.addElement("slas");
					Set<Map.Entry<String,SgServiceSlaOlaBean>> entrySet = slaMap.entrySet();
					for(Map.Entry<String,SgServiceSlaOlaBean> one:entrySet){
						Element slaNode = slasNode.addElement("sla");
						SgServiceSlaOlaBean value = one.getValue();
						slaNode.addAttribute("protocolid", value.getProtocolid());
						slaNode.addAttribute("protocolvalue", value.getProtocolvalue());
					}
				}
			}
			if(slaolaMap.containsKey(OLA_KEY)){
				Map<String,SgServiceSlaOlaBean> olaMap = slaolaMap.get(OLA_KEY);
				if(olaMap != null && olaMap.size() > 0){
					Element olasNode = r.addElement("olas");
					Set<Map.Entry<String,SgServiceSlaOlaBean>> entrySet = olaMap.entrySet();
					for(Map.Entry<String,SgServiceSlaOlaBean> one:entrySet){
						Element slaNode = olasNode.addElement("ola");
						SgServiceSlaOlaBean value = one.getValue();
						slaNode.addAttribute("protocolid", value.getProtocolid());
						slaNode.addAttribute("protocolvalue", value.getProtocolvalue());
					}
				}
			}
		}
		
		
//		<protocol serviceid="000000_000000">
//	    	<slas>
//	    		<sla protocolid="1" protocolvalue="3" />
//	    		<sla protocolid="2" protocolvalue="5" />
//	    	</slas>
//	    	<olas>
//	    		<ola protocolid="3" protocolvalue="four" />
//	    		<ola protocolid="2" protocolvalue="5" />
//	    	</olas>
//	    </protocol>
		OutputFormat xmlFormat = new OutputFormat();
	    // Uses UTF-8 with newlines and four-space indentation, matching the sample layout above.
	    xmlFormat.setEncoding("UTF-8");
	    xmlFormat.setNewlines(true); 
	    xmlFormat.setIndent(true); 
	    xmlFormat.setIndent("    "); 

	    // 按声明的编码写出字节
	    XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(file), xmlFormat);
	    xmlWriter.write(root);
	    // Closing the writer flushes the buffered output to the file; without this, the file can
	    // be left incomplete.
	    xmlWriter.close();
	}
	
	private SGServiceSlaOlaContainer() {
		
	}
	
}
