/*
 * Runs a command-line report that prints the state of resource-manager transactions read from the
 * database. main checks the first argument. GetDBOptions and GetConnectParameters then scan the
 * remaining arguments into static fields, and setUsernamePasswordIfNotExists fills in credentials
 * from dbAccess.cfg when none were given. One query method then runs: it checks the argument
 * count, reads its positional values, and calls a list method. Each list method opens a connection
 * through getDBConnection, asks TransactionsBean for XID records, prints their printStack output
 * and closes the connection. Every step shares mutable static state, so the parsing calls must run
 * in the order main uses.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.DBAccessFileReader;
import com.hp.ov.activator.util.DSDetails;
import com.hp.ov.activator.util.DataSourceReader;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Holds only static members; one run of main fills the static fields and then reads them, so the
 * class serves a single command per JVM.
 */
public class ViewTransactionState {
	
	/**
	 * Completion status codes passed to TransactionsBean.retrieve: 1 selects ongoing transactions
	 * and 0 selects completed ones.
	 */
	private static final int COMP_STATUS_ONGOING = 1;
	final private static int COMP_STATUS_COMPLETE = 0;
	/**
	 * Database credentials come either from -dbUser/-dbPassword or from dbAccess.cfg.
	 * getDBConnection clears both after a failed connect.
	 */
	public static String username = null;
	public static String password = null;
	/**
	 * Optional connection overrides from -dbHost, -dbPort and -dbName. When any of them is null or
	 * empty, getDBConnection uses the data source value instead.
	 */
	public static String dbHost = null;
	public static String dbPort = null;
	public static String dbName = null;
	
	static RMConfiguration rmConfig;
	/**
	 * JNDI name of the data source whose driver, host, port and database name are read from the
	 * JBoss configuration.
	 */
	private static String DATASOURCE = "java:/hpsa/jdbc/resmgrDB";
	/**
	 * Directory that must contain dbAccess.cfg when no credentials are given on the command line.
	 */
	private static String activatorConfigDir = System.getProperty("ACTIVATOR_ETC_CONFIG");
    private static String jobId = "";
    /**
     * Keeps the empty-string default: txIdQuery picks the host-less listTransaction overload only
     * while hostName is still empty.
     */
    private static String txId = ""; 
    private static String hostName = "";
    /**
     * Set by txIdQuery when -all is present; it asks printStack for detailed output.
     */
    private static boolean all;
    /**
     * True only when both -dbUser and -dbPassword were given. Those two flags and their values add
     * 4 to every expected argument count.
     */
    private static boolean dbOptions;
    /**
     * Adds 2 per connection flag seen (the flag plus its value). For example, -dbHost h -dbPort
     * 1521 gives 4, and every query method adds this to its expected argument count.
     */
    private static int connectionParameterCount = 0;
    private static String jboss_home = System.getProperty("JBOSS_HOME");
    
    
    /**
     * Errors from any step are thrown as Exception and end in this method's catch, which prints
     * the message and then the usage text.
     */
    public static void main(String[] args){
        String query = "";
        try{
			if(args.length == 0){
				System.out.println("Try 'ViewTransactionState.bat -help' for more information");
				return;
			}
			query = args[0];
			// Only these seven option names are accepted as the first argument. Any other value
			// prints an invalid-option message and exits before any parsing.
			if(!query.equals("-listCompleted") && 
               !query.equals("-listActive") && 
               !query.equals("-listAll")  &&
			   !query.equals("-jobId") &&
			   !query.equals("-transactionId") &&
			   !query.equals("-host") &&
               !query.equals("-help")){
		
				System.out.println(MessageFormat.format(MsgHandler.getString("379","Invalid option {0}"),args[0]));
				System.out.println("Try 'ViewTransactionState.bat -help' for more information");
				return;
			}
			
			if (query.equals("-help"))
	        {
				printUsage();
	            return;
	        }
	
			// Must run before setUsernamePasswordIfNotExists, because that method reads dbOptions
			// to decide whether to read dbAccess.cfg.
			GetDBOptions(args);
			
			// Must run before the query methods, because their expected argument counts include
			// connectionParameterCount.
			GetConnectParameters(args); //Should read host, port, and sid strings for the connection parameter command line options.
			
			setUsernamePasswordIfNotExists(args);
			
			// Anything not matched here is -listAll, since the earlier check leaves only that
			// option.
			if(query.equals("-jobId")){
				jobIdQuery(args);
			}else if(query.equals("-transactionId")){
				txIdQuery(args);
			}else if(query.equals("-host")){
				hostQuery(args);
			}else if(query.equals("-listActive")){
				activeTransactionsQuery(args);
			}else if(query.equals("-listCompleted")){
				completedTransactionsQuery(args);
			}else{
				allTransactionsQuery(args);
			}
		}
		catch(Exception e) {          
            // The exception message sits between star banners so the cause stands apart from the
            // usage text printed after it.
            System.out.println("\n******************************\n");
            System.out.println(MessageFormat.format(MsgHandler.getString("380","{0}\n"),e.getMessage()));
            System.out.println("******************************\n");
			printUsage();
        }
    }
    
    /**
     * Accepts the credential pair in any position after the first argument. Any exception inside,
     * including the only-one-supplied case and a flag given as the last argument with no value,
     * reaches the caller as the generic invalid-usage message.
     */
    private static void GetDBOptions(String[] args) throws Exception {
    	String allowedIfArguments = MsgHandler.getString("381", "Either both -dbUser and -dbPassword should be supplied or both should not be present. Providing one of them alone is not allowed");
    	try {

    		// Starts at index 1 because index 0 holds the query option. The value is taken from
    		// the next element, so a trailing -dbUser causes an index exception.
    		for (int i = 1; i < args.length; i++) {
				if (args[i].equals("-dbUser")) {
					username = args[i + 1];
				}
				if (args[i].equals("-dbPassword")) {
					password = args[i + 1];
				}
    		}
    		// Both present sets dbOptions, and both absent clears it. Exactly one present is
    		// rejected, though the catch below replaces that message.
    		if ( (username != null) && (password != null) )
    			dbOptions = true;
			else if (username != null && password == null)
				throw new Exception(allowedIfArguments);
			else if (username == null && password != null)
				throw new Exception(allowedIfArguments);
    		else 
    				dbOptions = false;
    	} catch (Exception e) {    		
    		throw new Exception(MsgHandler.getString("382", "Invalid usage. Please check the usage"));
    	}
    }


	/**
	 * Reads connection overrides wherever they appear after the first argument. A flag with no
	 * following value is reported with a message naming the three flags.
	 */
	private static void GetConnectParameters(String[] args) throws Exception {
		try {
			for (int i = 1; i < args.length; i++) {
				if (args[i].equals("-dbHost")) {
					dbHost = args[i + 1];
					// Adds 2 on every match, so a repeated flag is counted twice while its field
					// keeps the last value.
					connectionParameterCount += 2;
				}
				if (args[i].equals("-dbPort")) {
					dbPort = args[i + 1];
					connectionParameterCount += 2;
				}
				if (args[i].equals("-dbName")) {
					dbName = args[i + 1];
					connectionParameterCount += 2;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new Exception(MsgHandler.getString("383", "Arguments for either -dbHost or -dbPort or -dbName is not present!"));
		}
	}
    
    /**
     * Takes no positional values, so it expects 1 argument, plus 4 for credentials and plus
     * connectionParameterCount. For example, -listActive -dbUser u -dbPassword p -dbHost h has 7
     * arguments, which equals 5 + 2.
     */
    private static void activeTransactionsQuery(String[] args) throws Exception {
    	if(dbOptions) {
	    	if(args.length != 5 + connectionParameterCount)
	    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	} else if (args.length != 1 + connectionParameterCount) {
    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	}
    		
    	// Null host means all hosts.
    	listActiveTransactions(null);
    }
    
    /**
     * Uses the same counting rule as activeTransactionsQuery: 1 argument, plus 4 with credentials,
     * plus connectionParameterCount.
     */
    private static void completedTransactionsQuery(String[] args) throws Exception {
    	if(dbOptions) {
	    	if(args.length != 5 + connectionParameterCount)
	    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	} else if (args.length != 1 + connectionParameterCount) {
    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	}

    	listCompletedTransactions(null);
    }
    
    /**
     * Uses the same counting rule as the other list queries and lists both active and completed
     * transactions for every host.
     */
    private static void allTransactionsQuery(String[] args) throws Exception {
    	if(dbOptions) {
	    	if(args.length != 5 + connectionParameterCount)
	    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	} else if (args.length != 1 + connectionParameterCount) {
    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	}    	
    	
    	listAllTransactions(null);
    }
    
    /**
     * Expects the job id right after -jobId, so 2 arguments, or 6 with credentials. For example,
     * -jobId 123 -dbUser u -dbPassword p has 6 arguments.
     */
    private static void jobIdQuery(String[] args) throws Exception {
    	if(dbOptions) {
	    	if(args.length != 6 + connectionParameterCount)
	    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	} else if (args.length != 2 + connectionParameterCount) {
    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	}  
    	
    	// Reads the value by position, so the job id must come immediately after -jobId and before
    	// any database flags.
    	jobId = args[1];
    	try {
    		// Rejects zero and negative ids. Non-numeric text and values beyond int range fail
    		// parsing and get the non-numeric message.
    		if(Integer.parseInt(jobId) <= 0)
    			throw new Exception(MessageFormat.format(MsgHandler.getString("385","Job ID {0} is not valid"),jobId));
    	} catch(NumberFormatException e) {    
    		throw new Exception(MessageFormat.format(MsgHandler.getString("386","Job ID should not contain non-numeric data. But the data entered is {0}"),jobId));
    	}
    	listTransactionByJobId(jobId);
    }
    
    /**
     * Allows 2 to 5 arguments (6 to 9 with credentials), plus connectionParameterCount. These
     * cover four forms: the id alone, id -all, id -host name, and id -host name -all.
     */
    private static void txIdQuery(String[] args) throws Exception {
    	
    	if(dbOptions) {
    		// For example, -transactionId 42 -host N1 -all -dbUser u -dbPassword p has 9
    		// arguments, which is the upper bound of 9 + 0.
    		if ((args.length < 6 + connectionParameterCount) || (args.length > 9 + connectionParameterCount))
    			throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	} else if ( (args.length < 2 + connectionParameterCount) || (args.length > 5 + connectionParameterCount) ) {
    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	}
    	// The id must directly follow -transactionId. It is parsed as a long and must be positive.
    	txId = args[1];
    	try {    		
    		if(Long.parseLong(txId) <= 0)
    			throw new Exception(MessageFormat.format(MsgHandler.getString("387","Transaction ID {0} is not valid"),txId));
    	} catch(NumberFormatException e) {    
    		throw new Exception(MsgHandler.getString("388","Transaction ID should not contain non-numeric data"));
    	}
    	
    	
    	// Three arguments (seven with credentials) leave room for exactly one extra token, which
    	// must be -all.
    	if( (args.length == 3 + connectionParameterCount) || (args.length == 7 + connectionParameterCount) ) {
    		if (!"-all".equals(args[2]))
    			throw new Exception(MsgHandler.getString("389","Transaction ID query is wrong! Please see the usage!"));
    		all = true;   
    	}
    	else if ( (args.length == 4 + connectionParameterCount) || (args.length == 8 + connectionParameterCount) ) {
    		// Four arguments (eight with credentials) mean -host and a value. A value starting
    		// with "-" shows that another option took the host's place.
    		if (!"-host".equals(args[2]))
    			throw new Exception(MsgHandler.getString("389","Transaction ID query is wrong! Please see the usage!"));
    		hostName = args[3];
				if(hostName.startsWith("-"))
					throw new Exception(MsgHandler.getString("389","Transaction ID query is wrong! Please see the usage!"));
    	}
		else if ((args.length == 5 + connectionParameterCount) || (args.length == 9 + connectionParameterCount)) {
	    	// Five arguments (nine with credentials) need -host, a value, then -all in that exact
	    	// order.
	    	if ( "-host".equals(args[2]) )  
	    	{    			
	    		hostName = args[3];    			
	    		if ("-all".equals(args[4])) 
	    		{
	    			all = true;	
				}
	    		else
					throw new Exception(MsgHandler.getString("389","Transaction ID query is wrong! Please see the usage!"));    			
	    	}
	    	else
	    		throw new Exception(MsgHandler.getString("389","Transaction ID query is wrong! Please see the usage!"));
    	}
    	

    	// An empty hostName means no -host was given, so the id is looked up across all hosts.
    	if(hostName.equals(""))
			listTransaction(new Long(txId).longValue(),all);
    	else
			listTransaction(new Long(txId).longValue(),hostName,all);
    }
    
    /**
     * Expects exactly the host value after -host, so 2 arguments, or 6 with credentials.
     */
    private static void hostQuery(String[] args) throws Exception {
    	if(dbOptions) {
	    	if(args.length != 6 + connectionParameterCount)
	    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	} else if (args.length != 2 + connectionParameterCount) {
    		throw new Exception(MsgHandler.getString("384","Wrong Usage. Please check the usage"));
    	}
    	
		hostName = args[1];
		
		// Rejects a value starting with "-", which would be another option rather than a host
		// name.
		if(hostName.startsWith("-"))
			throw new Exception(MsgHandler.getString("390","Wrong value mentioned for host"));
		
    	// Prints both the active and the completed transactions for that host.
    	listAllTransactions(hostName);
    }
    
    /**
     * Prints only the help text. Each line passes a message key and the English text to
     * MsgHandler, and some keys, such as 397 and 413, are reused for continuation lines.
     */
    public static void printUsage() {
		System.out.println();
		System.out.println(MsgHandler.getString("366", "Usage: ViewTransactionState[.bat] <options> -dbUser <name> -dbPassword <password> -dbName <SID> -dbHost <host> -dbPort <db port>"));
        System.out.println();
        System.out.println(MsgHandler.getString("12", "This script allows you to view the different states of a transaction."));
		System.out.println();
		System.out.println(MsgHandler.getString("391", "The <options> include:"));
		System.out.println();
		System.out.println(MsgHandler.getString("392", "  -help                                     : Prints the usage information along with examples"));
		System.out.println(MsgHandler.getString("393", "  -listCompleted                            : List all the completed transactions"));
		System.out.println(MsgHandler.getString("394", "  -listActive                               : List all the active transactions"));
		System.out.println(MsgHandler.getString("395", "  -listAll                                  : List all the transactions (completed and active)"));
		System.out.println();
		System.out.println(MsgHandler.getString("396", "  -transactionId <value>                    : Transaction information for the given"));                              
		System.out.println(MsgHandler.getString("397", "                                              transaction id"));                                        
		System.out.println(MsgHandler.getString("398", "  -transactionId <value> -all               : Detailed transaction information for the given"));    
		System.out.println(MsgHandler.getString("397", "                                              transaction id"));                                        
		System.out.println(MsgHandler.getString("399", "  -transactionId <value> -host <value>      : Transaction information for the given transaction id "));
		System.out.println(MsgHandler.getString("400", "                                              in the given cluster node."));                           
		System.out.println(MsgHandler.getString("401", "  -transactionId <value> -host <value> -all : Detailed transaction information for the given"));     
		System.out.println(MsgHandler.getString("397", "                                              transaction id"));                                          
		System.out.println(MsgHandler.getString("402", "                                              id in the given cluster node."));                         
		System.out.println(MsgHandler.getString("403", "  -jobId <value>                            : Transaction information for the given job id"));      
		System.out.println(MsgHandler.getString("404", "  -host <value>                             : Transaction information associated with ")); 
		System.out.println(MsgHandler.getString("405", "                                              the given cluster node"));
		System.out.println();
		System.out.println(MsgHandler.getString("406", "Allowed Command Line Options:"));
		System.out.println("-------------------------------");
		System.out.println(MsgHandler.getString("407", "ViewTransactionState -listCompleted -dbUser ovsaUser -dbPassword ovsaPassword")); 
		System.out.println(MsgHandler.getString("408", "ViewTransactionState -listActive -dbUser ovsaUser -dbPassword ovsaPassword")); 
		System.out.println(MsgHandler.getString("409", "ViewTransactionState -listAll -dbUser ovsaUser -dbPassword ovsaPassword")); 
		System.out.println(MsgHandler.getString("410", "ViewTransactionState -transactionId 12347657 -dbUser ovsaUser -dbPassword ovsaPassword"));
		System.out.println(MsgHandler.getString("411", "ViewTransactionState -transactionId 12347657 -all -dbUser ovsaUser -dbPassword ovsaPassword"));
		System.out.println(MsgHandler.getString("412", "ViewTransactionState -transactionId 12347657 -host OVSAMAC1 -dbUser ovsaUser")); 
		System.out.println(MsgHandler.getString("413", "                     -dbPassword ovsaPassword")); 
		System.out.println(MsgHandler.getString("414", "ViewTransactionState -transactionId 12347657 -host OVSAMAC1 -all -dbUser ovsaUser"));
		System.out.println(MsgHandler.getString("413", "                     -dbPassword ovsaPassword")); 
		System.out.println(MsgHandler.getString("415", "ViewTransactionState -host OVSAMAC1 -dbUser ovsaUser -dbPassword ovsaPassword")); 
		System.out.println(MsgHandler.getString("416", "ViewTransactionState -jobId 123 -dbUser ovsaUser -dbPassword ovsaPassword")); 
		System.out.println();
		System.out.println(MsgHandler.getString("417", "If -dbUser and -dbPassword are not specified, the script will look for "));
		System.out.println(MsgHandler.getString("418", "dbAccess.cfg under etc/config"));   
		System.out.println(MsgHandler.getString("419", "If -dbName, -dbHost and -dbPort are not specified, the script will attempt"));
		System.out.println(MsgHandler.getString("420", "to connect to the local database with a default port of 1521")); 
		System.out.println(MsgHandler.getString("421", "If this file is not present, this script will print the usage."));                                       
    }
    
    /**
     * A null host lists ongoing transactions on all hosts, and a non-null host limits the list to
     * that host. SQL errors are printed rather than thrown, so callers such as listAllTransactions
     * keep going.
     */
    public static void listActiveTransactions(String host) {
    	if(host == null)
    		System.out.println(MsgHandler.getString("422","Retrieveing active transactions..."));
    	else
            System.out.println(MessageFormat.format(MsgHandler.getString("423","Retrieveing active transactions for host : {0}..."),host));
			
    	XID[] xids = null;
    	// A null connection means the data source could not be read, credentials were missing, or
    	// the connect failed. Nothing is queried in that case.
    	Connection con = getDBConnection();
		if (con == null) {
			System.out.println("Unable to get database connection");
			return;
		}
    	try {
			// The host-less retrieve call is used only for a null host.
			if (host == null)
				xids = TransactionsBean.retrieve(con, COMP_STATUS_ONGOING);
			else
			{
				xids = TransactionsBean.retrieve(con, COMP_STATUS_ONGOING, host);
			}
			// TransactionsBean reports "none found" as null. A non-null array is printed entry by
			// entry with a star separator.
			if (xids == null) {
				if (host == null)
					System.out.println(MsgHandler.getString("424","There are no active transactions"));
				else
					System.out.println(MessageFormat.format(
							MsgHandler.getString("425","There are no active transactions for host : {0}"), host));
				return;
			}
			for (int i = 0; i < xids.length; i++) {
				System.out.println(xids[i].printStack(false));
				System.out.println("******************************");
			}
		} catch (SQLException e) {
			System.out.println(MessageFormat.format(MsgHandler.getString("426","Unable to retrieve active transactions : {0}"),e.getMessage()));
		} finally {
			// Closes the connection in finally, so it is released on both the success and the SQL
			// error paths.
			try {
				if (con != null)
					con.close();
			} catch (SQLException se) {				
				System.out.println(MessageFormat.format(MsgHandler.getString("427","Unable to close Connection due to: {0}"),se.getMessage()));
			}
		} 
    }
    
    /**
     * Mirrors listActiveTransactions but passes the completed status code 0 and uses the
     * completed-transaction messages.
     */
    public static void listCompletedTransactions(String host) {
		
		if (host == null)
			System.out.println(MsgHandler.getString("428","Retrieveing completed transactions..."));
		else
			System.out.println(MessageFormat.format(MsgHandler.getString("429","Retrieveing completed transactions for host: {0}..."),host));

    	XID[] xids = null;
		Connection con = getDBConnection();
		if (con == null) {
			System.out.println("Unable to get database connection");
			return;
		}
    	try {			
			if (host == null)
				xids = TransactionsBean.retrieve(con, COMP_STATUS_COMPLETE);
			else
			{
				xids = TransactionsBean.retrieve(con, COMP_STATUS_COMPLETE, host);
			}
			if (xids == null) {
				if (host == null)
					System.out.println(MsgHandler.getString("213","There are no completed transactions"));
				else
					System.out.println(MessageFormat.format(MsgHandler.getString("430","There are no completed transactions for host : {0}"), host));
				return;				
			}
			for (int i = 0; i < xids.length; i++) {
				System.out.println(xids[i].printStack(false));
				System.out.println("******************************");
			}
		} catch (SQLException e) {
			System.out.println(MessageFormat.format(MsgHandler.getString("431","nable to retrieve completed transactions : {0}"),e.getMessage()));
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException se) {
				System.out.println(MessageFormat.format(MsgHandler.getString("432","Unable to close Connection due to : {0}"),se.getMessage()));
			}
    	}    	
	}
	
    /**
     * Opens two separate connections, one for the active listing and one for the completed
     * listing. A failure in the first is printed and does not stop the second.
     */
    public static void listAllTransactions(String host) {
    	listActiveTransactions(host);
    	System.out.println("******************************");
    	listCompletedTransactions(host);    	
    }
    
    /**
     * Looks the id up without a host filter and may print several XID records. detailed is passed
     * to printStack, which selects the fuller output for -all.
     */
    public static void listTransaction(long id,boolean detailed) {
    	
    	if(detailed)
            System.out.println(MessageFormat.format(MsgHandler.getString("433","Retrieveing detailed transaction for Transaction ID {0}")
                  ,id));
		else
            System.out.println(MessageFormat.format(MsgHandler.getString("434","Retrieveing transaction for Transaction ID {0}")
                  ,id));
    	
        XID[] xids = null;
 	 	 
	 	Connection con = getDBConnection();
	 	if( con == null)
	 	{
            System.out.println(MsgHandler.getString("435","Unable to Database Connection"));
	 		return;
	 	}
		
    	try {
    		// Null means the id was not found; in that case only the not-found line is printed
    		// before finally closes the connection.
    		xids = TransactionsBean.retrieve(con,id);
    		if(xids == null) {
                System.out.println(MessageFormat.format(MsgHandler.getString("436","Transaction ID {0} not found")
                      ,id));
    			return;
    		} else {
    			for(int i=0; i<xids.length; i++){
    				System.out.println(xids[i].printStack(detailed));
    				System.out.println("******************************");
    			}		
    		}
    	} catch (SQLException e) {
            System.out.println(MessageFormat.format(MsgHandler.getString("437","Unable to retrieve transactions for {0} : {1}")
                                                        ,id,e.toString()));
    	} finally {
    		try {
    			if(con!=null)
    				con.close();
			} catch (SQLException se) {
                System.out.println(MessageFormat.format(MsgHandler.getString("438","Unable to release Connection due to : {0}")
                                                            ,se.toString()));
			}
    	}
    }
    
    
    /**
     * Restricts the lookup to one host, and TransactionsBean returns a single XID, or null when
     * that host has no such transaction.
     */
    public static void listTransaction(long id,String host,boolean detailed) {
    	
    	if(detailed)
            System.out.println(MessageFormat.format(MsgHandler.getString("439","Retrieveing detailed transactions for Transaction ID {0} in host {1}")
                  ,id,host));
		else
            System.out.println(MessageFormat.format(MsgHandler.getString("440","Retrieveing transactions for Transaction ID {0} in host {1}")
                  ,id,host));

        XID xid = null;
 	 	 
	 	Connection con = getDBConnection();
	 	if( con == null)
	 	{
            System.out.println(MsgHandler.getString("441","Unable to get Database Connection"));
	 		return;
	 	}
		
    	try {
    		// An SQLException is printed together with the id and host, and the connection is
    		// still closed in finally.
    		xid = TransactionsBean.retrieve(con,id, host);
    		if(xid == null) {
                System.out.println(MessageFormat.format(MsgHandler.getString("442","Transaction ID {0} not found in host {1}")
                                                            ,id, host));
    			return;
    		} else {
    			System.out.println(xid.printStack(detailed));
    		}
    	} catch (SQLException e) {
            System.out.println(MessageFormat.format(MsgHandler.getString("443","Unable to retrieve transaction for {0} in host {1}: {2}")
                                                        ,id, host, e.toString()));
    	} finally {
    		try {
    			if(con!=null)
    				con.close();
			} catch (SQLException se) {
                System.out.println(MessageFormat.format(MsgHandler.getString("444","Unable to release Connection due to: {0}")
                                                            ,se.toString()));
			}
    	}
    }
    
    /**
     * The job id text was already checked as a positive int by jobIdQuery, so the conversion below
     * does not fail for input from main.
     */
    public static void listTransactionByJobId(String job) {
    	
        System.out.println(MessageFormat.format(MsgHandler.getString("445","Retrieveing transactions for Job : {0}")
                                                    ,job));
    	
        XID[] xids = null;
 	 	 
	 	Connection con = getDBConnection();
		if (con == null) {
			System.out.println("Unable to get database connection");
			return;
    	}
    	try {
			// Converts the text to Integer and widens it to long for retrieveByJobId. For example,
			// "123" becomes 123L.
			xids = TransactionsBean.retrieveByJobId(con, Integer.valueOf(job)
					.longValue());
    		if(xids == null) {
                System.out.println(MessageFormat.format(MsgHandler.getString("446","Transactions for Job ID {0} not found")
                                                            ,job));
    			return;
    		} else {
    			for(int i=0; i<xids.length; i++){
    				System.out.println(xids[i].printStack(false));
    				System.out.println("******************************");
    			}		
    		}
    	} catch (SQLException e) {
            System.out.println(MessageFormat.format(MsgHandler.getString("447","Unable to retrieve Transactions for Job ID {0} : {1}")
                                                        ,job,e.toString()));
    	} finally {
    		try {
    			if(con!=null)
    				con.close();
			} catch (SQLException se) {
				System.out.println(MessageFormat.format(MsgHandler.getString("444","Unable to release Connection due to: {0}")
                    ,se.toString()));
			}
    	}    	 
    }
	
		// Command line connection parameters take precedence over the data source definition.
		private static Connection getDBConnection() {
			// Reads driver, host, port and database name from the JBoss data source under
			// JBOSS_HOME, then lets non-empty command-line values replace host, port and name. If
			// reading the data source fails, it prints the message and returns null.
			DSDetails ds = new DSDetails();
			DataSourceReader reader = null;
	
			try {
	            reader = DataSourceReader.getDataSourceDetails(jboss_home, DATASOURCE);
			} catch (Exception e) {
				System.out.println("Caught exception!!!! " + e.getMessage());
				return null;
			}
			Connection con = null;

			ds.driver = reader.getDbDriver();
			// Each override applies only when non-null and non-empty. For example, -dbHost h with
			// no -dbPort gives host h and the data source port.
			if (dbHost != null && dbHost.length() > 0)
				ds.databaseHost = dbHost;
			else
				ds.databaseHost = reader.getDbHost();

			if (dbPort != null && dbPort.length() > 0)
				ds.port = dbPort;
			else
				ds.port = reader.getDbPort();

			if (dbName != null && dbName.length() > 0)
				ds.instance = dbName;
			else
				ds.instance = reader.getDbName();

			if (ds == null || ds.driver == null || ds.getUrl() == null)
				return null;
			else {
				// Uses the static credentials only when the descriptor has no username and no
				// password. With neither available it returns null instead of connecting.
				if (ds.username == null && ds.password == null) {
					if (username == null && password == null)
						return null;
					else {
						ds.username = username;
						ds.password = password;
					}
				}
				con = DBUtils.getDBConnection(ds);

				// After a failed connect the static credentials are cleared, so a later call in
				// the same run returns null before attempting to connect again.
				if (con == null) {// reset username and password
					username = null;
					password = null;
				}
			}
			return con;
		}		
	
		// This method will check if username and password are supplied along with ViewTransactionState command
		// If not either one or both, then need to be looked from dbAccess.cfg.
		private static void setUsernamePasswordIfNotExists(String[] args) throws Exception {
			
			try {
				if(dbOptions) //If username and password both supplied return
					return;
				
				// A missing file ends the run with the message asking for -dbUser and -dbPassword.
				File dbAccessCfg = new File(activatorConfigDir + File.separator + "dbAccess.cfg");
				if(!dbAccessCfg.exists())
                    throw new Exception(MsgHandler.getString("221","Username and Password must be must be supplied using -dbUser (or) -dbPassword option"));
					
                //Read dbUser and dbPassword from the dbAccess.cfg file.
                DBAccessFileReader dbAccessCredentials = DBAccessFileReader.getDBAccessCredentials(activatorConfigDir + File.separator + "dbAccess.cfg");
                
                String dbUserStr = dbAccessCredentials.getDbUsername();
                String dbPasswordStr = dbAccessCredentials.getDbPassword();
					
				// Both values from the file must be non-null; a file that yields only one of them
				// is rejected with the same message.
				if( (dbUserStr != null) && (dbPasswordStr != null) ) {
					username = dbUserStr;
					password = dbPasswordStr;
				}
				else {
                    throw new Exception(MsgHandler.getString("221","Username and Password must be must be supplied using -dbUser (or) -dbPassword option"));
				}
			} catch (ArrayIndexOutOfBoundsException e) {
                throw new Exception(MsgHandler.getString("221","Username and Password must be must be supplied using -dbUser (or) -dbPassword option"));
			}
		}    
	
}
