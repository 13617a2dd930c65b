package com.dc.esb.monitor.view.exceptionprocess.comps;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.exceptionprocess.KeyValuePare;
import com.icesoft.faces.component.selectinputtext.SelectInputText;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

/**
 * 简单数据列表，定义该控件完成数据简单输入匹配等功能。
 */
public class SimpleDataSelect {
    private static final MyLog log = MyLogHelper.getFactory().getLog(SimpleDataSelect.class);

    private List<SelectItem> dictionary;
    private List<SelectItem> matchPossibilities;
    private Effect valueChangeEffect;
    private int selectLength = 15;
    private KeyValuePare selectedObject;
    private Map<String, String> cacheMap;

    public void setSelectLength(int listLength) {
        this.selectLength = listLength;
    }

    public int getSelectLength() {
        return selectLength;
    }

    public SimpleDataSelect(List<KeyValuePare> dictionaryData) {
        this.cacheMap = new HashMap<String, String>();
        this.valueChangeEffect = new Highlight("#fda505");

        // prevent effect from firing when page is first load
        this.valueChangeEffect.setFired(true);

        if (dictionaryData != null) {
            dictionary = new ArrayList(dictionaryData.size());

            for (KeyValuePare item : dictionaryData) {
                String key = item.getKey();
                String value = item.getValue();

                SelectItem si = new SelectItem(item, key);

                // Skips a key already cached with an equal value, so exact duplicate pairs appear
                // once; the same key with a different value is added again and overwrites the
                // cached value.
                if ((cacheMap.get(key) != null) && value.equals(cacheMap.get(key))) {
                    continue;
                }
                dictionary.add(si);
                cacheMap.put(key, value);
            }
        }
        else {
            dictionary = new ArrayList();
        }

        // generateMatches relies on this order, since binarySearch needs the dictionary sorted by
        // the same case-insensitive label comparator.
        Collections.sort(dictionary, LABEL_COMPARATOR);
    }

    /**
     * 构造一个空列表
     */
    public SimpleDataSelect() {
    }

    /**
     * Called by Java Server Faces whenever an onchange event is invoked by the
     * inputTextSelect component
     *
     * @param event value change event fired by the inputTextSelect component.
     */
    public void selectInputValueChanged(ValueChangeEvent event) {

        // Only handle events fired by a SelectInputText component.
        if (event.getComponent() instanceof SelectInputText) {
            SelectInputText autoComplete = (SelectInputText) event.getComponent();

            // get the new auto complete value.
            String newWord = (String) event.getNewValue();

            // try and generate a list of possible items to match-up.
            matchPossibilities = generateMatches(newWord, this.selectLength);
            // Clears the previous choice so a typed value that matches nothing leaves no stale
            // selection.
            selectedObject = null;

            // try and find an item that is a perfect match for selectd prompt.
            if (autoComplete.getSelectedItem() != null) {
                selectedObject = (KeyValuePare) autoComplete.getSelectedItem().getValue();
                // Re-arms the highlight only when a selection was resolved; the constructor marks
                // it fired so it does not flash on first load.
                valueChangeEffect.setFired(false);

            } else {
                // do a double check and see if we can find an item that matches
                // the newWord.
                KeyValuePare tmp = getFindMatch(autoComplete.getValue().toString());
                // Falls back to a case-insensitive exact label match within the matches just
                // generated, so a typed full label counts as selected.
                if (tmp != null) {
                    selectedObject = tmp;
                    valueChangeEffect.setFired(false);
                }
            }
        }
    }

    /**
     * 根据searchWord选出匹配的行加入到列表中
     * maxMatches 是匹配的最大行数
     *
     * @param searchWord 要匹配的文本
     * @param maxMatches 匹配的最大行数
     * @return 匹配的行列表
     */
    public List<SelectItem> generateMatches(String searchWord, int maxMatches) {
        // reset matches.
        ArrayList<SelectItem> matchList = new ArrayList<SelectItem>(maxMatches);

        // generate a new list of possible matches.
        if ((searchWord != null) && (searchWord.trim().length() != 0)) {
            try {
                int insert = Collections.binarySearch(dictionary
                        , new SelectItem("", searchWord)
                        , LABEL_COMPARATOR);
                if (insert < 0) {
                    // binarySearch returns -(insertionPoint) - 1 on a miss, so -4 becomes 3, the
                    // index of the first label sorting after searchWord.
                    insert = Math.abs(insert) - 1;
                }
                // Scans at most maxMatches items from the insertion point; with a window of 15,
                // only labels among those 15 that contain searchWord are kept.
                for (int i = 0; ((i < maxMatches)
                        && ((insert + i) < dictionary.size()) && i < maxMatches); i++) {
                    // contains ignores case, as the sort does.
                    if (dictionary.get(insert + i).getLabel().toLowerCase().contains(searchWord.toLowerCase())) {
                        matchList.add(dictionary.get(insert + i));
                    }
                }
            } catch (Throwable e) {
                // Any failure, including a null dictionary from the no-argument constructor, is
                // only logged and leaves matchList empty, so the fallback below runs.
                if (log.isErrorEnabled())
                    log.error("bean.selectInputText.error.findingMatches", e);
            }

            // if we cant find a match just select the first maxMatches in the list.
            if (matchList.size() == 0) {
                // With no hit, the first maxMatches sorted entries are offered instead, so the
                // list is empty only for blank input or an empty dictionary.
                for (int i = 0; (i < maxMatches) && (i < dictionary.size()); i++) {
                    matchList.add(dictionary.get(i));
                }
            }
        }

        // Blank or null searchWord yields an empty list.
        return matchList;
    }

    /**
     * Searches the current match possibilities for a SelectItem who's label
     * matches the <code>cityName</code> argument.
     *
     * @param cityName value used for search.
     * @return Object KeyValuePare if a match was successfully found.
     */
    public KeyValuePare getFindMatch(String cityName) {
        // Returns null until matchPossibilities has been set, e.g. before the first value change
        // event.
        if (matchPossibilities != null) {
            int max = matchPossibilities.size();
            for (int i = 0; i < max; i++) {
                SelectItem city = matchPossibilities.get(i);
                if (city.getLabel().compareToIgnoreCase(cityName) == 0) {
                    return (KeyValuePare) city.getValue();
                }
            }
        }
        return null;
    }

    public KeyValuePare getSelectedObject() {
        return selectedObject;
    }

    public void setSelectedObject(KeyValuePare selectedObject) {
        this.selectedObject = selectedObject;
    }

    public List<SelectItem> getMatchPossibilities() {
        return matchPossibilities;
    }

    public void setMatchPossibilities(List<SelectItem> matchPossibilities) {
        this.matchPossibilities = matchPossibilities;
    }

    public void setDictionary(List<SelectItem> dictionary) {
        this.dictionary = dictionary;
    }

    public List<SelectItem> getDictionary() {
        return dictionary;
    }

    /**
     * Case-insensitive label order used for both sorting and binary search; a null label throws.
     */
    public static final Comparator<SelectItem> LABEL_COMPARATOR = new Comparator<SelectItem>() {
        public int compare(SelectItem o1, SelectItem o2) {
            return o1.getLabel().compareToIgnoreCase(o2.getLabel());
        }
    };
}
