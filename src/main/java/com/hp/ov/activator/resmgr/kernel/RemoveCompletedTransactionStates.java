/*
 * Command-line tool that deletes completed transaction records from the resource manager database.
 * main checks the argument count, then parses the options into the static fields, using
 * validateInput for 6, 8 or 10 arguments and setUsernamePassword for exactly 4.
 * removeCompletedTransactions then opens a connection through getDBConnection, which merges those
 * fields with the datasource definition read under JBOSS_HOME, and deletes and commits in one
 * transaction. Parsing must run first, because the connection step reads only the static fields it
 * fills.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.DSDetails;
import com.hp.ov.activator.util.DataSourceReader;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * This script allows you to remove former transactions from resourcemanager
 * 
 */
public class RemoveCompletedTransactionStates {

	/**
	 * Datasource name looked up in the definition under JBOSS_HOME; it supplies the driver and the
	 * default host, port and database name.
	 */
	private static String DATASOURCE = "java:/hpsa/jdbc/resmgrDB";
	private static String username = null;
	private static String password = null;
	private static String dbHost = null;
	private static String dbName = null;
	private static String dbPort = null;
	private static String jboss_home = System.getProperty("JBOSS_HOME");

	public static void main(String[] args) {

		if (args.length == 0) {
			System.out.println("Try 'DeleteCompletedTransactions.bat -help' for more information");
			return;
		}

		try {
			// Each option is a flag followed by its value, so only even counts are accepted: 4
			// means user and password only, and each further pair adds one of host, port or name.
			if (args.length == 4 || args.length == 6 || args.length == 8 || args.length == 10) {
				if (args.length > 4) {
					validateInput(args);
				} else {
					setUsernamePassword(args);
				}
			} else {
				printUsage();
				return;
			}
			removeCompletedTransactions();
		} catch (Exception e) {
			System.out.println("Invalid input. Please see the usage");
			printUsage();
		}
	}

	private static void validateInput(String[] args) throws Exception {
		boolean usernamePresent = false;
		boolean passwordPresent = false;
		boolean dbHostPresent = false;
		boolean dbPortPresent = false;
		boolean dbNamePresent = false;

		// Every position is tested as a flag, values included, so a value equal to a flag name is
		// also taken as one.
		for (int i = 0; i < args.length; i++) {

			if (args[i].equals("-dbUser")) {
				username = args[i + 1];
				usernamePresent = true;
			}

			if (args[i].equals("-dbPassword")) {
				password = args[i + 1];
				passwordPresent = true;
			}

			if (args[i].equals("-dbHost")) {
				dbHost = args[i + 1];
				dbHostPresent = true;
			}

			if (args[i].equals("-dbPort")) {
				dbPort = args[i + 1];
				dbPortPresent = true;
			}

			if (args[i].equals("-dbName")) {
				dbName = args[i + 1];
				dbNamePresent = true;
			}

		}
		if (!usernamePresent || !passwordPresent) {
			throw new Exception(MsgHandler.getString("367", "Username and password are mandatory!"));
		} else {
			// The count must match the options found: 6 needs one of host, port or name, 8 needs
			// two of them, and 10 needs all three.
			if (args.length == 6) {
				if (dbHostPresent) {
				} else if (dbPortPresent) {
				} else if (dbNamePresent) {
				} else {
					throw new Exception(MsgHandler.getString("368", "Invalid input. Please see the usage"));
				}
			} else if (args.length == 8) {
				if ((dbHostPresent && dbNamePresent))
					;
				else if ((dbHostPresent && dbPortPresent))
					;
				else if ((dbNamePresent && dbPortPresent))
					;
				else {
					throw new Exception(MsgHandler.getString("368", "Invalid input. Please see the usage"));
				}
			} else if (args.length == 10) {
				if ((dbHostPresent && dbNamePresent && dbPortPresent))
					;
				else {
					throw new Exception(MsgHandler.getString("368", "Invalid input. Please see the usage"));
				}
			}
		}
	}

	public static void removeCompletedTransactions() {

		Connection connection = null;
		long deletedCount = 0;

		try {
			connection = getDBConnection();
			if (connection != null) {
				// Autocommit is off so the delete only takes effect at the commit; on an
				// SQLException no commit is made before the connection is closed.
				connection.setAutoCommit(false);
				deletedCount = TransactionsBean.delete(connection);
				connection.commit();
				System.out.println(MessageFormat.format(MsgHandler.getString("226", "Removed {0} completed transactions: "), deletedCount));
			} else {
				System.out.println(MsgHandler.getString("369", "Error getting connection!"));
				return;
			}

		} catch (SQLException e) {
			System.out.println(MessageFormat.format(MsgHandler.getString("370", "Exception encountered while removing completed transactions : {0}"), e.getMessage()));
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				System.out.println(MessageFormat.format(MsgHandler.getString("371", "Got Exception while closing connection : {0}"), e.getMessage()));
			}
		}
	}

	public static void printUsage() {
		System.out.println();
		System.out.println(MsgHandler.getString("372", "Usage: DeleteCompletedTransactionStates[.bat] -dbUser <name> -dbPassword <password> [-dbName <SID> -dbHost <host name> -dbPort <port>]"));
		System.out.println();
		System.out.println(MsgHandler.getString("373", "This script allows you to delete all the completed transactions in resource manager."));
		System.out.println(MsgHandler.getString("374", "The -dbUser and -dbPassword options are mandatory"));
		System.out.println(MsgHandler.getString("375", "The -dbName, -dbHost and -dbPort options are optional"));
		System.out.println(MsgHandler.getString("376", "Sample usage: \n DeleteCompletedTransactionStates -dbUser ovsaUser -dbPassword ovsaPassword"));
	}

	private static Connection getDBConnection() {

		DSDetails details = new DSDetails();
		DataSourceReader reader = null;
		try {
			reader = DataSourceReader.getDataSourceDetails(jboss_home, DATASOURCE);
		} catch (Exception e) {
			System.out.println(MessageFormat.format(MsgHandler.getString("377", "Unable to get the datasource file : {0}"), e.getMessage()));
			return null;
		}
		Connection con = null;
		details.driver = reader.getDbDriver();
		// A command-line value overrides the datasource file only when it is non-empty; otherwise
		// the reader's value is used.
		if (dbHost != null && dbHost.length() > 0)
			details.databaseHost = dbHost;
		else
			details.databaseHost = reader.getDbHost();

		if (dbPort != null && dbPort.length() > 0)
			details.port = dbPort;
		else
			details.port = reader.getDbPort();

		if (dbName != null && dbName.length() > 0)
			details.instance = dbName;
		else
			details.instance = reader.getDbName();

		if (details != null && details.driver != null && details.getUrl() != null) {
			// Command-line credentials are applied only when the details carry neither a username
			// nor a password; if the command line has neither as well, no connection is attempted
			// and null is returned.
			if (details.username == null && details.password == null) {
				if (username == null && password == null) {
					return null;
				}
				details.username = username;
				details.password = password;
			}

			con = DBUtils.getDBConnection(details);

			// A failed connection clears the stored credentials.
			if (con == null) {
				username = null;
				password = null;
			}
		}
		return con;

	}

	private static void setUsernamePassword(String[] args) throws Exception {
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-dbUser"))
					username = args[i + 1];
				if (args[i].equals("-dbPassword"))
					password = args[i + 1];
				// Together with the loop increment this steps by two, so only even positions are
				// read as flags, e.g. indices 0 and 2 in "-dbUser a -dbPassword b".
				i++;
			}
			if (username == null || password == null) {
				throw new Exception(MsgHandler.getString("378", "Username and Password are mandatory parameters"));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new Exception(MsgHandler.getString("378", "Username and Password are mandatory parameters"));
		}

	}
}
