package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;
import com.hp.ov.activator.util.DBVendor;
import com.hp.ov.activator.util.db.Vendor;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * One row of RESOURCE_LOCKS. Instances carry the column values, and the static methods query the
 * table. checkLock, getNextCandidate, getAllEligibleCandidates and rowLock first take the row lock
 * on GENERIC_LOCK.
 */
public class ResourceLockBean implements Serializable {

    private static final long serialVersionUID = 5821444844663992135L;

    // Lock ID
    private int lockId;

    // Network operation arguments
    private String lockArgs;
    // Host name of the job
    private String hostName;

    // IP address of the job
    private String ipAddress;

    // Job ID
    private int jobId;

    // Thread name of the job
    private String threadName;

    // Job priority
    private int priority;

    // Lock status
    private int lockStatus;

    // XID for the job
    private String xidStr;

    // Host name of the cluster node which has to notify the waiting jobs
    private String notificationOwner;

    /*
     * Constants
     */
    // Lock is waiting for a resource or for another job with same lock params
    // to complete
    public static int WAITING = 0;
    /**
     * The query strings below copy WAITING and LOCK_ACQUIRED into their text when the class
     * initializes. Reassigning these fields later changes only code that reads them directly,
     * never the SQL.
     */
    public static int LOCK_ACQUIRED = 1;

    /*
     * SQL queries
     */
    // Table to be used for row level locking
    private static final String GENERIC_LOCK_TABLE_NAME = "GENERIC_LOCK";

    // Table where resource locks are stored and queried from
    private static final String LOCK_TABLE_NAME = "RESOURCE_LOCKS";

    private static final String CLUSTER_TABLE = "CLUSTERNODELIST";

    // Predicate used for getting the row lock used for synchronization
    private static final String LOCK_NAME = "LOCK_NAME";

    // Predicate used for getting the row lock used for synchronization
    private static final String LOCK_FIELD_KEY = "RM_ACTIVATION_LOCK";

    // Column name for lock id
    private static final String LOCK_ID = "LOCK_ID";

    // Column name for job id
    private static final String JOB_ID = "JOB_ID";

    // Column name for lock params
    private static final String LOCK_PARAMS = "LOCK_PARAMS";

    // Column name for priority
    private static final String PRIORITY = "PRIORITY";

    // Column name for lock status
    private static final String LOCK_STATUS = "LOCK_STATUS";

    // Column name for host name
    private static final String HOST_NAME = "HOST_NAME";

    // Column name for ip adress
    private static final String IP_ADDRESS = "IP_ADDRESS";

    // Column name for thread name
    private static final String THREAD_ID = "THREAD_ID";

    // Column name for XID
    private static final String XIDSTR = "XIDSTR";

    // Column name for notification owner
    private static final String NOTIFICATION_OWNER = "NOTIFICATION_OWNER";

    // Sequence name for lock id field
    private static final String SEQ_NAME = "RESOURCE_LOCKS_SEQ";

    // Query to be used to get the row lock
    private static final String genLockQuery = "SELECT * FROM " + GENERIC_LOCK_TABLE_NAME + " WHERE " + LOCK_NAME + " = " + "'" + LOCK_FIELD_KEY
            + "' FOR UPDATE";

    // Query used to check if jobs can be run subject to the limit check
    private static final String lockQuery = "SELECT COUNT(*) FROM " + LOCK_TABLE_NAME + " WHERE " + LOCK_PARAMS + " = ? AND " + LOCK_STATUS + " = " + LOCK_ACQUIRED + "";

    // Query that is used to insert a new lock row into the database
    private static String insertLock = null;
    static {
        // The lock id is drawn from RESOURCE_LOCKS_SEQ inside the insert itself. Oracle uses its
        // NEXTVAL syntax, and every other vendor uses the nextval() function form.
        String sequenceNext;
        if (DBVendor.getVendor() == Vendor.Oracle) {
            sequenceNext = SEQ_NAME + ".NEXTVAL";
        } else {
            sequenceNext = "nextval('" + SEQ_NAME + "')";
        }
        // The column order fixes the parameter indexes used in insertLock: 1 is JOB_ID through 9
        // NOTIFICATION_OWNER. LOCK_ID is filled by the sequence and never bound.
        insertLock = (new StringBuilder())
                .append("INSERT into ")
                .append(LOCK_TABLE_NAME)
                .append(" (LOCK_ID,JOB_ID,LOCK_PARAMS,PRIORITY,LOCK_STATUS,HOST_NAME,IP_ADDRESS,THREAD_ID,XIDSTR,NOTIFICATION_OWNER) VALUES (")
                .append(sequenceNext).append(",?,?,?,?,?,?,?,?,?)").toString();
    }

    // Query to update a newly inserted waiting lock row after it acquires a lock
    private static final String updateLock = "UPDATE " + LOCK_TABLE_NAME + " SET " + LOCK_STATUS + " = ?, " + NOTIFICATION_OWNER + " = ? WHERE "
            + LOCK_PARAMS + " = ? AND " + THREAD_ID + " = ?";

    // Query to delete a row form the lock table
    private static final String deleteLock = "DELETE FROM " + LOCK_TABLE_NAME + " WHERE " + LOCK_ID + " = ?";

    // Query to delete all the locks which are still in the waiting state
    private static final String deleteLocks = "DELETE FROM " + LOCK_TABLE_NAME + " WHERE " + HOST_NAME + " = ? AND " + LOCK_STATUS + " = " + WAITING;

    // Query to delete all the resource locks for a particular host
    private static final String deleteLocksPerHost = "DELETE FROM " + LOCK_TABLE_NAME + " WHERE " + HOST_NAME + " = ? ";

    // Query to update the thread name of a lock on a given host
    private static final String updateThreadName = "UPDATE " + LOCK_TABLE_NAME + " SET " + THREAD_ID + " = ? WHERE " + HOST_NAME + " = ? AND "
            + THREAD_ID + " = ?";

    // Query to get all the locks with a given status for a particular cluster node
    private static final String locksPerHost = "SELECT " + LOCK_ID + ", " + JOB_ID + ", " + LOCK_PARAMS + ", " + PRIORITY + ", " + LOCK_STATUS + ", " + HOST_NAME
            + ", " + IP_ADDRESS + ", " + THREAD_ID + ", " + XIDSTR + ", " + NOTIFICATION_OWNER + " FROM " + LOCK_TABLE_NAME + " WHERE "
            + LOCK_STATUS + " = ? AND " + HOST_NAME + " = ?";

    // Query to get the eligible candidates in the waiting queue corresponding to a given set of params
    private static final String eligibleLock = "SELECT A." + LOCK_ID + ", A." + JOB_ID + ", A." + LOCK_PARAMS + ", A." + PRIORITY + ", A." + LOCK_STATUS
            + ", A." + HOST_NAME + ", A." + IP_ADDRESS + ", A." + THREAD_ID + ", A." + XIDSTR + ", A." + NOTIFICATION_OWNER + " FROM " + LOCK_TABLE_NAME
            + " A, " + CLUSTER_TABLE + " B" + " WHERE A." + LOCK_PARAMS + " = ?" + " AND A." + LOCK_STATUS + " = " + WAITING + " AND A." + NOTIFICATION_OWNER
            + " IS NULL AND A." + HOST_NAME
            + " = B.HOSTNAME AND B.ONLINESTATE = 1 AND B.SUSPENDSTATE = 0 ";

    /**
     * Highest priority comes first, and equal priorities go by ascending LOCK_ID. This clause has
     * to stay at the end of the query text.
     */
    private static final String orderByClause = " ORDER BY A." + PRIORITY + " DESC , A." + LOCK_ID + " ASC";
    // Query to get all the waiting locks across cluster nodes
    private static final String allLocks = "SELECT " + LOCK_ID + ", " + JOB_ID + ", " + LOCK_PARAMS + ", " + PRIORITY + ", " + LOCK_STATUS + ", " + HOST_NAME
            + ", " + IP_ADDRESS + ", " + THREAD_ID + ", " + XIDSTR + ", " + NOTIFICATION_OWNER + " FROM " + LOCK_TABLE_NAME + " WHERE " + LOCK_STATUS
            + " = " + WAITING + " ORDER BY " + PRIORITY + " DESC , " + LOCK_ID + " ASC";

    // Query to update the priority of a job
    private static final String updatePriority = "UPDATE " + LOCK_TABLE_NAME + " SET " + PRIORITY + " = ? WHERE " + JOB_ID + " = ?";

    /**
     * Selects the same rows as eligibleLock but without the cluster-node check: waiting and not
     * yet claimed by a notification owner.
     */
    private static final String lockCount = "SELECT COUNT(*) FROM " + LOCK_TABLE_NAME + " WHERE " + LOCK_PARAMS + " = ? AND " + LOCK_STATUS + " = " + WAITING
            + " AND " + NOTIFICATION_OWNER + " IS NULL";

    /**
     * Keyed by LOCK_ID, so it changes at most one row.
     */
    private static final String updateNotificationOwner = "UPDATE " + LOCK_TABLE_NAME + " SET " + NOTIFICATION_OWNER + " = ?  WHERE " + LOCK_ID + " = ?";

    // Return Host Name
    public String getHostName() {
        return hostName;
    }

    // Set Host Name
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    // Return Lock args
    public String getLockArgs() {
        return lockArgs;
    }

    // Set Lock Args
    public void setLockArgs(String lockArgs) {
        this.lockArgs = lockArgs;
    }

    // Return Lock status
    public int getLockStatus() {
        return lockStatus;
    }

    // Set Lock status
    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    // Return priority
    public int getPriority() {
        return priority;
    }

    // Set priority
    public void setPriority(int priority) {
        this.priority = priority;
    }

    // Return Thread name
    public String getThreadName() {
        return threadName;
    }

    // set Thread name
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    // Return XID string
    public String getXidStr() {
        return xidStr;
    }

    // Set XID string
    public void setXidStr(String xidStr) {
        this.xidStr = xidStr;
    }

    // Return Job id
    public int getJobId() {
        return jobId;
    }

    // Return job id string
    public String getJobIdStr() {
        return String.valueOf(jobId);
    }

    // Set Job id
    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    // Return Lock id
    public int getLockId() {
        return lockId;
    }

    // Set Lock id
    public void setLockId(int lockId) {
        this.lockId = lockId;
    }

    // Set IP address
    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    // Return ip Address
    public String getIPAddress() {
        return ipAddress;
    }

    // Set Notification Owner
    public void setNotificationOwner(String notificationOwner) {
        this.notificationOwner = notificationOwner;
    }

    // Return Notification Owner
    public String getNotificationOwner() {
        return notificationOwner;
    }

    /**
     * This method takes the row lock and checks whether the number of acquired locks for the given lock params is still below the given limit. It returns
     * true if no count is returned or the count is below the limit.
     */
    public static boolean checkLock(Connection con, String lockParams, int limit) throws SQLException, RMConnectivityException {
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        boolean lockAllowed = false;
        try {
            // The FOR UPDATE select on the single GENERIC_LOCK row makes callers on every cluster
            // node queue here until the holder's transaction ends. It only serializes the count
            // and the caller's follow-up work when the connection is not in auto-commit mode. If
            // that row does not exist, no lock is taken. The statement's result set is never read
            // and is closed with stmt.
            stmt = con.createStatement();
            // Get the row lock by execting the lock query
            stmt.executeQuery(genLockQuery);

            // Now check the job and command count for this job
            pstmt = con.prepareStatement(lockQuery);
            // lockParams must equal the stored LOCK_PARAMS text exactly; no normalisation is done
            // here.
            pstmt.setString(1, lockParams);
            rset = pstmt.executeQuery();

            // Check if the limit check has been crossed
            lockAllowed = false;
            // COUNT(*) returns one row even when nothing matches, so the count alone decides. With
            // limit 2, a count of 1 allows the lock and a count of 2 refuses it. A limit of 0 or
            // less always refuses.
            if (rset.next()) {
                if (rset.getInt(1) < limit) {
                    // We can lock use this param since its count hasn't
                    // crossed the limit
                    lockAllowed = true;
                } else {
                    // We cannot lock using this specifier since it has crossed
                    // the limit
                    lockAllowed = false;
                }
            } else {
                // Set lock allowed as true
                lockAllowed = true;
            }
        } catch (SQLException e) {
            // Connection failures become RMConnectivityException carrying the driver message,
            // while other SQL errors propagate unchanged. The later methods throw it without the
            // message.
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException(e.getMessage());
            } else {
                throw e;
            }

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                if (DBUtils.isDBConnectionFailure(e)) {
                    throw new RMConnectivityException(e.getMessage());
                } else {
                    throw e;
                }
            }
        }
        return lockAllowed;

    }

    /*
     * This method returns the most eligible candidate which can acquire a lock given the other jobs in the queue corresponding to same lock params and on the
     * basis of priority
     */
    public static ResourceLockBean getNextCandidate(Connection con, String lockParams, Vector<Long> jidsToExclude, Vector<Long> jidsToInclude)
            throws SQLException, RMConnectivityException {
        // Both vectors feed the same NOT IN list, so jobs in jidsToInclude are excluded too.
        // jidsToExclude must not be null, but jidsToInclude may be. With exclude [5, 7] and
        // include [9], the filter becomes " AND A.JOB_ID NOT IN (5,7,9)". The ids are written into
        // the SQL text, not bound as parameters.
        String jidsToExcludeString = " AND A." + JOB_ID + " NOT IN (";
        for (int i = 0; i < jidsToExclude.size(); i++) {
            jidsToExcludeString += (jidsToExclude.get(i) + ",");
        }

        // Add the jids in other list, if any
        if (jidsToInclude != null) {
            for (int i = 0; i < jidsToInclude.size(); i++) {
                jidsToExcludeString += (jidsToInclude.get(i) + ",");
            }
        }

        String query = eligibleLock;

        // Append the job id filter only if there are jids in either list

        if ((jidsToExclude.size() != 0) || (jidsToInclude != null && jidsToInclude.size() != 0)) {
            // The substring drops the comma after the last id. The filter is left out when both
            // lists are empty, since "NOT IN ()" is not valid SQL. It has to be appended before
            // the ORDER BY clause.
            query += (jidsToExcludeString.substring(0, jidsToExcludeString.length() - 1) + ")");
        }

        // Add order by clause
        query += orderByClause;

        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        ResourceLockBean nextEligibleJob = null;

        try {
            // Takes the same GENERIC_LOCK row lock as checkLock before reading the queue. Within
            // open transactions, this stops two nodes from picking a candidate from the queue at
            // the same time.
            stmt = con.createStatement();
            // Get the row lock by execting the lock query
            stmt.executeQuery(genLockQuery);

            pstmt = con.prepareStatement(query);

            // Set the lock params
            pstmt.setString(1, lockParams);
            rset = pstmt.executeQuery();

            // Only the first entry counts
            if (rset.next()) {
                // Only the first row is used. It is the waiting, unclaimed lock with the highest
                // priority, and the lowest lock id among equals, whose host is online and not
                // suspended in CLUSTERNODELIST. The method returns null when no row qualifies.
                nextEligibleJob = new ResourceLockBean();
                nextEligibleJob.setLockId(rset.getInt(LOCK_ID));
                nextEligibleJob.setJobId(rset.getInt(JOB_ID));
                nextEligibleJob.setHostName(rset.getString(HOST_NAME));
                nextEligibleJob.setIPAddress(rset.getString(IP_ADDRESS));
                nextEligibleJob.setLockArgs(rset.getString(LOCK_PARAMS));
                nextEligibleJob.setLockStatus(rset.getInt(LOCK_STATUS));
                nextEligibleJob.setPriority(rset.getInt(PRIORITY));
                nextEligibleJob.setThreadName(rset.getString(THREAD_ID));
                nextEligibleJob.setXidStr(rset.getString(XIDSTR));
                nextEligibleJob.setNotificationOwner(rset.getString(NOTIFICATION_OWNER));
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return nextEligibleJob;
    }

    /**
     * Counts waiting rows for the params that have no notification owner. It takes no GENERIC_LOCK
     * row lock and skips the cluster join used by eligibleLock, so waiting rows on offline or
     * suspended hosts also count. Returns true when the count is above zero.
     */
    public static boolean threadsWaitingForLock(Connection con, String lockParams, Vector<Long> jobsToInclude) throws SQLException, RMConnectivityException {
        String jidsToIncludeString = "";

        // jobsToInclude must not be null. Despite its name, the listed jobs are excluded from the
        // count: [3, 4] adds " AND JOB_ID NOT IN (3,4)". JOB_ID is unqualified because lockCount
        // has no table alias.
        if (jobsToInclude.size() != 0) {
            jidsToIncludeString += " AND " + JOB_ID + " NOT IN (";
            for (int i = 0; i < jobsToInclude.size(); i++) {
                jidsToIncludeString += (jobsToInclude.get(i) + ",");
            }
            jidsToIncludeString = (jidsToIncludeString.substring(0, jidsToIncludeString.length() - 1)) + ")";
        }

        String query = lockCount;

        if (!jidsToIncludeString.equals("")) {
            // We have to exclude few jids
            query += jidsToIncludeString;
        }

        PreparedStatement pstmt = null;
        ResultSet rset = null;
        int waitingCount = 0;

        boolean threadsWaiting = false;
        try {

            pstmt = con.prepareStatement(query);

            // Set the lock params
            pstmt.setString(1, lockParams);
            rset = pstmt.executeQuery();

            // Only the first entry counts
            if (rset.next()) {
                waitingCount = rset.getInt(1);
                if (waitingCount > 0) {
                    threadsWaiting = true;
                }
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (rset != null) {
                    rset.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return threadsWaiting;
    }

    /*
     * This method returns all the eligible candidates which can acquire a lock corresponding to the given lock params
     */
    public static List<ResourceLockBean> getAllEligibleCandidates(Connection con, String lockParams) throws SQLException, RMConnectivityException {
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        List<ResourceLockBean> lockList = new LinkedList<ResourceLockBean>();
        try {
            stmt = con.createStatement();
            // Get the row lock by execting the lock query
            stmt.executeQuery(genLockQuery);

            // Unlike getNextCandidate, there is no job filter and no ORDER BY, so the list comes
            // back in whatever order the database returns. The list is empty when nothing
            // qualifies.
            pstmt = con.prepareStatement(eligibleLock);
            pstmt.setString(1, lockParams);
            rset = pstmt.executeQuery();

            while (rset.next()) {
                ResourceLockBean nextEligibleJob = new ResourceLockBean();
                nextEligibleJob.setLockId(rset.getInt(LOCK_ID));
                nextEligibleJob.setJobId(rset.getInt(JOB_ID));
                nextEligibleJob.setHostName(rset.getString(HOST_NAME));
                nextEligibleJob.setIPAddress(rset.getString(IP_ADDRESS));
                nextEligibleJob.setLockArgs(rset.getString(LOCK_PARAMS));
                nextEligibleJob.setLockStatus(rset.getInt(LOCK_STATUS));
                nextEligibleJob.setPriority(rset.getInt(PRIORITY));
                nextEligibleJob.setThreadName(rset.getString(THREAD_ID));
                nextEligibleJob.setXidStr(rset.getString(XIDSTR));
                nextEligibleJob.setNotificationOwner(rset.getString(NOTIFICATION_OWNER));
                lockList.add(nextEligibleJob);
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rset != null) {
                    rset.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return lockList;
    }

    /**
     * This method returns all the acquired locks on a given cluster node.
     */
    public static List<ResourceLockBean> getLocksPerHost(Connection con, String hostName) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        List<ResourceLockBean> lockList = new LinkedList<ResourceLockBean>();
        try {
            // Only acquired rows of this host are returned, and waiting rows are left out. The
            // list is empty when the host holds none.
            pstmt = con.prepareStatement(locksPerHost);
            pstmt.setInt(1, LOCK_ACQUIRED);
            pstmt.setString(2, hostName);
            rset = pstmt.executeQuery();

            while (rset.next()) {
                ResourceLockBean lock = new ResourceLockBean();
                lock.setLockId(rset.getInt(LOCK_ID));
                lock.setJobId(rset.getInt(JOB_ID));
                lock.setHostName(rset.getString(HOST_NAME));
                lock.setIPAddress(rset.getString(IP_ADDRESS));
                lock.setLockArgs(rset.getString(LOCK_PARAMS));
                lock.setLockStatus(rset.getInt(LOCK_STATUS));
                lock.setPriority(rset.getInt(PRIORITY));
                lock.setThreadName(rset.getString(THREAD_ID));
                lock.setXidStr(rset.getString(XIDSTR));
                lock.setNotificationOwner(rset.getString(NOTIFICATION_OWNER));
                lockList.add(lock);
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return lockList;
    }

    /**
     * Groups the waiting rows of all hosts by lock params, without the cluster-node check. Returns
     * null, not an empty map, when no row is waiting. Each list keeps the query order (priority
     * descending, then lock id) because rows are appended as they are read. The order of the map
     * keys is not defined.
     */
    public static HashMap<String, LinkedList<ResourceLockBean>> getAllLocks(Connection con) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        HashMap<String, LinkedList<ResourceLockBean>> locks = null;
        try {
            pstmt = con.prepareStatement(allLocks);
            rset = pstmt.executeQuery();
            String lockParams = null;
            ResourceLockBean lock = null;
            LinkedList<ResourceLockBean> locksPerParams = null;

            while (rset.next()) {

                lockParams = rset.getString(LOCK_PARAMS);

                lock = new ResourceLockBean();
                lock.setLockId(rset.getInt(LOCK_ID));
                lock.setJobId(rset.getInt(JOB_ID));
                lock.setHostName(rset.getString(HOST_NAME));
                lock.setIPAddress(rset.getString(IP_ADDRESS));
                lock.setLockArgs(rset.getString(LOCK_PARAMS));
                lock.setLockStatus(rset.getInt(LOCK_STATUS));
                lock.setPriority(rset.getInt(PRIORITY));
                lock.setThreadName(rset.getString(THREAD_ID));
                lock.setXidStr(rset.getString(XIDSTR));
                lock.setNotificationOwner(rset.getString(NOTIFICATION_OWNER));
                // The map and the first list are created on the first row, which is why the result
                // stays null when the query yields no rows.
                if (locks == null) {
                    locks = new HashMap<String, LinkedList<ResourceLockBean>>();
                    locksPerParams = new LinkedList<ResourceLockBean>();
                    locksPerParams.add(lock);
                    locks.put(lockParams, locksPerParams);

                } else {

                    if (locks.containsKey(lockParams)) {
                        locksPerParams = locks.get(lockParams);
                        locksPerParams.add(lock);
                    } else {
                        locksPerParams = new LinkedList<ResourceLockBean>();
                        locksPerParams.add(lock);
                        locks.put(lockParams, locksPerParams);
                    }
                }
            }

        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (rset != null) {
                    rset.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return locks;
    }

    // Insert a new row in the DB
    public void insertLock(Connection con) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            // PostgreSQL and EnterpriseDB return the generated key through RETURN_GENERATED_KEYS.
            // Other vendors are asked for column index 1, which is LOCK_ID in the insert's column
            // list.
            if (DBVendor.getVendor() == Vendor.PostgreSQL || DBVendor.getVendor() == Vendor.EnterpriseDB) {
                pstmt = con.prepareStatement(insertLock, Statement.RETURN_GENERATED_KEYS);
            } else {
                int lockIdColumn[] = { 1 };
                pstmt = con.prepareStatement(insertLock, lockIdColumn);
            }

            // Set parameters

            pstmt.setInt(1, jobId);
            pstmt.setString(2, lockArgs);
            pstmt.setInt(3, priority);
            pstmt.setInt(4, lockStatus);
            pstmt.setString(5, hostName);
            pstmt.setString(6, ipAddress);
            pstmt.setString(7, threadName);
            pstmt.setString(8, xidStr);

            // A null owner is bound with an explicit VARCHAR type. A row with no owner is visible
            // to eligibleLock and lockCount.
            if (notificationOwner == null) {
                pstmt.setNull(9, java.sql.Types.VARCHAR);
            } else {
                pstmt.setString(9, notificationOwner);
            }
            pstmt.executeUpdate();

            rset = pstmt.getGeneratedKeys();
            // If the driver returns no key row, lockId keeps its previous value.
            // updateNotificationOwner, which is keyed by lock id, would then use that value.
            if (rset.next()) {
                lockId = rset.getInt(1);
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (rset != null) {
                    rset.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
    }

    /**
     * Update the status of the lock, from waiting to Acquired
     */
    public boolean updateLock(Connection con) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;

        try {
            // The row is found by lock params and thread name, not by lock id, so every row
            // sharing both values is updated. The status written is whatever lockStatus holds, so
            // set it to LOCK_ACQUIRED first to move a lock from waiting to acquired. Returns false
            // when no row matched.
            pstmt = con.prepareStatement(updateLock);
            pstmt.setInt(1, lockStatus);
            if (notificationOwner != null) {
                pstmt.setString(2, notificationOwner);
            } else {
                pstmt.setNull(2, java.sql.Types.VARCHAR);
            }
            pstmt.setString(3, lockArgs);
            pstmt.setString(4, threadName);
            if (pstmt.executeUpdate() == 0) {
                return false;
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return true;
    }

    // Deletes the lock row with the given lock id
    public static boolean deleteLock(Connection con, int lockId) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;

        try {
            // Issue a delete on the resource
            pstmt = con.prepareStatement(deleteLock);
            pstmt.setInt(1, lockId);
            // Returns false when no row had that lock id, for example because it was already
            // removed.
            if (pstmt.executeUpdate() == 0) {
                return false;
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return true;
    }

    /**
     * Deletes all the waiting locks of the given host and returns the number of deleted rows
     */
    public static int deleteResourcesWaitingForLocks(Connection con, String hostName) throws SQLException, RMConnectivityException {
        int deleted = 0;
        PreparedStatement pstmt = null;
        try {
            // Only WAITING rows are removed, and the host's acquired locks remain. The number of
            // removed rows is returned.
            pstmt = con.prepareStatement(deleteLocks);
            pstmt.setString(1, hostName);
            deleted = pstmt.executeUpdate();
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return deleted;
    }

    /**
     * Deletes all locks for a particular host, whatever their status.
     */
    public static boolean deleteLocksPerHost(Connection con, String hostName) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;

        try {
            pstmt = con.prepareStatement(deleteLocksPerHost);
            pstmt.setString(1, hostName);
            // A false result means the host had no lock rows at all.
            if (pstmt.executeUpdate() == 0) {
                return false;
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
        return true;
    }

    /**
     * This method replaces the old thread name with the new thread name for the locks of the given host
     */
    public static void updateThreadName(Connection con, String hostName, String oldThreadName, String newThreadName) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;

        try {
            pstmt = con.prepareStatement(updateThreadName);
            pstmt.setString(1, newThreadName);
            pstmt.setString(2, hostName);
            pstmt.setString(3, oldThreadName);

            // The row count is not checked, so an unknown host or old thread name passes without
            // notice.
            pstmt.executeUpdate();
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
    }

    /**
     * Updates the priority of the locks of this job
     */
    public boolean updatePriority(Connection con, int p) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;

        try {
            // Matches by job id, so the new priority applies to every lock row of the job,
            // whatever its params. The bean's own priority field is not changed.
            pstmt = con.prepareStatement(updatePriority);
            pstmt.setInt(1, p);
            pstmt.setInt(2, jobId);
            if (pstmt.executeUpdate() == 0) {
                return false;
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }

        return true;
    }

    /**
     * This method updates the notification ownership for the job. The owner is cleared if the boolean parameter is true, otherwise it is set to the host
     * name of this cluster node.
     */
    public void updateNotificationOwner(Connection con, boolean updateOwner) throws SQLException, RMConnectivityException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            pstmt = con.prepareStatement(updateNotificationOwner);
            // true writes NULL, and false claims the row for this node's host name. A claimed row
            // drops out of eligibleLock and lockCount, which only see rows with no owner; clearing
            // the owner puts it back. lockId must already be set on this bean.
            if (updateOwner) {
                pstmt.setNull(1, java.sql.Types.VARCHAR);
            } else {
                pstmt.setString(1, ResMgrUtils.getHostName());
            }
            pstmt.setInt(2, getLockId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException();
            } else {
                throw e;
            }
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (rset != null) {
                    rset.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
    }

    /**
     * This is a stand-alone method to perform explicit row locking on the generic lock table.
     */
    public static void rowLock(Connection con) throws SQLException, RMConnectivityException {
        Statement stmt = null;
        ResultSet rset = null;
        try {
            // Takes the same GENERIC_LOCK row lock as checkLock, held until the connection's
            // transaction ends. The result set is only opened to run the statement and is closed
            // straight away.
            stmt = con.createStatement();
            // Get the row lock by execting the lock query
            rset = stmt.executeQuery(genLockQuery);
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException(e.getMessage());
            } else {
                throw e;
            }
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                if (DBUtils.isDBConnectionFailure(e)) {
                    throw new RMConnectivityException(e.getMessage());
                } else {
                    throw e;
                }
            }
        }

    }

    @Override
    public String toString() {
        // The lock id, status, XID and notification owner are left out of this text.
        StringBuffer sb = new StringBuffer();
        sb.append("JOB_ID = " + this.jobId + "\n");
        sb.append("THREAD_ID = " + this.threadName + "\n");
        sb.append("LOCK_PARAMS = " + this.lockArgs + "\n");
        sb.append("PRIORITY = " + this.priority + "\n");
        sb.append("IP_ADDRESS = " + this.ipAddress + "\n");
        sb.append("HOST_NAME = " + this.hostName + "\n");
        return sb.toString();
    }
}
