package com.hp.ov.activator.resmgr.db;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.exception.RMConfigException;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Base class for the system database modules. Subclasses supply getConnection and
 * releaseConnection. By default, init does nothing and reconfigure accepts every change.
 */
public abstract class DatabaseModule
{

	public void init (HashMap params) throws RMConfigException
	{
	}

	public abstract Connection getConnection ();

	public abstract void releaseConnection (Connection cn);

	/**
	 * Runs a query on a connection that is taken and released within this call. The rows are held
	 * in memory, so a large result is read in full. A null connection becomes an SQLException.
	 */
	public ResultSet executeQuery (String query) throws SQLException
	{
		Connection con = null;
		Statement stmt = null;
		try {
			con = getConnection();
			if (con == null) {
				throw new SQLException(MsgHandler.getString("135", "Could not get database connection"));
			}
			stmt = con.createStatement();
			// the rows are copied: the statement and the connection are released below
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate(stmt.executeQuery(query));
			return rows;
		}
		finally {
			// Errors while closing the statement are swallowed so that the connection is still
			// released.
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (Exception e1) {
			}
			if (con != null) {
				releaseConnection(con);
			}
		}
	}

	/**
	 * Returning true means the reconfiguration can proceed.
	 */
	public boolean reconfigure (HashMap params) throws RMConfigException
	{
		return true; // Nothing to do
	}

	/**
	 * Checks whether a read-only parameter is being changed.
	 * @param params the new configuration parameters
	 * @param pName	name of the parameter to check
	 * @param currentValue The actual current value set for the parameter
	 * @param log reference to the ResMgr logger
	 * @return whether the reconfig can proceed
	 */
	protected boolean checkReadOnlyParameter (HashMap params, String pName, String currentValue, Logger log)
	{
		boolean success = true;

		// A parameter absent from params counts as unchanged and passes the check.
		if (params.containsKey (pName)) {
			String paramValue = (String) params.get (pName);

			// null values compare as empty strings
			if (! (paramValue == null ? "" : paramValue).equals (currentValue == null ? "" : currentValue)) {
				String msg = MsgHandler.getString(
						"137",
						"Value not chRDatabaseManged. Parameter {0} is readonly. Current value: {1}; new value: {2}."
				);
				msg = MessageFormat.format (
						msg,
						new Object[] { pName, currentValue, paramValue }
				);
				log.enqueueAll (2, 0, "ResMgrSimpleDatabaseConnectionManager",
						1, null, msg);
				success = false;
			}
		}
		return success;
	}
}
