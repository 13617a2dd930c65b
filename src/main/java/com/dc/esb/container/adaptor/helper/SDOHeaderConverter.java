/*
 * Moves system header fields between a service data object and the context's SDOHEADER delocalized
 * value. parseHeader parses the whole header with the parser chosen by source and target IDs and
 * passes the result to merge2Context. packHeader fills an empty SDO through merge2SDO and packs it
 * with the packer chosen the same way. Between the two, the fields travel as the UTF-8 string of
 * the FormatHeaderUtilExt byte form, written by save and read back by bytes2map. Both merges do
 * nothing unless checkSerialSDOByMetadata returns true.
 */
package com.dc.esb.container.adaptor.helper;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.normal.NormalXMLInputHeader;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.PackerException;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 系统包头与context之间的转换辅助类
 * 
 */
public class SDOHeaderConverter {

	public static void parseHeader(NormalXMLInputHeader header, IBaseContext context) throws JavaCompilerException, LoadException, GenerationException, ParserException,
			CloneNotSupportedException, UnsupportedEncodingException {

		String sourceID = AdaptorHelper.getSourceID(context);
		String destID = AdaptorHelper.getTargetID(context);

		IParser parser = ParserManagerImpl.getInstance().getChannelParser(sourceID, destID);

		IServiceDataObject sdo = parser.parse(header.getWholeContent(),context);

		merge2Context(context, sdo);
	}

	public static byte[] packHeader(IBaseContext context) throws UnsupportedEncodingException, JavaCompilerException, LoadException, GenerationException, PackerException {

		// The empty array is always replaced by the packer's result; when the merge adds nothing,
		// the packer gets an empty SDO.
		byte[] wholeHeader = new byte[0];

		String sourceID = AdaptorHelper.getSourceID(context);
		String destID = AdaptorHelper.getTargetID(context);

		IServiceDataObject sdo = new SDO();

		merge2SDO(context, sdo);

		IPacker packer = PackerManagerImpl.getInstance().getServiceSystemPacker(sourceID, destID);

		wholeHeader = packer.pack(sdo);

		return wholeHeader;
	}

	/**
	 * context合并到SDO实例里
	 * 
	 * @param context
	 * @param sdo
	 * @throws UnsupportedEncodingException
	 */
	public static void merge2SDO(IBaseContext context, IServiceDataObject sdo) throws UnsupportedEncodingException {
		if (checkSerialSDOByMetadata()) {
			// The stored string is turned back into bytes as UTF-8, the charset
			// getSDOHeaderContent used to build it, and each map entry is set on the SDO under its
			// flat key.
			String headerContent = context.getDelocalizedValue("SDOHEADER");
			if (headerContent != null) {
				byte[] content = headerContent.getBytes("utf-8");
				Map map = FormatHeaderUtilExt.getInstance().bytes2map(content);
				Set<Map.Entry> entrySet = map.entrySet();

				for (Map.Entry entry : entrySet) {

					sdo.set((String) entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * SDO合并到context里面
	 * 
	 * @param context
	 * @param sdo
	 * @throws UnsupportedEncodingException
	 * @throws CloneNotSupportedException 
	 */
	public static void merge2Context(IBaseContext context, IServiceDataObject sdo) throws UnsupportedEncodingException, CloneNotSupportedException {
		if (checkSerialSDOByMetadata()) {
			SDO newSDO = new SDO();
			if (sdo instanceof SDO) {
				// Keys are collected first and copied afterwards, leaving out those that start
				// with /sdoroot; any other IServiceDataObject implementation leaves newSDO empty,
				// so nothing is stored.
				List<String> keys = new LinkedList<String>();
				Map map = ((SDO) sdo).getMap();
				Set<Map.Entry> entrySet = map.entrySet();
				for (Map.Entry entry : entrySet) {
					String key = (String)entry.getKey();
					if(!key.startsWith("/sdoroot")){
						keys.add(key);
					}
					
				}
				 
				for(String key :keys){
					newSDO.set(key, sdo.get(key));
				}
			}
			
			// SDOHEADER is written as a CONSTANT only when at least one key remains; otherwise any
			// earlier value stays in place.
			if(newSDO.getMap().size()>0){
				String headerContent = getSDOHeaderContent(newSDO);
				((ITransferableContext) context).setDelocalizedValue("SDOHEADER", headerContent, PropertyType.CONSTANT  );
			}
			
		}
	}

	/**
	 * Flattens an SDO into a single-level map and serializes it; any other implementation throws
	 * IOException, and a CloneNotSupportedException is rethrown as IOException with its message.
	 */
	public static byte[] save(IServiceDataObject data) throws IOException {
		if (data instanceof SDO) {
			HashMap des = new HashMap();
			SDO sdo = (SDO) data;
			try {
				iterator(des, sdo, "");
				return FormatHeaderUtilExt.getInstance().map2bytes(des);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				throw new IOException(e.getLocalizedMessage());
			}
		} else {
			throw new IOException("unsupport sdo implemention " + data.getClass());
		}
	}

	/**
	 * List values must hold SDOs, and each element's keys are prefixed with the parent key and its
	 * index: a top-level key /a holding two SDOs with key /b yields /a[0]/b and /a[1]/b. Non-list
	 * values, null included, are put under the full key.
	 */
	private static void iterator(HashMap des, SDO sdo, String parentKey) throws CloneNotSupportedException {
		HashMap<String, Object> map = sdo.getMap();
		Set<Map.Entry<String, Object>> entrySet = map.entrySet();
		for (Map.Entry entry : entrySet) {
			String key = (String) entry.getKey();
			// A blank parent key marks the top level, so no prefix is added.
			if (parentKey != null && parentKey.trim().length() > 0)
				key = parentKey + key;
			Object value = entry.getValue();
			if (value instanceof List) {
				List list = (List) value;
				for (int i = 0; i < list.size(); i++) {
					SDO subSdo = (SDO) list.get(i);
					iterator(des, subSdo, key + "[" + i + "]");
				}
			} else
				des.put(key, value);
		}
	}

	private static String getSDOHeaderContent(SDO sdo) throws CloneNotSupportedException, UnsupportedEncodingException {
		try {
			// The bytes are read as UTF-8; an IOException from save comes back as
			// UnsupportedEncodingException with the same message.
			return new String(save(sdo), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			throw new UnsupportedEncodingException(e.getMessage());
		}

	}
	/**
	 * 判断协议包是否需要封装成SDO
	 * @return
	 */
	private static boolean checkSerialSDOByMetadata() {
		// A null serial.type, or 1 or 2 after trimming, gives false; any other value, such as " 3
		// ", gives true and turns the SDO header merges on.
		String type = ESBConfig.getConfig().getProperty("serial.type");

		if (type != null && !type.trim().equals("1") && !type.trim().equals("2"))
			return true;
		return false;

	}

}
