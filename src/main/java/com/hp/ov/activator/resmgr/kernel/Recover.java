package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Class to recover RM DB tables.
 */
public class Recover {

	/**
	 * Save committed and cancelled transactions before delete, when option is defined.
	 */
	public static boolean saveOldTrans = false;

	public static Logger log = null;

	public static String username = null;

	public static String password = null;

	/**
	 * Status value passed to TransactionsBean.retrieve so restore_all selects only open
	 * transactions.
	 */
	private static final int COMP_STATUS_ONGOING = 1;

	/**
	 * Retrieves and reconstructs the XIDs for all OPEN transactions by the server
	 * identified with hostName.
	 * 
	 * @param hostName the unique host name.
	 * @param connection the already provided connection.
	 * @return array of reconstructed XIDs.
	 * @throws SQLException means that a database error occurred.
	 * @throws RMConnectivityException means that database was not accessible.
	 */
	public static XID[] restore_all(String hostName, Connection connection) throws SQLException, RMConnectivityException {
		// Level 0 is used for failures and level 4 for entry and exit tracing throughout this
		// class.
		logMessage(4, MsgHandler.getString("180", "Recover restore_all() entry"));

		XID[] xidArr = null;

		// retrieve list of XIDs from the System Database
		try {
			// get all open transactions for the given host.
			xidArr = TransactionsBean.retrieve(connection, COMP_STATUS_ONGOING, hostName);
		} catch (SQLException e) {
			// Connection and table space failures become RMConnectivityException, so callers can
			// tell an unreachable database from other SQL errors. Every other SQLException is
			// logged and rethrown unchanged, and the other methods here follow the same pattern.
			if (DBUtils.isDBConnectionFailure(e) || DBUtils.isTableSpaceError(e)) {
				String logMsg = MessageFormat.format(MsgHandler.getString("181", "Recover restore_all() unable to retrieve XIDs due to db connection failure or table space error at node {0}: {1}"),
						ResMgrUtils.getHostName(), e.toString());
				logMessage(0, logMsg);
				throw new RMConnectivityException(logMsg, e);
			} else {
				logMessage(0,
						MessageFormat.format(MsgHandler.getString("182", "Recover restore_all() unable to retrieve XID's at node {0}: {1}"),
								ResMgrUtils.getHostName(), e.toString()));
				throw e;
			}
		}

		logMessage(4, MsgHandler.getString("183", "Recover restore_all() exit"));

		return xidArr;
	}

	/**
	 * Stores the given XID into the System Database, using its own system connection.
	 * 
	 * @param xid a transactionId to write.
	 * @throws SQLException means that a database error occurred.
	 * @throws RMConnectivityException means that database is not accessible.
	 */
	public static void save(XID xid) throws RMConnectivityException, SQLException {
		logMessage(4, MsgHandler.getString("184", "Recover save(XID xid) entry"));
		Connection con = null;

		try {
			// This overload manages its own connection: it commits on success and releases the
			// connection in finally, whether or not the work succeeded.
			con = DBUtils.getSystemDBConnection(false);

			// The host name is stamped only on first persistence, so later updates keep the stored
			// owner.
			if (xid.isFirstTimePersistence()) {
				xid.setHostName(ResMgrUtils.getHostName());
			}

			if (xid.isFirstTimePersistence()) {
				xid.setFirstTimePersistence(false);
				TransactionsBean.save(con, xid);
			} else {
				TransactionsBean.update(con, xid, false);
			}

			con.commit();

		} catch (RMConnectivityException e1) {
			String logMsg = MessageFormat.format(MsgHandler.getString("185", "Recover save() unable to obtain database connection at node {0}: {1}"), 
					ResMgrUtils.getHostName(), e1.getMessage());
			logMessage(0, logMsg);
			throw new RMConnectivityException(logMsg);
		} catch (SQLException e) {
			if (DBUtils.isDBConnectionFailure(e) || DBUtils.isTableSpaceError(e)) {
				String logMsg = MessageFormat.format(MsgHandler.getString("186", "Recover save() unable to save XID due to db connection failure or table space error at node {0}: {1}"),
						ResMgrUtils.getHostName(), e.toString());
				logMessage(0, logMsg);
				throw new RMConnectivityException(logMsg, e);
			} else {
				logMessage(
						0,
						MessageFormat.format(MsgHandler.getString("187", "Recover save() unable to save XID at node {0}: {1}"),
								ResMgrUtils.getHostName(), e.getMessage()));
				throw e;
			}
		} finally {
			if (con != null) {
				DBUtils.releaseSystemDBConnection(con);
			}
		}

		logMessage(4, MsgHandler.getString("188", "Recover save(XID xid) exit"));
	}

	/**
	 * Stores the given XID into the System Database.
	 * 
	 * @param xid a transactionId to write.
	 * @param con a database connection.
	 * @exception SQLException means that a database error occurred.
	 * @exception RMConnectivityException means that database is not accessible.
	 */
	public static void save(XID xid, Connection con) throws SQLException, RMConnectivityException {

		logMessage(4, MsgHandler.getString("189", "Recover save(XID xid, Connection con) entry"));

		// Same owner stamping as save(XID); later updates never change the host name.
		if (xid.isFirstTimePersistence()) {
			xid.setHostName(ResMgrUtils.getHostName());
		}

		// No commit here; the caller decides when the insert or update becomes durable.
		try {
			// The flag is cleared only after the insert returns, so a failed insert leaves the XID
			// to be inserted again on the next call.
			if (xid.isFirstTimePersistence()) {
				TransactionsBean.save(con, xid);
				xid.setFirstTimePersistence(false);
			} else {
				TransactionsBean.update(con, xid, false);
			}
		} catch (SQLException e) {
			if (DBUtils.isDBConnectionFailure(e) || DBUtils.isTableSpaceError(e)) {
				String logMsg = MessageFormat.format(MsgHandler.getString("186", "Recover save() unable to save XID due to db connection failure or table space error at node {0}: {1}"),
						ResMgrUtils.getHostName(), e.toString());
				logMessage(0, logMsg);
				throw new RMConnectivityException(logMsg, e);
			} else {
				logMessage(0,
						MessageFormat.format(MsgHandler.getString("187", "Recover save() unable to save XID at node {0}: {1}"),
								ResMgrUtils.getHostName(), e.toString()));
				throw e;
			}
		}

		logMessage(4, MsgHandler.getString("190", "Recover save(XID xid, Connection con) exit"));
	}

	/**
	 * Removes transaction data.
	 * 
	 * @param xid a transactionId to remove.
	 * @param con a database connection.
	 * @exception SQLException means that a database error occurred.
	 * @exception RMConnectivityException means that database is not accessible.
	 */
	public static void remove(XID xid, Connection con) throws SQLException, RMConnectivityException {

		logMessage(4, MsgHandler.getString("191", "Recover remove(XID xid, Connection con) entry"));

		try {
			// saveOldTrans is forwarded so the delete keeps committed and cancelled transactions
			// when that option is set.
			TransactionsBean.delete(con, xid, saveOldTrans);
		} catch (SQLException e) {
			if (DBUtils.isDBConnectionFailure(e) || DBUtils.isTableSpaceError(e)) {
				String logMsg = MessageFormat.format(MsgHandler.getString("192", "Recover remove() unable to remove XID due to db connection failure or table space error at node {0}: {1}"),
						ResMgrUtils.getHostName(), e.toString());
				logMessage(0, logMsg);
				throw new RMConnectivityException(logMsg, e);
			} else {
				logMessage(0,
						MessageFormat.format(MsgHandler.getString("193", "Recover remove() unable to delete XID at node {0}: {1}"),
								ResMgrUtils.getHostName(), e.toString()));
				throw e;
			}
		}

		logMessage(4, MsgHandler.getString("194", "Recover remove(XID xid, Connection con) exit"));
	}

	/**
	 * Removes transaction data.
	 * <p>
	 * Same as above, but system database connection will be got/closed also.
	 * 
	 * @param xid a transactionId to remove.
	 * @exception SQLException means that a database error occurred.
	 * @exception RMConnectivityException means that database is not accessible.
	 */
	public static void remove(XID xid) throws SQLException, RMConnectivityException {

		logMessage(4, MsgHandler.getString("195", "Recover remove(XID xid) entry"));

		Connection con = null;

		try {
			// Delete and commit use the same connection, so the removal is durable when this
			// returns normally.
			con = DBUtils.getSystemDBConnection(false);
			TransactionsBean.delete(con, xid, saveOldTrans);
			con.commit();
		} catch (RMConnectivityException e2) {
			logMessage(0,
					MessageFormat.format(MsgHandler.getString("196", "Recover remove() unable to obtain database connection at node {0}: {1}"),
							ResMgrUtils.getHostName(), e2.toString()));
			throw e2;
		} catch (SQLException e) {
			if (DBUtils.isDBConnectionFailure(e) || DBUtils.isTableSpaceError(e)) {
				String logMsg = MessageFormat.format(MsgHandler.getString("192", "Recover remove() unable to remove XID due to db connection failure or table space error at node {0}: {1}"),
						ResMgrUtils.getHostName(), e.toString());
				logMessage(0, logMsg);
				throw new RMConnectivityException(logMsg, e);
			} else {
				logMessage(0,
						MessageFormat.format(MsgHandler.getString("193", "Recover remove() unable to delete XID at node {0}: {1}"),
								ResMgrUtils.getHostName(), e.toString()));
				throw e;
			}
		} finally {
			if (con != null) {
				DBUtils.releaseSystemDBConnection(con);
			}
		}

		logMessage(4, MsgHandler.getString("195", "Recover remove(XID xid) entry"));
	}

	/**
	 * Checks if the given string can be converted into a Long object.
	 * 
	 * @param p the input string to be converted.
	 * @return true/false accordingly.
	 */
	public static boolean isLong(String p) {

		try {
			// Any string parseLong rejects yields false, including null, an empty string and
			// values outside the long range such as "9223372036854775808".
			Long.parseLong(p);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	private static void logMessage(int level, String msg) {
		// Without a logger, for instance before setLog has been called, messages go to standard
		// output.
		if (log != null) {
			log.enqueue(level, 0, "Recover", 2, null, msg);
		} else {
			System.out.println(msg);
		}
	}

	public static void changeOwnershipOfTransactions(String formerHostName, Connection con) throws SQLException, RMConnectivityException {
		logMessage(4, "Changing ownership from " + formerHostName + " to " + ResMgrUtils.getHostName());
		try {
			// Nothing is committed here; the caller owns the connection and its transaction.
			TransactionsBean.updateOwnership(formerHostName, con);
		} catch (SQLException e) {
			if (DBUtils.isDBConnectionFailure(e) || DBUtils.isTableSpaceError(e)) {
				String logMsg = MessageFormat.format(MsgHandler.getString("192", "Recover remove() unable to remove XID due to db connection failure or table space error at node {0}: {1}"),
						ResMgrUtils.getHostName(), e.toString());
				logMessage(0, logMsg);
				throw new RMConnectivityException(logMsg, e);
			} else {
				logMessage(0,
						MessageFormat.format(MsgHandler.getString("193", "Recover remove() unable to delete XID at node {0}: {1}"),
								ResMgrUtils.getHostName(), e.toString()));
				throw e;
			}
		}
	}

	/**
	 * Intended to distribute the Logger instance to this class, to use while
	 * running as part of the RM.
	 * @param log the logger to be used. 
	 */
	public static void setLog(Logger log) {
		Recover.log = log;
	}

} // end Recover
