/*
 * Holds the navigation string returned when the theme should be reloaded.
 */
package com.dc.esb.monitor.view.beans;

public class NavigationNames {
    public static final String THEME_CHANGE = "reloadTheme";
}
