/*
 * Handles the SQLExceptions collected during one operation in a caller-owned collection.
 * checkDBConnectivityException records each one and converts the first connection failure into
 * RMConnectivityException. throwIfFirst then decides whether the first recorded exception is
 * thrown or only logged.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

public class HPSAHelper 
{
	private HPSAHelper()
	{
	}

	/**
	 * e is always added, even when it then causes a throw. For example, with the stack holding one
	 * ordinary error, a connection failure is added and thrown as RMConnectivityException; a later
	 * connection failure finds that entry and returns quietly.
	 */
	public static void checkDBConnectivityException(SQLException e, Collection<SQLException> exceptionStack) throws RMConnectivityException
	{
		if (e == null)
			throw new NullPointerException("PoolManager.manageSQLException: e");

		if (exceptionStack == null)
			throw new NullPointerException("PoolManager.manageSQLException: exceptionStack");

		// Check whether an earlier exception was already a connection failure
		boolean translate = false;

		for (Iterator<SQLException> it = exceptionStack.iterator(); !translate && it.hasNext();)
		{
			translate = DBUtils.isDBConnectionFailure(it.next());
		}

		exceptionStack.add(e);

		// A connection failure was already recorded
		if (translate)
			return;

		if (DBUtils.isDBConnectionFailure(e))
		{
			throw new RMConnectivityException(e.getMessage());
		}
	}

	/**
	 * Throws the first recorded exception only when it is the sole entry; with two or more, it
	 * logs that first exception as a warning and returns.
	 */
	public static void throwIfFirst(SimpleLogger logger, Collection<SQLException> exceptionStack) throws SQLException
	{
		SQLException e1 = (exceptionStack.size() >= 1) ? exceptionStack.iterator().next() : null;
		if (exceptionStack.size() == 1)
		{
			throw e1;
		}
		else
		{
			logger.warning(MessageFormat.format("Ignoring overriden Exception: {0}", e1.getMessage()));
		}
	}

}
