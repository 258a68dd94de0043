/*
 * Persists XID transaction records in the TRANSACTIONS table and reads them back, either as full
 * XID objects or as ActivationQueueBean rows joined with RESOURCE_LOCKS. A transaction's life runs
 * through save, which inserts it as ongoing and stores the database-generated sequence on the XID,
 * then update, then delete, which either removes the row or marks it complete. update and delete
 * key on that stored sequence, so save must run first. Row-to-object conversion goes through
 * createXIDObject or createActivationQueueBean. Every method uses the caller's Connection and
 * closes only the statements and result sets it opens.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.TrackDescriptor;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;
import com.hp.ov.activator.util.DBVendor;
import com.hp.ov.activator.util.db.Vendor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Database access for transactions.
 */
public class TransactionsBean {

   /**
    * Values stored in COMPLETION_STATUS: rows start at 1 (ongoing) in save and become 0 (complete)
    * when delete is called with logDelete set.
    */
   private final static int COMP_STATUS_ONGOING = 1;
   private final static int COMP_STATUS_COMPLETE = 0;
   /**
    * The boolean ignore-lock flag is stored as the single letter Y or N; readers treat only Y as
    * true.
    */
   private final static String IGNORE_LOCK_ARG_TRUE="Y";
   private final static String IGNORE_LOCK_ARG_FALSE="N";

   /**
    * TRANSACTION_SEQ doubles as the sequence name and the primary-key column name, so every
    * statement below keyed on SEQ_NAME filters on that column.
    */
   private static final String TABLE_NAME = "TRANSACTIONS";
   private static final String SEQ_NAME = "TRANSACTION_SEQ";
   private static final String LOCKS_TABLE_NAME = "RESOURCE_LOCKS";

   /**
    * Built once when the class loads, because the sequence syntax depends on the database vendor;
    * a later vendor change does not rebuild it.
    */
   private static String INSERT_TX = null;
   static {
      // Oracle reads the next value as TRANSACTION_SEQ.NEXTVAL, while other vendors use
      // nextval('TRANSACTION_SEQ').
      String seqNext = (DBVendor.getVendor() == Vendor.Oracle) ? SEQ_NAME + ".NEXTVAL" : "nextval('" + SEQ_NAME + "')";
      
      // The sequence column gets its value from the expression, not a placeholder, so the 15
      // placeholders map to TRANSACTION_ID through IGNORE_LOCK_ARG as parameters 1 to 15 in save.
      INSERT_TX = "INSERT INTO " + TABLE_NAME +
                  " (" + 
                  SEQ_NAME + "," +
                  "TRANSACTION_ID" + "," +
                  "HOSTNAME" + "," +
                  "TRANSACTION_DATA" + "," +
                  "TRANSACTION_STATE" + "," +
                  "COMPLETION_STATUS" + "," +
                  "JOB_ID" + "," +
                  "WORKFLOW_NAME" + "," +
                  "TRANSACTION_TIME" + "," +
                  "ACTIVATION_START_TIME" + "," +
                  "ATOMICTASK_NAME" + "," +
                  "SERVICE_ID" + "," +
                  "WORKFLOW_ORDER_ID" + "," +
                  "WORKFLOW_TYPE" + "," +
                  "WORKFLOW_STATE" + "," +
                  "IGNORE_LOCK_ARG" +
                  ") VALUES (" +
                  seqNext + "," +
                  "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                  ")";
   }
  
   /**
    * Rewrites only the task data, state, time and current atomic task name; job, workflow, host
    * and completion status keep their inserted values.
    */
   private static final String UPDATE_TX = "UPDATE " + TABLE_NAME + 
                                           " SET TRANSACTION_DATA = ?, TRANSACTION_STATE = ?, TRANSACTION_TIME = ?, ATOMICTASK_NAME = ?" +
                                           " WHERE " + SEQ_NAME + " = ?";

   private static final String DELETE_TX = "DELETE FROM " + TABLE_NAME +
                                           " WHERE " + SEQ_NAME + " = ?";
   
   /**
    * Used by delete when the row is kept as a log: it sets completion status to 0 rather than
    * removing the row.
    */
   private static final String UPDATE_STATUS_TX = "UPDATE " + TABLE_NAME + 
                                           " SET TRANSACTION_STATE = ?, TRANSACTION_TIME = ?, COMPLETION_STATUS = ?"+
                                           " WHERE " + SEQ_NAME + " = ?";
   
   /**
    * Column list shared by every XID query so createXIDObject can read any of their result sets by
    * column name.
    */
   private static final String FETCH_FIELDS = "SELECT " + 
                                              SEQ_NAME + "," +
                                              "TRANSACTION_ID" + "," +
                                              "HOSTNAME" + "," +
                                              "TRANSACTION_DATA" + "," +
                                              "TRANSACTION_STATE" + "," +
                                              "COMPLETION_STATUS" + "," +
                                              "JOB_ID" + "," +
                                              "WORKFLOW_NAME" + "," +
                                              "TRANSACTION_TIME" + "," +
                                              "ACTIVATION_START_TIME" + "," +
                                              "ATOMICTASK_NAME" + "," +
                                              "SERVICE_ID" + "," +
                                              "WORKFLOW_ORDER_ID" + "," +
                                              "WORKFLOW_TYPE" + "," +
                                              "WORKFLOW_STATE" + "," +
                                              "IGNORE_LOCK_ARG";
   
   /**
    * Used for recovery-style lookups of one host's rows in a given status, in ascending job id
    * order.
    */
   private static final String FETCH_ON_COMP_STATUS_HOST_NAME = FETCH_FIELDS +
                                                                " FROM " + TABLE_NAME + " WHERE HOSTNAME = ? AND COMPLETION_STATUS = ?" + " ORDER BY JOB_ID ASC";
                                                                

   private static final String FETCH_ON_COMP_STATUS = FETCH_FIELDS + " FROM " + TABLE_NAME + " WHERE COMPLETION_STATUS = ?"+
                                                                      " ORDER BY JOB_ID ASC"; 	
 
   private static final String FETCH_ON_TX_ID = FETCH_FIELDS + " FROM " + TABLE_NAME + " WHERE TRANSACTION_ID = ?";

   private static final String FETCH_ON_TX_ID_HOST = FETCH_FIELDS + " FROM " + TABLE_NAME + 
                                                     " WHERE TRANSACTION_ID = ? AND HOSTNAME = ?";
   
   private static final String FETCH_ON_SEQ = FETCH_FIELDS + " FROM " + TABLE_NAME + 
                                              " WHERE " + SEQ_NAME + " = ?";

   private static final String FETCH_ON_JOB_ID = FETCH_FIELDS + " FROM " + TABLE_NAME + 
                                                   " WHERE JOB_ID = ?";
   
   /**
    * Moves every row owned by one host to another, whatever its completion status.
    */
   private static final String UPDATE_OWNERSHIP = "UPDATE "	+ TABLE_NAME + " SET HOSTNAME = ?  WHERE HOSTNAME = ?";

   /**
    * LEFT JOIN keeps transactions with no lock row; their B columns (PRIORITY, LOCK_STATUS,
    * LOCK_PARAMS, NOTIFICATION_OWNER) come back null. The status placeholder is always parameter
    * 1, and callers append extra criteria and ORDER BY text to this string.
    */
   private static final String FETCH_ACTIVATIONS_ON_COMP_STATUS = 	
	   "SELECT A.JOB_ID,A.WORKFLOW_NAME,A.TRANSACTION_ID,A.TRANSACTION_SEQ,A.ACTIVATION_START_TIME,"+
        "B.PRIORITY,B.LOCK_STATUS,A.ATOMICTASK_NAME,B.LOCK_PARAMS,A.HOSTNAME,A.TRANSACTION_STATE,B.NOTIFICATION_OWNER,A.SERVICE_ID,A.WORKFLOW_ORDER_ID,"+
        "A.WORKFLOW_TYPE,A.WORKFLOW_STATE,A.IGNORE_LOCK_ARG"+
        " FROM "+TABLE_NAME+" A "+
        " LEFT JOIN "+LOCKS_TABLE_NAME +" B "+
    " ON A. JOB_ID = B. JOB_ID"+
    " WHERE  A. COMPLETION_STATUS = ? ";

   /**
    * Whitelist of the names a caller may pass as sortBy; it mirrors the select list of
    * FETCH_ACTIVATIONS_ON_COMP_STATUS.
    */
   private static final String[] ACTIVATION_SORT_COLUMNS = {
        "JOB_ID", "WORKFLOW_NAME", "TRANSACTION_ID", "TRANSACTION_SEQ", "ACTIVATION_START_TIME",
        "PRIORITY", "LOCK_STATUS", "ATOMICTASK_NAME", "LOCK_PARAMS", "HOSTNAME", "TRANSACTION_STATE",
        "NOTIFICATION_OWNER", "SERVICE_ID", "WORKFLOW_ORDER_ID", "WORKFLOW_TYPE", "WORKFLOW_STATE",
        "IGNORE_LOCK_ARG" };

   /**
    * Accepts a column with or without an A or B alias and matches it case-insensitively. For
    * example "b.priority" yields alias "b" and name "priority" and returns true, "C.JOB_ID"
    * returns false for its alias, and "JOB_ID DESC" returns false because the whole text must
    * equal one name. The argument must not be null.
    */
   private static boolean isActivationSortColumn(String column) {
      String name = column.trim();
      int dot = name.indexOf('.');
      if (dot >= 0) {
         String alias = name.substring(0, dot).trim();
         if (!alias.equalsIgnoreCase("A") && !alias.equalsIgnoreCase("B"))
            return false;
         name = name.substring(dot + 1).trim();
      }
      // The text after the alias is only matched against the list and is not tied to that alias's
      // table, so "B.JOB_ID" and "A.PRIORITY" both pass.
      for (String c : ACTIVATION_SORT_COLUMNS) {
         if (c.equalsIgnoreCase(name))
            return true;
      }
      return false;
   }
   
   /**
    * Inserts the XID as a new ongoing row timestamped now, then copies the generated sequence
    * value back onto the XID with setTransactionSequence. If the driver returns no key row, the
    * XID's sequence stays as it was.
    */
   public static void save(Connection conn, XID xid) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long k = -1;

      try {
	     // PostgreSQL and EnterpriseDB are asked for generated keys in general. Other vendors are
	     // asked for the column at index 1, so getGeneratedKeys can return the sequence value.
	     if (DBVendor.getVendor() == Vendor.PostgreSQL || DBVendor.getVendor() == Vendor.EnterpriseDB) {
            stmt = conn.prepareStatement(INSERT_TX, PreparedStatement.RETURN_GENERATED_KEYS);
	     }
	     else {
            int pk[] = { 1 };
            stmt = conn.prepareStatement(INSERT_TX, pk);
	     }
	     
         // Parameter indexes follow the column order in INSERT_TX after the sequence column: 1 is
         // TRANSACTION_ID and 15 is IGNORE_LOCK_ARG.
         stmt.setLong(1, xid.getUid());
         stmt.setString(2, xid.getHostName());
         // The task store is written as a binary stream into TRANSACTION_DATA; createXIDObject
         // reads it back to rebuild the XID.
         DBUtils.setObjectStream(3, stmt, xid.getTaskStore());
         stmt.setInt(4, xid.getState());
         stmt.setInt(5, COMP_STATUS_ONGOING);
         stmt.setString(6, xid.getJobId());
         stmt.setString(7, xid.getWorkflowName());
         long time = System.currentTimeMillis();
         stmt.setTimestamp(8, new Timestamp(time));
         // getStartTime must not be null here.
         stmt.setTimestamp(9, new Timestamp(xid.getStartTime().getTime()));
         stmt.setString(10, xid.getCurrentAtomicTaskName()); 
         stmt.setString(11, xid.getServiceId());
         stmt.setString(12, xid.getWorkflowOrderId());
         stmt.setString(13, xid.getWorkflowType());
         stmt.setString(14, xid.getWorkflowState());
         String ignoreLockArg;
		if (xid.getIgnoreLockArg()) {
			ignoreLockArg = IGNORE_LOCK_ARG_TRUE;
		}
		else {
			ignoreLockArg = IGNORE_LOCK_ARG_FALSE;
		}
		 stmt.setString(15, ignoreLockArg);
		 
		 stmt.executeUpdate();

         // Only the first column of the first key row is read, as a long.
         rs = stmt.getGeneratedKeys();
         if (rs.next()) {
            k = rs.getLong(1);
            xid.setTransactionSequence(k);
         }
      } finally {
         if (rs != null) rs.close();
         if (stmt != null) stmt.close();
      }
   }
   
   /**
    * Rewrites the mutable columns of the row matched by the XID's transaction sequence, which save
    * must already have set. doReschedule is not read, and if no row matches, executeUpdate changes
    * nothing and no error is raised.
    */
   public static void update(Connection conn, XID xid, boolean doReschedule) throws SQLException {
      PreparedStatement stmt = null;
      try {

		      stmt = conn.prepareStatement(UPDATE_TX);
		      
		      DBUtils.setObjectStream(1, stmt, xid.getTaskStore())  ;    
		      stmt.setInt(2, xid.getState());
		      long time = System.currentTimeMillis();
		      stmt.setTimestamp(3, new Timestamp(time));
		      stmt.setString(4, xid.getCurrentAtomicTaskName());	
		      stmt.setLong(5, xid.getTransactionSequence());
		     
		      stmt.executeUpdate();
      }
      finally {
      	if (stmt != null)stmt.close();
      }
   }

   /**
    * With logDelete false the row is removed outright. With it true the row stays, recording the
    * XID's final state and time with completion status 0, and delete(Connection) can purge it
    * later.
    */
   public static void delete(Connection conn, XID xid, boolean logDelete) throws SQLException {
      PreparedStatement stmt = null;
      try {
         if(!logDelete)
         {
        	 stmt = conn.prepareStatement(DELETE_TX);
 	         stmt.setLong(1, xid.getTransactionSequence());
 	         stmt.executeUpdate();
         }
         else
         {
	         stmt = conn.prepareStatement(UPDATE_STATUS_TX);
	         stmt.setInt(1, xid.getState());
	         long time = System.currentTimeMillis();
	         stmt.setTimestamp(2, new Timestamp(time));
	         stmt.setInt(3, COMP_STATUS_COMPLETE);
	         stmt.setLong(4, xid.getTransactionSequence());
	         stmt.executeUpdate();
         }
      }
      finally {
      	if (stmt != null)	stmt.close();
      }
   }
   
   /**
    * Purges every row marked complete (status 0) and returns the driver's count of deleted rows.
    */
   public static long delete(Connection conn) throws SQLException {
	      PreparedStatement stmt = null;
	      try 
	      {
        	 stmt = conn.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE COMPLETION_STATUS=?");
        	 stmt.setLong(1, COMP_STATUS_COMPLETE);
	         return stmt.executeUpdate();
	      }
	      finally 
	      {
	         if (stmt != null) stmt.close();
	      }
   }
   
   /**
    * Returns one host's rows in the given completion status, ordered by job id ascending. It
    * returns null rather than an empty array when nothing matches, so callers must test for null.
    */
   public static XID[] retrieve(Connection conn, int compStatus, String hostName) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      XID[] xids = {};
      
      Vector<XID> xIdVector = new Vector<XID>();
      
      try {
         stmt = conn.prepareStatement(FETCH_ON_COMP_STATUS_HOST_NAME);
         stmt.setString(1, hostName);
         stmt.setInt(2, compStatus);
         rs = stmt.executeQuery();
         
         // The if before the do-while keeps an empty result from adding anything; each row is
         // rebuilt through createXIDObject.
         if (rs.next()) {
            do {
               xIdVector.addElement(createXIDObject(rs));
            } while (rs.next());
         }
      } finally {
         if (rs != null) rs.close();
         if (stmt != null) stmt.close();
      }
      
      // toArray with the empty typed array allocates a new XID array of the right size.
      if (xIdVector.size() == 0)
    	  return null;
      else
    	  return xIdVector.toArray(xids);
   }
   
   /**
    * Same as the host-filtered retrieve but across all hosts; also returns null when no row
    * matches.
    */
   public static XID[] retrieve(Connection conn, int compStatus) throws SQLException {
	      PreparedStatement stmt = null;
	      ResultSet rs = null;
	      XID[] xids = {};

	      Vector<XID> xIdVector = new Vector<XID>();
	      
	      try {
	         stmt = conn.prepareStatement(FETCH_ON_COMP_STATUS);
	         stmt.setInt(1, compStatus);
	         rs = stmt.executeQuery();

	         if (rs.next()) {
	            do {
	               xIdVector.addElement(createXIDObject(rs));
	            } while (rs.next());
	         }
	      } finally {
	         if (rs != null) rs.close();
	         if (stmt != null) stmt.close();
	      }
	      
	      if (xIdVector.size() == 0)
	    	  return null;
	      else
	    	  return xIdVector.toArray(xids);
   }
	   
   /**
    * Fetches every row with this TRANSACTION_ID, whichever host owns it, in no set order; null if
    * there is none.
    */
   public static XID[] retrieve(Connection conn, long transactionId) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      XID[] xids = {};

      Vector<XID> xIdVector = new Vector<XID>();
      
      try {
         stmt = conn.prepareStatement(FETCH_ON_TX_ID);
         stmt.setLong(1, transactionId);
         rs = stmt.executeQuery();

         if (rs.next()) {
            do {
               xIdVector.addElement(createXIDObject(rs));
            } while (rs.next());
         }
      } finally {
         if (rs != null) rs.close();
         if (stmt != null) stmt.close();
      }
      
      if (xIdVector.size() == 0)
    	  return null;
      else
    	  return xIdVector.toArray(xids);
   }
   
   /**
    * Only the first matching row is read; null when the transaction id and host pair is absent.
    */
   public static XID retrieve(Connection conn, long transactionId, String hostName) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      XID xid = null;
      
      try {
         stmt = conn.prepareStatement(FETCH_ON_TX_ID_HOST);
         stmt.setLong(1, transactionId);
         stmt.setString(2, hostName);
         rs = stmt.executeQuery();

         if (rs.next()) {
            xid = createXIDObject(rs);
         }
      } finally {
         if (rs != null) rs.close();
         if (stmt != null) stmt.close();
      }
      return xid;
   }

   /**
    * sequence must be a decimal long: new Long throws NumberFormatException otherwise, before any
    * query runs. Returns null when no row has that TRANSACTION_SEQ.
    */
   public static XID retrieve(Connection conn, String sequence) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      XID xid = null;

      try {
         stmt = conn.prepareStatement(FETCH_ON_SEQ);
         stmt.setLong(1, new Long(sequence));
         rs = stmt.executeQuery();

         if (rs.next()) {
            xid = createXIDObject(rs);
         }
      } finally {
         if (rs != null) rs.close();
         if (stmt != null) stmt.close();
      }
      return xid;
   }

   /**
    * The job id is bound as a long, so the JOB_ID column is compared with a numeric value; returns
    * null when no row matches.
    */
   public static XID[] retrieveByJobId(Connection conn, long jobId) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      XID[] xids = {};
      
      Vector<XID> xIdVector = new Vector<XID>();
      
      try {
         stmt = conn.prepareStatement(FETCH_ON_JOB_ID);
         stmt.setLong(1, jobId);
         rs = stmt.executeQuery();
         
         if (rs.next()) {
            do {
               xIdVector.addElement(createXIDObject(rs));
            } while (rs.next());
         }
      } finally {
         if (rs != null) rs.close();
         if (stmt != null) stmt.close();
      }
      
      if (xIdVector.size() == 0)
    	  return null;
      else
    	  return xIdVector.toArray(xids);   	  
   }
  
   /**
    * Reads all ongoing rows across all hosts and maps each to its TrackDescriptor in the same
    * order, which is ascending job id. Null, not an empty array, when nothing is ongoing.
    */
   public static TrackDescriptor[] trackOngoingTransactions(Connection conn) throws SQLException {
      XID[] ongoingXID = retrieve(conn, COMP_STATUS_ONGOING);
      if (ongoingXID == null)
    	  return null;
      else {
		  TrackDescriptor[] trackDescriptors = new TrackDescriptor[ongoingXID.length];

		  for (int i = 0; i < ongoingXID.length; i++) {
	         trackDescriptors[i] = ongoingXID[i].track();
		  }
		  return trackDescriptors;
      }
   }

   /**
    * Looks up one row by sequence, in any completion status despite the name, and returns its
    * TrackDescriptor or null.
    */
   public static TrackDescriptor trackOngoingTransactions(Connection conn, String sequence) throws SQLException {
      XID ongoingXID = retrieve(conn, sequence);
      if (ongoingXID != null)  {
    	  return ongoingXID.track();
      }
      else
    	  return null;
   }

   /**
    * The new owner is the local host from ResMgrUtils.getHostName, and every row owned by hostName
    * passes to it in one statement. Passing the local host name leaves the rows unchanged.
    */
   public static void updateOwnership(String hostName, Connection conn) throws SQLException {
      PreparedStatement stmt = null;
      try {
         stmt = conn.prepareStatement(UPDATE_OWNERSHIP);
         stmt.setString(1, ResMgrUtils.getHostName());
         stmt.setString(2, hostName);
         stmt.executeUpdate();
      } finally {
      	if (stmt != null) stmt.close();
      }
   }

   /**
    * Rebuilds an XID from the current row. TRANSACTION_DATA must hold a serialized TaskStore, and
    * its stored XID form seeds the new XID. The row's TRANSACTION_ID, sequence and other columns
    * then overwrite the corresponding fields.
    */
   private static XID createXIDObject(ResultSet rs) throws SQLException {
      TaskStore task = (TaskStore) DBUtils.getObjectFromBinaryStream(rs.getBinaryStream("TRANSACTION_DATA"));
      long transactionId = rs.getLong("TRANSACTION_ID");
      XID xid = new XID(task.getXidSer(), null, null, transactionId);
      xid.setTransactionSequence(rs.getLong("TRANSACTION_SEQ"));

      xid.setHostName(rs.getString("HOSTNAME"));
      xid.setTaskStore(task);
      xid.setState(rs.getInt("TRANSACTION_STATE"));
      xid.setJobId(rs.getString("JOB_ID"));
      xid.setWorkflowName(rs.getString("WORKFLOW_NAME"));
      // Priority comes from the deserialized task store, since TRANSACTIONS has no priority
      // column.
      xid.setPriority(task.getPriority());
      // ACTIVATION_START_TIME must be non-null; save always writes it.
      Timestamp ts = rs.getTimestamp("ACTIVATION_START_TIME");
      xid.setStartTime(new Date(ts.getTime()));
      // Marks the XID as already stored, since it came from the table.
      xid.setFirstTimePersistence(false);
      xid.setServiceId(rs.getString("SERVICE_ID"));
      xid.setWorkflowOrderId(rs.getString("WORKFLOW_ORDER_ID"));
      xid.setWorkflowType(rs.getString("WORKFLOW_TYPE"));
      xid.setWorkflowState(rs.getString("WORKFLOW_STATE"));
      
      // Expects a non-null flag, as save always writes Y or N; any value other than Y becomes
      // false.
      if(rs.getString("IGNORE_LOCK_ARG").equals(IGNORE_LOCK_ARG_TRUE))
    	 xid.setIgnoreLockArg(true);
      else
         xid.setIgnoreLockArg(false);
      return xid;
   }
   
   /**
    * Method to retrieve all the activations in ongoing state
    * @param conn a database connection to be used to make this call
    * @param sortBy sort by a particular field - default is sort by job id
    * @param sortDescending orders the records in descending order
    * @return ArrayList of ActivationQueueBean objects
    * @throws SQLException
    */
   public static ArrayList<ActivationQueueBean> trackOngoingActivations(Connection conn, String sortBy, boolean sortDescending) throws SQLException {
   	   // Passing a null sortBy gives the default order of job id then start time, both descending,
   	   // not the ascending default that the XID queries use.
   	   return retrieveActivations(conn,COMP_STATUS_ONGOING,sortBy,sortDescending);       
   }
   
   /**
    * This method is responsible for retrieving a list of ongoing activations,
    * based on a list of criteria
    * @param conn a database connection to be used to make this call
    * @param criteriaMap map containing the criteria and the corresponding value
    * @return ArrayList of ActivationQueueBean objects 
    * @throws SQLException
    */
   public static ArrayList<ActivationQueueBean> trackOngoingActivations(Connection conn, HashMap<String, String> criteriaMap) throws SQLException {
   	   return retrieveActivations(conn,COMP_STATUS_ONGOING,criteriaMap);
   }
   
   /**
    * Method to retrieve a set of activations in a particular state
    * @param conn a database connection to be used to make this call
    * @param completionStatus the status i.e ongoing or complete
    * @param sortBy sort by a particular field - default is sort by job id
    * @param sortDescending orders the records in descending order 
    * @return ArrayList of ActivationQueueBean objects, or null if there are none
    * @throws SQLException
    */

   public static ArrayList<ActivationQueueBean> retrieveActivations(Connection conn, int completionStatus,String sortBy, boolean sortDescending) throws SQLException {
	   // Builds the ORDER BY clause from sortBy, runs the joined activation query for one
	   // completion status and maps each row through createActivationQueueBean. It returns null,
	   // not an empty list, when no row matches, unlike the criteria overload.
	   PreparedStatement stmt = null;
	   ResultSet rs = null;	   
	   int i = 0;
	   ArrayList<ActivationQueueBean> activations = new ArrayList<ActivationQueueBean>();
	   // Ascending is expressed by adding no keyword, since that is the database default.
	   String order = sortDescending ? " DESC " : "" ;
	   try {
		   // A null sortBy keeps sortDescending from having any effect; the default sort is always
		   // descending.
		   if(sortBy == null)
			   sortBy = " ORDER BY JOB_ID DESC, "+"ACTIVATION_START_TIME"+" DESC ";
		   else {
			   // Only whitelisted names reach the SQL text, because the ORDER BY clause is built
			   // by string concatenation and cannot use a placeholder. Anything else throws
			   // SQLException before a statement is prepared.
			   if (!isActivationSortColumn(sortBy))
				   throw new SQLException("Unknown sort column: " + sortBy);
			   // Start time breaks ties in the same direction. For example sortBy "PRIORITY" with
			   // sortDescending true gives " ORDER BY PRIORITY DESC , ACTIVATION_START_TIME DESC
			   // ", and with false gives " ORDER BY PRIORITY, ACTIVATION_START_TIME".
			   sortBy = " ORDER BY "+ sortBy.trim() + order + ", " + "ACTIVATION_START_TIME"+ order;
		   }

		   stmt = conn.prepareStatement(FETCH_ACTIVATIONS_ON_COMP_STATUS+sortBy);
		   stmt.setInt(1, completionStatus);
		   rs = stmt.executeQuery();
		   // Rows are appended in result order, with i tracking the next index.
		   if (rs != null) {
			   while(rs.next()) 
			      activations.add(i++, createActivationQueueBean(rs));    
		   }

	   } finally {
		   if (rs != null) rs.close();
		   if (stmt != null) stmt.close();
	   }

	   if (activations.size() == 0)
		   return null;
	   else
		   return activations;
   }
   
   /**
    * This method is responsible for retrieving a list of activations in a particular
    * completion status, based on a list of criteria
    * @param conn a database connection to be used to make this call
    * @param completionStatus the status i.e ongoing or complete
    * @param criteriaMap map containing the criteria and the corresponding value 
    * @return ArrayList of ActivationQueueBean objects
    * @throws SQLException
    */   
  public static ArrayList<ActivationQueueBean> retrieveActivations(Connection conn, int completionStatus, HashMap<String, String> criteriaMap) throws SQLException {
	   // Adds one AND clause per recognised key to the joined activation query and silently skips
	   // any other key. Text criteria match case-insensitively through LOWER on both sides. Always
	   // returns a list, empty when nothing matches.
	   PreparedStatement stmt = null;  
	   ResultSet rs = null;
	   ArrayList<ActivationQueueBean> activations = new ArrayList<ActivationQueueBean>();
	   String criteriaParam ="";
	   // The base query already ends in the status filter, so each criterion starts with " and".
	   String finalcriteriaParam =FETCH_ACTIVATIONS_ON_COMP_STATUS;
	   // values bound to the criteria placeholders, in the order they appear in the query
	   ArrayList<String> criteriaValues = new ArrayList<String>();
	   String key = "";
	   // HashMap key order is not fixed, but each placeholder and its value are added in the same
	   // pass, so the binding indexes always line up with the query text.
	   for (Iterator<String> iterator = criteriaMap.keySet().iterator(); iterator.hasNext();) 
	   {
		   key = iterator.next();
           String val = criteriaMap.get(key);
			// A null value is bound as a string null, and LOWER(NULL) matches no row.
			if((key).equals("SERVICE_ID")) {
				criteriaParam = criteriaParam + " and LOWER(SERVICE_ID) = " + "LOWER(?)";
				criteriaValues.add(val);
			}
			if((key).equals("WORKFLOW_ORDER_ID")) {
				criteriaParam = criteriaParam + " and LOWER(WORKFLOW_ORDER_ID) = " + "LOWER(?)";
				criteriaValues.add(val);
			}
			if((key).equals("WORKFLOW_TYPE")) {
				criteriaParam = criteriaParam + " and LOWER(WORKFLOW_TYPE) = " + "LOWER(?)";
				criteriaValues.add(val);
			}
			if((key).equals("WORKFLOW_STATE")) {
				criteriaParam = criteriaParam + " and LOWER(WORKFLOW_STATE) = " + "LOWER(?)";
				criteriaValues.add(val);
			}
			// JOB_ID is parsed with Long.valueOf and written into the SQL as a number, not a
			// placeholder, so it shifts no binding index. A non-numeric or null value throws
			// NumberFormatException before anything is prepared.
			if((key).equals("JOB_ID"))
				criteriaParam = criteriaParam + " and A.JOB_ID = " + Long.valueOf(val).longValue();
	   }
	   finalcriteriaParam = finalcriteriaParam + criteriaParam;
	   // When filtering by job id no ORDER BY is added. For example {SERVICE_ID: "s1", JOB_ID:
	   // "42"} ends with "and LOWER(SERVICE_ID) = LOWER(?) and A.JOB_ID = 42", binding parameter 1
	   // to the status and parameter 2 to "s1".
	   if(!criteriaMap.containsKey("JOB_ID"))
		   finalcriteriaParam = finalcriteriaParam + " ORDER BY JOB_ID DESC, "+"ACTIVATION_START_TIME"+" DESC ";
	   try {
		   stmt = conn.prepareStatement(finalcriteriaParam);
		   stmt.setInt(1, completionStatus);		   
		   // Criterion values start at index 2 because index 1 is the completion status.
		   for (int i = 0; i < criteriaValues.size(); i++)
			   stmt.setString(i + 2, criteriaValues.get(i));
		   rs = stmt.executeQuery();
		   if (rs != null) {
			   while(rs.next()) 
			      activations.add(createActivationQueueBean(rs));    
		   }

	   } finally {
		   if (rs != null) rs.close();
		   if (stmt != null) stmt.close();
	   }
	   return activations;
   }
   
   /**
    * Method to transform the values retrieved from db into java objects and create a 
    * ActivationQueueBean
    * @param rs a map of values retrieved from db
    * @return ActivationQueueBean object
    * @throws SQLException
    */
   private static ActivationQueueBean createActivationQueueBean(ResultSet rs) throws SQLException {
	   
	      // Maps one joined row, in which the lock columns may be null when the transaction has no
	      // RESOURCE_LOCKS row.
	      ActivationQueueBean activationQueueBean = new ActivationQueueBean();      
	      activationQueueBean.setJobId(rs.getString("JOB_ID"));
	      activationQueueBean.setWorkflow_name(rs.getString("WORKFLOW_NAME"));		
	      activationQueueBean.setTransactionId(rs.getLong("TRANSACTION_ID"));	      
	      // SEQ_NAME is also the column label, TRANSACTION_SEQ.
	      activationQueueBean.setTransactionSequence(rs.getLong(SEQ_NAME));
		  // ACTIVATION_START_TIME must be non-null, as it comes from the TRANSACTIONS side of the
		  // join.
		  Timestamp ts = rs.getTimestamp("ACTIVATION_START_TIME");
		  activationQueueBean.setActivationStartTime(new Date(ts.getTime()));
	      // getInt turns a null PRIORITY, meaning no lock row, into 0, with no sentinel value.
	      activationQueueBean.setPriority(rs.getInt("PRIORITY"));
	      activationQueueBean.setLockStatus(rs.getInt("LOCK_STATUS"));	     
	      // wasNull must be called straight after the LOCK_STATUS read, since it reports on the
	      // last column fetched. A null lock status becomes -1, so callers can tell "no lock row"
	      // from a real status 0.
	      if (rs.wasNull())
	    	  activationQueueBean.setLockStatus(-1);
	      activationQueueBean.setAtomicTask(rs.getString("ATOMICTASK_NAME"));	     
	      activationQueueBean.setLockParams(rs.getString("LOCK_PARAMS"));	     
	      activationQueueBean.setHostName(rs.getString("HOSTNAME"));
	      activationQueueBean.setTransactionState(rs.getInt("TRANSACTION_STATE"));
	      activationQueueBean.setNotificationOwner(rs.getString("NOTIFICATION_OWNER"));
	      activationQueueBean.setServiceId(rs.getString("SERVICE_ID"));
	      activationQueueBean.setWorkflowOrderId(rs.getString("WORKFLOW_ORDER_ID"));
	      activationQueueBean.setWorkflowType(rs.getString("WORKFLOW_TYPE"));
	      activationQueueBean.setWorkflowState(rs.getString("WORKFLOW_STATE"));
	      
	      // Same Y-only rule as createXIDObject; the flag comes from the TRANSACTIONS side, so it
	      // is present even without a lock row.
	      if(rs.getString("IGNORE_LOCK_ARG").equals(IGNORE_LOCK_ARG_TRUE))
		    	 activationQueueBean.setIgnoreLockArg(true);
		      else
		    	 activationQueueBean.setIgnoreLockArg(false);
	      
	      return activationQueueBean;
	      
   }
}
