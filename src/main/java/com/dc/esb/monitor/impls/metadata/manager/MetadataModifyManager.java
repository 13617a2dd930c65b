/*
 * Records pending metadata changes per metadata element name and applies each change to the live
 * node tree at the same time. Every entry is a ModifyData that pairs a ModifyNode, for added or
 * removed child nodes, with a ModifyNodeAttribute, for added, removed or updated attributes. Each
 * mutator creates the entry or the missing half on first use and then appends to it. After
 * recording, it calls the parent node or the node's limits so the tree reflects the change. clear
 * drops a name's record but leaves the tree as it is.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataModifyManager;
import com.dc.esb.monitor.interfaces.metadata.manager.IModifyObject;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

import java.util.HashMap;
import java.util.Map;

public class MetadataModifyManager implements IMetadataModifyManager {
	private static MetadataModifyManager manager = null;

	/**
	 * Keyed by metadata element name; either half of a ModifyData may still be null if only one
	 * kind of change has been made.
	 */
	private Map<String, ModifyData> modifyMap = new HashMap<String, ModifyData>();

	private MetadataModifyManager() {
	
	}

	/**
	 * Callers must have recorded a change for this name first; with no entry the map lookup
	 * returns null, and the call fails with NullPointerException.
	 */
	public IModifyObject getModifyNode(String metadataEleName) {
		return modifyMap.get(metadataEleName).getModifyNode();
	}

	public IModifyObject getModifyNodeAttri(String metadataEleName) {
		return modifyMap.get(metadataEleName).getModifyNodeAttri();
	}

	/**
	 * Lazily creates the single instance on the first call.
	 */
	public static MetadataModifyManager getInstance() {
		if (manager == null)
			manager = new MetadataModifyManager();
		return manager;
	}

	/**
	 * Records the node as added under this element name, then attaches it to the parent node.
	 */
	public void addMetadataNode(String metadataEleName,
			IMetadataNode parentNode, IMetadataNode node) {
		if (!modifyMap.containsKey(metadataEleName)) {
			ModifyData data=new ModifyData();
			ModifyNode MNode = new ModifyNode();
			MNode.addModifyNode(node);
			data.setModifyNode(MNode);
			modifyMap.put(metadataEleName, data);
		} else {
			ModifyData data=modifyMap.get(metadataEleName);
			if(data==null){
				data=new ModifyData();
			}
			ModifyNode Mnode=(ModifyNode)modifyMap.get(metadataEleName)
					.getModifyNode();
			// An entry created by an attribute change has no node record yet, so one is built and
			// set on that same ModifyData.
			if(Mnode==null){
				ModifyNode MNode=new ModifyNode();
				MNode.addModifyNode(node);
				data.setModifyNode(MNode);
				modifyMap.put(metadataEleName, data);
			}else{
				((ModifyNode) modifyMap.get(metadataEleName)
						.getModifyNode()).addModifyNode(node);
			}
		}
		// The tree is changed after the record is written, so the record and the tree stay in step
		// for each call.
		parentNode.addMetadataNode(node);
	}

	/**
	 * Records an attribute addition keyed by the node's path and then adds the same key and value
	 * to the node's limits.
	 */
	public void addMetadataNodeAttri(String metadataEleName, IMetadataNode node,
			String attriKey, String attriValue) {
		if (!modifyMap.containsKey(metadataEleName)) {
			ModifyData data=new ModifyData();
			ModifyNodeAttribute MNode = new ModifyNodeAttribute();
			MNode.addModifyNodeAttri(node, attriKey, attriValue);
			data.setModifyNodeAttri(MNode);
			modifyMap.put(metadataEleName, data);
		} else {
			ModifyData data=modifyMap.get(metadataEleName);
			if(data==null){
				data=new ModifyData();
			}
			ModifyNodeAttribute MNA=(ModifyNodeAttribute)modifyMap.get(
					metadataEleName).getModifyNodeAttri();
			// The entry may exist only because of node changes, in which case the attribute record
			// is created here.
			if(MNA==null){
				ModifyNodeAttribute MNode = new ModifyNodeAttribute();
				data.setModifyNodeAttri(MNode);
				MNode.addModifyNodeAttri(node, attriKey, attriValue);
				modifyMap.put(metadataEleName, data);
			}else
				((ModifyNodeAttribute) modifyMap.get(
						metadataEleName).getModifyNodeAttri()).
						addModifyNodeAttri(node, attriKey, attriValue);
		}
		node.getLimits().addLimit(attriKey, attriValue);
	}

	/**
	 * Records the node as removed, even for a name with no earlier record, then detaches it from
	 * the parent.
	 */
	public void removeMetadataNode(String metadataEleName,
			IMetadataNode parentNode, IMetadataNode node) {
		if (!modifyMap.containsKey(metadataEleName)) {
			ModifyData data=new ModifyData();
			ModifyNode MNode = new ModifyNode();
			MNode.removeModifyNode(node);
			data.setModifyNode(MNode);
			modifyMap.put(metadataEleName, data);
		} else {
			ModifyData data=modifyMap.get(metadataEleName);
			if(data==null){
				data=new ModifyData();
			}
			ModifyNode Mnode=(ModifyNode)modifyMap.get(metadataEleName)
					.getModifyNode();
			if(Mnode==null){
				ModifyNode MNode=new ModifyNode();
				MNode.removeModifyNode(node);
				data.setModifyNode(MNode);
				modifyMap.put(metadataEleName, data);
			}else{
				((ModifyNode) modifyMap.get(metadataEleName)
						.getModifyNode()).removeModifyNode(node);
			}
		}
		// Removal from the tree happens regardless of whether the node was previously recorded as
		// added.
		parentNode.removeMetadataNode(node);
	}

	public void removeMetadataNodeAttri(String metadataEleName, IMetadataNode node,
			String attriKey) {
		if (!modifyMap.containsKey(metadataEleName)) {
			ModifyData data=new ModifyData();
			ModifyNodeAttribute MNode = new ModifyNodeAttribute();
			MNode.removeModifyNodeAttri(node, attriKey);
			data.setModifyNodeAttri(MNode);
			modifyMap.put(metadataEleName, data);
		} else {
			ModifyData data=modifyMap.get(metadataEleName);
			if(data==null){
				data=new ModifyData();
			}
			ModifyNodeAttribute MNA=(ModifyNodeAttribute)modifyMap.get(
					metadataEleName).getModifyNodeAttri();
			if(MNA==null){
				ModifyNodeAttribute MNode = new ModifyNodeAttribute();
				MNode.removeModifyNodeAttri(node, attriKey);
				data.setModifyNodeAttri(MNode);
				modifyMap.put(metadataEleName, data);
			}else
				((ModifyNodeAttribute) modifyMap.get(
						metadataEleName).getModifyNodeAttri()).
						removeModifyNodeAttri(node, attriKey);
		}
		node.getLimits().removeLimite(attriKey);
	}

	/**
	 * Records an attribute update in the update list and then updates the same key in the node's
	 * limits.
	 */
	public void updateMetadataNodeAttri(String metadataEleName, IMetadataNode node,
			String attriKey, String attriValue) {
		if (!modifyMap.containsKey(metadataEleName)) {
			ModifyData data=new ModifyData();
			ModifyNodeAttribute MNode = new ModifyNodeAttribute();
			MNode.updateModifyNodeAttri(node, attriKey, attriValue);
			data.setModifyNodeAttri(MNode);
			modifyMap.put(metadataEleName, data);
		} else {
			ModifyData data=modifyMap.get(metadataEleName);
			if(data==null){
				data=new ModifyData();
			}
			ModifyNodeAttribute MNA=(ModifyNodeAttribute)modifyMap.get(
					metadataEleName).getModifyNodeAttri();
			if(MNA==null){
				ModifyNodeAttribute MNode = new ModifyNodeAttribute();
				MNode.updateModifyNodeAttri(node, attriKey, attriValue);
				data.setModifyNodeAttri(MNode);
				modifyMap.put(metadataEleName, data);
			}else
				((ModifyNodeAttribute) modifyMap.get(
						metadataEleName).getModifyNodeAttri()).
						updateModifyNodeAttri(node, attriKey, attriValue);
		}
		node.getLimits().updateLimite(attriKey, attriValue);
	}

	/**
	 * Discards all recorded changes for the name; changes already applied to the nodes stay in
	 * place.
	 */
	public void clear(String metadataEleName) {
		modifyMap.remove(metadataEleName);

	}

}
