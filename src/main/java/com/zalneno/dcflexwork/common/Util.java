package com.zalneno.dcflexwork.common;

import com.zalneno.dcflexwork.offline.LocalModelManager;
import com.zalneno.dcflexwork.offline.engineInfo.WorkflowStudioServer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/**
 * 设计器的公共方法: 图标、窗口位置、取值校验与工作流服务器
 */
public class Util {
	/** 图标在类路径下的目录 */
	private static final String IMAGE_PATH = "/images/";

	/**
	 * 取类路径 /images/ 下的图标; 找不到时返回空图标
	 */
	public static ImageIcon getImageIcon(String name) {
		// A null name or a missing resource gives an empty ImageIcon, so callers always get an
		// icon object.
		URL url = name == null ? null : Util.class.getResource(IMAGE_PATH + name);
		if (url == null) {
			return new ImageIcon();
		}
		return new ImageIcon(url);
	}

	public static Image getImage(String name) {
		return getImageIcon(name).getImage();
	}

	/**
	 * 窗口在屏幕居中
	 */
	public static void centerWindowOnDeskTop(Window window) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = window.getSize();
		// Clamped to 0 so a window larger than the screen keeps its top-left corner visible, e.g.
		// width 1200 on a 1024 screen gives -88, placed at 0.
		window.setLocation(Math.max(0, (screen.width - size.width) / 2),
				Math.max(0, (screen.height - size.height) / 2));
	}

	public static void emptyCatch() {
	}

	/**
	 * 设计器使用的工作流服务器, 即本地模型管理器
	 */
	public static WorkflowStudioServer getWorkFlowServer() {
		return LocalModelManager.getStudioServer();
	}

	/**
	 * 工作流服务器配置的组件开关; 空表示使用本地配置文件
	 */
	public static HashMap getConfigVar() {
		try {
			return getWorkFlowServer().getConfigVars();
		} catch (Exception e) {
			// Any failure is printed and returns an empty map, the same as having no
			// configuration.
			e.printStackTrace();
			return new HashMap();
		}
	}

	/**
	 * 是否为正整数
	 */
	public static boolean isPNumeric(String str) {
		if (str == null || str.trim().length() == 0) {
			return false;
		}
		String s = str.trim();
		// Digits only, so "+5" and "-3" fail; the parse still rejects "0" and values beyond the
		// long range.
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		try {
			return Long.parseLong(s) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 按分隔符拆分字符串, 空项不计
	 */
	public static String[] transToStrArray(String str, String delim) {
		List list = new ArrayList();
		if (str != null) {
			// Each character of delim is a separator; e.g. "a,,b, " split on "," gives {"a", "b"}.
			StringTokenizer st = new StringTokenizer(str, delim);
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				if (token.length() > 0) {
					list.add(token);
				}
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * 校验变量值与变量类型(int, string, double, float, boolean, long)是否相符
	 * @return 不相符时的提示, 相符时为 null
	 */
	public static String checkValueDataClass(String type, String value) {
		// A null type or value counts as matching, and so do types not checked below, such as
		// "string".
		if (type == null || value == null) {
			return null;
		}
		String v = value.trim();
		try {
			if ("int".equals(type)) {
				Integer.parseInt(v);
			} else if ("long".equals(type)) {
				Long.parseLong(v);
			} else if ("double".equals(type)) {
				Double.parseDouble(v);
			} else if ("float".equals(type)) {
				Float.parseFloat(v);
			} else if ("boolean".equals(type)) {
				if (!"true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v)) {
					return "变量值必须是 true 或 false！";
				}
			}
		} catch (NumberFormatException e) {
			return "变量值与变量类型 " + type + " 不符！";
		}
		return null;
	}
}
