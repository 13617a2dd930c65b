/*
 * Backs the console's message page. It observes AsynMsgManagerFactory and sorts each received
 * MessageItem into a list for its location, and each list is shown as a Tab. maps and the tabs
 * hold the same list objects, so a message added through maps appears in its location's tab.
 * Receiving a message also sets a popup text and turns the popup panel on. Action listeners close
 * tabs or remove checked messages.
 */
package com.dc.esb.monitor.impls.mc;

import com.dc.esb.monitor.interfaces.IModule;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.icesoft.faces.component.ext.RowSelectorEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.faces.event.ActionEvent;

public class MessageCollectorBean extends Pages implements
		Observer, IModule {
	
	private Map<String, List<MessageItem>> maps;
	
	private List<Tab> tabs;
	
	/**
	 * Starts at -1 and is incremented after use, so the first tab gets index -1 and the second
	 * gets 0. removeTab also uses it as the list position to remove.
	 */
	private int tabIndex = -1;
	
	private int tabLabelIndex = 2;
	
	private String popupMessage;
	
	private boolean showPopupPanel;
	
	public MessageCollectorBean() {
		super();
		pagesPath = "/WEB-INF/includes/esbconsole/interact/message/";
		firstPage = new Page(pagesPath + "/main.jspx");
		// Registration happens before maps and tabs are assigned; add2Table recreates them if a
		// message arrives while they are null.
		AsynMsgManagerFactory.getFactory().addObserver(this);
		toFirstPage();
		maps=new Hashtable<String, List<MessageItem>>();
		tabs=new ArrayList<Tab>();
	}
	
	/**
	 * An inner class, so closeTable can reach the enclosing bean's tabs and maps. msgs is the same
	 * list that maps stores for this location.
	 */
	public class Tab{
		private String name;
		private List<MessageItem> msgs;
		private int index;
		private MessageItem selectItem;
		
		public Tab(String location, List<MessageItem> list, int tabIndex) {
			setName(location);
			setMsgs(list);
			setIndex(tabIndex);
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setMsgs(List<MessageItem> msgs) {
			this.msgs = msgs;
		}

		public List<MessageItem> getMsgs() {
			return msgs;
		}
		
		/**
		 * The iterator's remove drops checked items while looping. Because the list is shared,
		 * they also leave maps.
		 */
		public void removeMsg(ActionEvent event){
			for (Iterator<MessageItem> it = msgs.iterator(); it.hasNext();) {
				if(it.next().isCheck()){
					it.remove();
				}
			}
		}
		
		
		/**
		 * Selects the first checked message. When none is checked, the previous selection stays.
		 */
		public void rowSelectionListener(RowSelectorEvent event){
			for (MessageItem mi : msgs) {
				if(mi.isCheck()){
					setSelectItem(mi);
					break;
				}
			}

		}
		/**
		 * Removes this tab by identity and its list by location name.
		 */
		public void closeTable(ActionEvent event){
			tabs.remove(this);
			maps.remove(getName());
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public void setSelectItem(MessageItem selectItem) {
			this.selectItem = selectItem;
		}

		public MessageItem getSelectItem() {
			return selectItem;
		}

	}
	
	/**
	 * Removes the tab at position tabIndex, then moves tabIndex back by one when it is positive.
	 */
	public void removeTab(ActionEvent event){
		if(tabs!=null && tabs.size()>tabIndex){
			tabs.remove(tabIndex);
			if(tabIndex>0){
				tabIndex--;
			}
		}
	}
	


	@Override
	public void update(Observable o, Object arg) {
		if(o instanceof AsynMsgManagerFactory && arg != null){
			// Any non-null argument from the factory is cast; the null sent when a location is
			// added is ignored.
			MessageItem mi = (MessageItem)arg;
			receiveMsg(mi);
		}
		
	}

	private void receiveMsg(MessageItem mi) {
		add2Table(mi);
		// The popup text comes from sysBundle's info.receiveMsg, with the message location as its
		// argument.
		setPopupMessage(sysBundle.getString("info.receiveMsg", mi.getLocation()));
		
	}
	private void setPopupMessage(String string) {
		//show the popup panel && set the property
		setShowPopupPanel(true);
		popupMessage = string;
	}

	public void setShowPopupPanel(boolean b) {
		showPopupPanel = b;	
	}
	
	/**
	 * @return boolean true if the popup panel should be rendered,
	 *         false otherwise
	 */
	public boolean getShowPopupPanel() {
		return showPopupPanel;
	}

	/**
	 * Flips popup visibility, so the panel can be hidden after a message has shown it.
	 */
	public void toggleDraggable(ActionEvent event) {
		setShowPopupPanel(!getShowPopupPanel());
	}

	public String getPopupMessage() {
		return popupMessage;
	}
	
	private void add2Table(MessageItem mi) {
		if(maps ==null){
			maps=new Hashtable<String, List<MessageItem>>();
			tabs=new ArrayList<Tab>();
		}
		// The first message for a location creates its list and a Tab sharing that list. Example:
		// messages from X, Y, X give two tabs, with X holding two messages.
		if(maps.get(mi.getLocation())==null){
			maps.put(mi.getLocation(), new ArrayList<MessageItem>());
			tabs.add(new Tab(mi.getLocation(),maps.get(mi.getLocation()),tabIndex++));
		}
		maps.get(mi.getLocation()).add(mi);

	}
	
	
	public List<Tab> getTabs() {
		return tabs;
	}

	
	public void setTabLabelIndex(int tabLabelIndex) {
		this.tabLabelIndex = tabLabelIndex;
	}

	
	public int getTabLabelIndex() {
		return tabLabelIndex;
	}

}
