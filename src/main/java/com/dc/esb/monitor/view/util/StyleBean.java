package com.dc.esb.monitor.view.util;

import com.dc.esb.monitor.view.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.faces.model.SelectItem;

public class StyleBean implements Serializable {

    private final String RIME = "rime";
    private final String XP = "xp";
    private final String ROYALE = "royale";

    private String currentStyle = RIME;
    private String tempStyle = RIME;


    private ArrayList styleList = new ArrayList();

    // values of the map hold the path to the css file and the path to the directory
    // which contains the images used by that css file.
    private HashMap styleMap;

    public StyleBean() {

        // Each option uses the style key as both value and label. A value picked in the dropdown
        // therefore matches a styleMap key.
        styleList.add(new SelectItem(RIME,RIME));
        styleList.add(new SelectItem(XP,XP));
        styleList.add(new SelectItem(ROYALE,ROYALE));

        styleMap = new HashMap(3);
        // CSS paths are relative to the page, while image directories are full paths under
        // Util.getDeployPath(). The rime images come from the console theme tree, not from the
        // rime CSS folder.
        styleMap.put(RIME, new StylePath("./xmlhttp/css/rime/rime.css", Util.getDeployPath() + "/console/themes/esb/c1/css-images/"));
        styleMap.put(XP, new StylePath("./xmlhttp/css/xp/xp.css", Util.getDeployPath() + "/xmlhttp/css/xp/css-images/"));
        styleMap.put(ROYALE, new StylePath("./xmlhttp/css/royale/royale.css", Util.getDeployPath() + "/xmlhttp/css/royale/css-images/"));
    }

    public String getCurrentStyle() {
        return currentStyle;
    }

    /**
     * The choice is only staged in tempStyle here. currentStyle changes only when changeStyle
     * runs, so getStyle keeps serving the old sheet until then.
     */
    public void setCurrentStyle(String currentStyle) {
        tempStyle = currentStyle;
    }

    // returns the stylesheet link for the current style
    public String getStyle() {
        return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + ((StylePath) styleMap.get(currentStyle)).getCssPath() + "\"></link>";
    }

    // returns the directory holding the images of the current style
    public String getImageDirectory() {
        return ((StylePath) styleMap.get(currentStyle)).imageDirPath;
    }

    // based on the value the user selected in the dropdown the style changes
    public String changeStyle() {
        // The comparison ignores case. The "reloadTheme" outcome is returned only on a real
        // change, and a null outcome lets JSF redisplay the current view.
        if (!currentStyle.equalsIgnoreCase(tempStyle)) {
            currentStyle = tempStyle;
            return "reloadTheme";
        } else
            return null;
    }

    // returns contents for the dropDown
    public List getStyleList() {
        return styleList;
    }

    /*
     * The image directory is stored as a full path under the deploy path
     */
    public class StylePath {
        private String cssPath;
        private String imageDirPath;

        public StylePath(String cssPath, String imageDirPath) {
            this.cssPath = cssPath;
            this.imageDirPath = imageDirPath;
        }

        public String getCssPath() {
            return cssPath;
        }

        public String getImageDirPath() {
            return imageDirPath;
        }
    }
}
