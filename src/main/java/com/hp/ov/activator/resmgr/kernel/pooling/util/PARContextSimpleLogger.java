/*
 * Adapts SimpleLogger to a PARContext. Each message is passed unchanged to the context's log
 * method of the same level, so code written against SimpleLogger can log through that context.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.par.PARContext;

public class PARContextSimpleLogger implements SimpleLogger 
{

	private PARContext context;

	public PARContextSimpleLogger(PARContext context) 
	{
		this.context = context;
	}

	// -------------------------------------------------------------------------

	@Override
	public void debug(String msg) 
	{
		context.logDebug(msg);
	}

	@Override
	public void debug2(String msg) 
	{
		context.logDebug2(msg);
	}

	@Override
	public void error(String msg) 
	{
		context.logError(msg);
	}

	@Override
	public void info(String msg) 
	{
		context.logInfo(msg);
	}

	@Override
	public void warning(String msg) 
	{
		context.logWarning(msg);
	}

}
