package com.hp.ov.activator.resmgr.db;

import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.DSDetails;
import com.hp.ov.activator.util.DataSourceReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * This class contains database utility operations used by the resource manager.
 * <p>
 * It gives the resource manager classes a single access point to the
 * system database connection, held by the database module returned by
 * RMServer.getDBThread(), through getSystemDBConnection() and
 * releaseSystemDBConnection(connection).
 * <p>
 * It also contains static methods to open a database connection from a
 * data source details object and to read the data source details
 * through the DataSourceReader.
 */
public class DBUtils extends com.hp.ov.activator.util.DBUtils
{
	/**
	 * Implements a connection to the system database, see RMServer.getDBThread()
	 * @param autoCommit If enabled, each single operation against the database creates a transaction on its own.
	 * @return The system database connection
	 * @throws RMConnectivityException If the connection is not established successfully
	 */
	public static Connection getSystemDBConnection (boolean autoCommit) throws RMConnectivityException
	{
		// The module is looked up on every call, so a missing module fails here with a logged
		// RMConnectivityException and no connection is taken.
		DatabaseModule mod = RMServer.getDBThread ();
		if (mod == null) {
			String msg = MsgHandler.getString ("134", "Unable to locate database module");
			RMServer.getLogger ().enqueue (
				0, 0, "DBUtils", -1, null, msg);
			throw new RMConnectivityException (msg);
		}

		// The module may hand back null instead of throwing; that is treated the same as a
		// connectivity failure.
		Connection c = mod.getConnection ();
		if (c == null) {
			String msg = MsgHandler.getString ("135", "Could not get database connection");
			RMServer.getLogger ().enqueue (
				0, 0, "DBUtils", -1, null, msg);
			throw new RMConnectivityException (msg);
		}

		// If setAutoCommit fails, the connection is handed back to the module before throwing. The
		// caller only ever receives a connection when this method succeeds, so it has nothing to
		// release on failure.
		try {
			c.setAutoCommit(autoCommit);
		}
		catch (SQLException e) {
			mod.releaseConnection(c);
			String msg = MessageFormat.format (
					MsgHandler.getString ("136", "Could not get database connection due to error: {0}!"), e.getMessage ());
			throw new RMConnectivityException (msg, e);
		}

		return c;
	}

	/**
	 * Releases a connection to the system database (i.e. returns the connection to the database module).
	 * @param connection The connection to be released
	 */
	public static void releaseSystemDBConnection (Connection connection)
	{
		// A null connection is ignored, so callers can release in a finally block even when
		// getting the connection failed.
		if (connection != null) {
			DatabaseModule mod = RMServer.getDBThread ();
			// Without a module the connection cannot be handed back; this is only logged, and the
			// caller gets no exception.
			if (mod == null) {
				String msg = MsgHandler.getString ("134", "Unable to locate database module");
				RMServer.getLogger ().enqueue (
						0, 0, "DBUtils", -1, null, msg);
			}
			else {
				mod.releaseConnection(connection);
			}
		}
	}

	/**
	 * Connects to a database using the given data source details.
	 * @param details Data source details (driver, URL, user name and password).
	 * @return The database connection, or null if it could not be established
	 */
	public static Connection getDBConnection (DSDetails details)
	{
		// Returns null for null details or any failure. Errors are printed to standard output, not
		// thrown, so callers must check for null.
		Connection c = null;
		if (details != null) {
			try {
				// Loads the driver class by name so that it can register itself with DriverManager
				// before the connection is requested.
				Class.forName(details.driver);
				c = DriverManager.getConnection(details.getUrl(), details.username, details.password);
			}
			catch (ClassNotFoundException e) {
				System.out.println ("Error: Database driver not found - " + details.driver);
			}
			catch (SQLException e) {
				System.out.println (details);
				System.out.println ("Error: Could not get connection: " + e.getMessage());
			}
		}
		return c;
	}

	/**
	 * Retrieves information about the database, such as
	 * the host, the database name, the connection port and the driver,
	 * using a DataSourceReader method.
	 * @param subsystem The subsystem for which database information is needed
	 * @return The database details (host, instance, port and driver),
	 * or null if they cannot be read
	 */
	public static DSDetails getDataSourceDetails(String subsystem) {
		String jbossHome = System.getProperty("JBOSS_HOME");
		DataSourceReader reader = null;
		try {
			reader = DataSourceReader.getDataSourceDetails(jbossHome, subsystem);
		}
		catch (Exception e) {
			return null;
		}
		// Only host, port, instance name and driver are filled in; username and password are not
		// set here.
		DSDetails details = new DSDetails();
		details.databaseHost = reader.getDbHost();
		details.port = reader.getDbPort();
		details.instance = reader.getDbName();
		details.driver = reader.getDbDriver();
		return details;
	}
}
