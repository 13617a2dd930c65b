/*
 * Keeps a registry from command names to processor instances, built by the eagerly created
 * singleton and looked up by name. init reads commands.properties next to this class, creates each
 * named class with its no-argument constructor through the context class loader, and stores it
 * under its key.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.command;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process.CommandProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class CommandManager
{
	private Map<String,CommandProcessor> commands=new HashMap<String,CommandProcessor>();

	private static CommandManager me = new CommandManager();

	public static CommandManager getInstance() {
		return me;
	}

	private CommandManager() {
		init();
	}

	public synchronized void init() {
		Properties cmds=new Properties();
		try {
			if(!commands.isEmpty())
				commands.clear();
			// A missing resource makes load fail, which the catch reports, leaving the map empty.
			cmds.load(getClass().getResourceAsStream("commands.properties"));
			Iterator ii=cmds.keySet().iterator();
			while (ii.hasNext()) {
				String commandName=(String)ii.next();
				String processName=cmds.getProperty(commandName);
				CommandProcessor cmdp;
				cmdp=(CommandProcessor)Thread.currentThread().getContextClassLoader().loadClass(processName).newInstance();
				commands.put(commandName, cmdp);
			}
		} catch (Exception e) {
		        // Any failure ends the loop, so entries added before it stay and later ones are
		        // skipped.
		        e.printStackTrace();
		} finally {
			cmds.clear();
			cmds=null;
		}
	}
 
	public boolean containesCommand(String command) {
		return commands.containsKey(command);
	}

	public CommandProcessor getCommandProcessor(String command) {
		return commands.get(command);
	}
}
