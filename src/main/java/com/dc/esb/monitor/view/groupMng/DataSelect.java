/*
 * Backs an autocomplete picker over DataObject items. The constructor builds a dictionary of
 * SelectItems and sorts it case-insensitively by label. Each label is the item's name, with the
 * provider URL added for MyPAddress and MailBox items. On every value change, generateCityMatches
 * finds where the typed text falls by binary search and collects nearby labels that contain it;
 * the selection then comes from the component's chosen item or from an exact label match in that
 * list. A mode value and a default-route flag ride along for the view.
 */
package com.dc.esb.monitor.view.groupMng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.routeInMng.MailBox;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.icesoft.faces.component.selectinputtext.SelectInputText;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class DataSelect {
	/**
	 * Joins name and provider URL, so a name "A" with URL "u" gets the label "A u".
	 */
	public static final String SEPERATOR= " ";
	protected List<SelectItem> dictionary;
	protected List<SelectItem> matchPossibilities;
	protected Effect valueChangeEffect;
	protected DataObject selectedObject;
	private String mode="0";
	private boolean isService=false;
	public boolean isService() {
		return isService;
	}
	public void setService(boolean isService) {
		this.isService = isService;
	}

	
	/**
	 * Static, so every instance shares one suggestion cap.
	 */
	protected static int showLength = 15;
	
	/**
	 * The dictionary must stay sorted with this comparator, or the binary search in
	 * generateCityMatches lands in the wrong place.
	 */
	public static final Comparator<SelectItem> LABEL_COMPARATOR =
		     new Comparator<SelectItem>() {
		        public int compare(SelectItem o1, SelectItem o2) {
		           return o1.getLabel().compareToIgnoreCase(o2.getLabel());
		        }
		    };

	
	/**
	 * Leaves the dictionary and effect unset; a dictionary sorted by LABEL_COMPARATOR must be
	 * supplied through setDictionary before matching.
	 */
	public DataSelect()
	{
		
	}

	public DataSelect(List<DataObject> dataList) {
		// Starts marked as fired; selectInputValueChanged clears the flag only when it resolves a
		// selection.
		valueChangeEffect = new Highlight("#fda505");
        valueChangeEffect.setFired(true);
        dictionary = new ArrayList<SelectItem>(dataList.size());
		for(int i = 0; i<dataList.size(); i++)
		{
			DataObject d = dataList.get(i);
			if(d instanceof MyPAddress)
			{
				MyPAddress mp = (MyPAddress) d;
				dictionary.add(new SelectItem(d, d.getName()+SEPERATOR+mp.getProviderURL() ));
			}
			else if(d instanceof MailBox)
			{
				MailBox m = (MailBox) d;
				dictionary.add(new SelectItem(d, d.getName()+SEPERATOR+m.getProviderURL() ));
			}
			else
				dictionary.add(new SelectItem(d, d.getName()));
		}
		// Required for the binarySearch in generateCityMatches.
		Collections.sort(dictionary, LABEL_COMPARATOR);
	}
	
	
	public void selectInputValueChanged(ValueChangeEvent event) {
		if(event.getComponent() instanceof SelectInputText)
		{
			SelectInputText autoComplete = (SelectInputText)event.getComponent();
		
			String newWord = (String)event.getNewValue();
		
			// Suggestions are recomputed first, so getFindCityMatch below searches the list for
			// the current text.
			matchPossibilities  = generateCityMatches(newWord, showLength);
			
			selectedObject = null;
			// An item picked from the list wins; otherwise the typed text must equal a
			// suggestion's label.
			if(autoComplete.getSelectedItem() != null){
				selectedObject = (DataObject)autoComplete.getSelectedItem().getValue();
				valueChangeEffect.setFired(false);
			}else{
				DataObject tmp = getFindCityMatch(autoComplete.getValue().toString());
				if(tmp!=null)
				{
					selectedObject = tmp;
						valueChangeEffect.setFired(false);
				}
				
			}
			
		}
	}
	public void modeChange(ValueChangeEvent e) {
		// Events with no old value are ignored, so mode keeps "0".
		if(e.getOldValue()==null) return;
		mode = String.valueOf(e.getNewValue());
		// Any mode other than "0" counts as service.
		isService = !"0".equals(mode);
	}
	public ArrayList<SelectItem> generateCityMatches(String searchWord, int maxMatches){

		ArrayList<SelectItem> matchList = new ArrayList<SelectItem>(maxMatches);

		// Blank input returns before the backup search, so it yields no suggestions.
		if( searchWord == null || searchWord.trim().length() == 0 ) {
				return matchList;
		} 
		
		try {
			// A miss returns -(insertion point)-1; for example, -3 becomes index 2.
			int insert = Collections.binarySearch(dictionary, new SelectItem(searchWord, searchWord), LABEL_COMPARATOR);
			if(insert < 0 ){
				insert = Math.abs(insert) -1;
				
			}
			// Looks at no more than maxMatches entries from that point, and the contains check
			// ignores case; entries not containing the word are dropped.
			for(int i=0; i < maxMatches && (insert+i) < dictionary.size() && i < maxMatches; i++)
			{
				if(dictionary.get(insert+i).getLabel().toLowerCase().contains(searchWord.toLowerCase()))
						matchList.add(dictionary.get(insert+i));
			}
		}
		catch (Throwable e) {
			Util.logger.error("bean.selectInputText.error.findingMatches", e);
		}
		// backup search
		
		if( matchList.size() == 0){
			// With no hits, the first maxMatches entries are offered, so a non-blank word always
			// gets suggestions when the dictionary has entries.
			for(int i=0; i < maxMatches && i < dictionary.size(); i++)
				matchList.add(dictionary.get(i));
		}

		return matchList;

	}

	public DataObject getFindCityMatch(String cityName)
	{
		if(matchPossibilities!=null){
			
			int max = matchPossibilities.size();
			
			for(int i=0; i < max; i++){
				SelectItem city = matchPossibilities.get(i);
				// The first label equal to the name, ignoring case, wins.
				if(city.getLabel().compareToIgnoreCase(cityName) == 0){
					return (DataObject)city.getValue();
				}
				
			}
		}

		return null;
	}

	
	
	public List<SelectItem> getMatchPossibilities() {
		
		return matchPossibilities;
	}

	
	public  int getShowLength() {
		
		return showLength;
	}


	

	public  DataObject getSelectedObject() {
		return selectedObject;
	}
	
	/**
	 * Searches the whole dictionary by ID, not only the suggestions; an unknown ID returns null
	 * but keeps the previous selection.
	 */
	public DataObject setSelectedObjectId(String id)
	{
		if(id==null) {
			selectedObject=null;
			return null;
		}
		for(SelectItem si : dictionary)
		{
			DataObject d = (DataObject)si.getValue();
			if(d.getID().equals(id))
			{
				selectedObject = d;
				return d;
			}
		}
		return null;
	}
	
	protected String useDefaultRoute;
	

	public String getUseDefaultRoute() {
		return useDefaultRoute;
	}

	

	public void setUseDefaultRoute(String useDefaultRoute) {
		this.useDefaultRoute = useDefaultRoute;
	}
	
	public boolean isDisabled()
	{
		// Only exactly "Y" disables the control.
		return "Y".equals(useDefaultRoute);
	}
	

	public void setDictionary(List<SelectItem> dictionary) {
		this.dictionary = dictionary;
	}

	public List<SelectItem> getDictionary() {
		return dictionary;
	}

}
