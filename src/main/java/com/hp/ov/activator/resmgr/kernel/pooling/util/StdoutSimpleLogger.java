/*
 * Writes each log message to standard output as one line prefixed by a bracketed level label. With
 * the label ERROR, for example, error("disk full") prints [ERROR] disk full. Every level, debug
 * and debug2 included, is always printed.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

public class StdoutSimpleLogger implements SimpleLogger 
{
	/**
	 * Labels are fetched through MsgHandler once, when the class loads, and reused for every
	 * message.
	 */
	private final static String ERROR = MsgHandler.getString("538", "ERROR");
	private final static String DEBUG = MsgHandler.getString("539", "DEBUG");
	private final static String DEBUG2 = MsgHandler.getString("540", "DEBUG2");
	private final static String INFO = MsgHandler.getString("541", "INFO");
	private final static String WARNING = MsgHandler.getString("542", "WARN");

	// -------------------------------------------------------------------------

	@Override
	public void error(String msg) 
	{
		System.out.println("[" + ERROR + "] " + msg);
	}

	@Override
	public void warning(String msg) 
	{
		System.out.println("[" + WARNING + "] " + msg);
	}

	@Override
	public void info(String msg) 
	{
		System.out.println("[" + INFO + "] " + msg);
	}

	@Override
	public void debug(String msg) 
	{
		System.out.println("[" + DEBUG + "] " + msg);
	}

	@Override
	public void debug2(String msg) 
	{
		System.out.println("[" + DEBUG2 + "] " + msg);
	}

}
