/*
 * historyTab is a mutable tab record starting at "Tab_Light"; the three constants name the tabs.
 */
package com.pelletia.ledo.util;

public class TableHistroy {
	public static String historyTab = "Tab_Light";
	public static final String TAB_LIGHT = "Tab_Light";
	public static final String TAB_GROUP = "Tab_Group";
	public static final String TAB_MORE = "Tab_More";
}
