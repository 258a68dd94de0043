/*
 * Supplies database connections from a DataSource found through JNDI. init reads the mandatory
 * datasource_jndi_name entry from the configuration map and looks up the data source under that
 * name. getConnection then asks that data source for a connection, and releaseConnection closes
 * it. reconfigure changes nothing; it only reports whether the new parameters try to change the
 * JNDI name, which is read-only after init.
 */
package com.hp.ov.activator.resmgr.db;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.exception.RMConfigException;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ResMgrJNDIDatabaseConnectionManager extends DatabaseModule
{
	private static final String DATASOURCE_JNDI_NAME = "datasource_jndi_name";
	
	private String jndiName;
	private boolean isActive = false;
	private DataSource dataSource = null;

	public ResMgrJNDIDatabaseConnectionManager ()
	{
	}

	public void init (HashMap pars) throws RMConfigException
	{
		
		jndiName = (String) pars.get (DATASOURCE_JNDI_NAME);
		if (jndiName == null) {
			String msg = MessageFormat.format(
					MsgHandler.getString("139","The {0} parameter was not found and is mandatory."),
					DATASOURCE_JNDI_NAME);
			throw new RMConfigException(msg);
		}

		
		try {
			InitialContext ctx = new InitialContext ();
			// The lookup uses the trimmed name, but jndiName keeps the untrimmed value that
			// reconfigure later compares against.
			dataSource = (DataSource)ctx.lookup(jndiName.trim());
		}
		catch (NamingException e) {
			throw new RMConfigException (MessageFormat.format(
					MsgHandler.getString("140","Error: Unable to lookup database name. {0}"), e));
		}
	}
	
	public boolean reconfigure (HashMap params) throws RMConfigException
	{
		boolean success = true;

		// Each check runs even when an earlier one has failed, so the result is false if either
		// check returns false.
		success = super.reconfigure (params) && success;

		Logger log = RMServer.getLogger ();

		success = checkReadOnlyParameter (params, DATASOURCE_JNDI_NAME, jndiName, log) && success;
		
		return success;
	}

	public boolean isActive ()
	{
		return isActive;
	}

	public void shutdown ()
	{
	}
	
	public Connection getConnection ()
	{
		Connection connection = null;
		try {
			// init must have completed first; before that, dataSource is still null.
			connection = dataSource.getConnection();
		}
		catch (SQLException e) {
			String msg = MessageFormat.format(
					MsgHandler.getString("141","Unable to get a connection to database because of the following error: {0}"),
					e.getMessage());
			// On failure, the message is printed and null is returned;
			// DBUtils.getSystemDBConnection and DatabaseModule.executeQuery turn that null into an
			// exception.
			System.out.println (msg);
		}
		return connection;
	}

	public void releaseConnection (Connection cn)
	{
		try {
			cn.close();
		}
		catch (SQLException e) {
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Sets the JNDI name of the data source.
	 */
	public void setJndi_name(String jndi_name) throws RMConfigException {
		// Only the stored name changes; no new lookup is made, so dataSource stays the one found
		// by init.
		this.jndiName = jndi_name;
	}
}
