package com.dc.esb.monitor.mapping.util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Swing helpers of the mapping tool.
 */
public class Util {

    /**
     * The icon under the images/ folder at the class path's root, e.g. "save.gif" or
     * "map/TreeRoot.gif"; null when the image is not there, so the component shows none.
     */
    public static ImageIcon getImageIcon(String name) {
        // The leading slash resolves from the class path root, not relative to this package.
        URL url = Util.class.getResource("/images/" + name);
        return url == null ? null : new ImageIcon(url);
    }

    /** Places the window in the middle of the screen; its size must be set first. */
    public static void centerWindowOnDeskTop(Window window) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = window.getSize();
        // Math.max keeps an oversized window at the top-left edge, e.g. a 1200-wide window on a
        // 1024 screen gives (1024 - 1200) / 2 = -88, then 0.
        window.setLocation(Math.max(0, (screen.width - size.width) / 2),
                Math.max(0, (screen.height - size.height) / 2));
    }
}
