package com.zalneno.dcflexwork.common;

import java.awt.Font;

/**
 * 客户端界面的公共资源
 */
public class GlobalResource {
	/** 界面控件的缺省字体 */
	public static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);
}
