/*
 * Defines the message type constants and a shared Packer that turns a log entry into a
 * "||"-separated string and parses it back into a MessageItem. The packed form holds the type, the
 * epoch milliseconds, the level, the module name and the message, followed by a stack trace when a
 * throwable is given.
 */
package com.dc.esb.monitor.interfaces;

import com.dc.esb.monitor.impls.mc.MessageItem;

import java.util.Date;

/**
 * 消息收集器，提供消息的打包与解包
 */
public interface IMessageCollector extends IModule{
	public final static String SPLIT_CHAR = "||";

	
	public final static String MSG_TYPE_CONSOLE = "CONSOLE_MSG";
	public final static String MSG_TYPE_LOG = "LOG_MSG";

	public final static String ITEM_SPERATOR = "&&&&&&";

	public final static Packer packer = new Packer();
	
	public static class Packer {

		/**
		 * Example: level "INFO", module "core" and message "hi" at time 1000 give
		 * "CONSOLE_MSG||1000||INFO||core||hi". If the throwable has no stack frames, the helper
		 * returns null and StringBuffer appends the text "null".
		 */
		public String packeMsg(String level, String moduleName, String msg,
				Throwable th) {
			Date date = new Date();
			StringBuffer sb = new StringBuffer();
			sb.append(MSG_TYPE_CONSOLE);
			sb.append(SPLIT_CHAR);
			sb.append(date.getTime());
			sb.append(SPLIT_CHAR);
			sb.append(level);
			sb.append(SPLIT_CHAR);
			sb.append(moduleName);
			sb.append(SPLIT_CHAR);
			sb.append(msg);
			if (th != null) {// 有异常信息
				sb.append(SPLIT_CHAR);
				sb.append(_makeThrowable(th));
			}
			return sb.toString();
		}

		/**
		 * Fills in the module name from the system bundle key "lable.defaultModule".
		 */
		public String packeMsg(String level, String msg, Throwable th) {
			return this.packeMsg(level, IModule.sysBundle
					.getString("lable.defaultModule"), msg, th);
		}

		/**
		 * Writes one line per frame as a tab, then class.method():line, then a newline.
		 */
		protected String _makeThrowable(Throwable th) {
			StackTraceElement[] items = th.getStackTrace();
			if (items == null || items.length == 0) {
				return null;
			}
			StringBuffer sb = new StringBuffer();
			int len = items.length;
			for (int i = 0; i < len; i++) {
				sb.append("\t" + items[i].getClassName() + "."
						+ items[i].getMethodName() + "():"
						+ items[i].getLineNumber() + "\n");
			}
			return sb.toString();
		}

		/**
		 * The input must split into more than four parts to fill the fields; otherwise the whole
		 * buffer becomes the message. Example: "CONSOLE_MSG||1000||INFO||core||hi" gives date
		 * "1000", type "INFO" (the packed level), module "core" and message "hi", with no stack. A
		 * message that itself contains "||" is cut at that point, and its next piece is read as
		 * the stack.
		 */
		public MessageItem unpack(String messageBuff) {
			if (messageBuff == null) {
				return null;
			}
			MessageItem mi = new MessageItem();
			String[] ss = messageBuff.split(this.getRegex(SPLIT_CHAR));
			if (ss.length > 4) {
				mi.setDate(ss[1]);
				mi.setType(ss[2]);
				mi.setModuleName(ss[3]);
				mi.setMessage(ss[4]);
			}else{
				mi.setMessage(messageBuff);
			}
			if (ss.length > 5) {
				mi.setStack(ss[5]);
			}
			return mi;
		}

		/**
		 * Ignores its argument. The pipe is a regex metacharacter, so it must be escaped to split
		 * on the literal "||".
		 */
		private String getRegex(String splitChar) {
			return "\\|\\|" ;
		}
	}

}
