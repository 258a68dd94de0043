/*
 * Holds shared string constants as implicitly public static final fields of an interface:
 * uppercase names for resource-manager database fields, lowercase keys accepted in database
 * connection parameters, a namespace value and a default debug level.
 */
package com.hp.ov.activator.resmgr.utils;

/**
 * This interface contains all the constants used inside the engine and the graphs. 
 * 
 */
public interface Constants {
	
	// Resource Manager Database constants

	public static final String TRANSACTION_SEQ = "TRANSACTION_SEQ"; 
	public static final String TRANSACTION_ID =  "TRANSACTION_ID";
	/**
	 * The constant name differs from its value here. The value is HOSTNAME without an underscore,
	 * so code matching raw keys must use that exact string.
	 */
	public static final String HOST_NAME =  "HOSTNAME";
	public static final String TRANSACTION_DATA =  "TRANSACTION_DATA";
	public static final String TRANSACTION_STATE =  "TRANSACTION_STATE";
	public static final String COMPLETION_STATUS = "COMPLETION_STATUS";
	public static final String JOB_ID =  "JOB_ID";
	public static final String WORKFLOW_NAME =  "WORKFLOW_NAME";
	public static final String TRANSACTION_TIME = "TRANSACTION_TIME";
	public static final String ACTIVATION_START_TIME = "ACTIVATION_START_TIME";
	public static final String ATOMICTASK_NAME = "ATOMICTASK_NAME";
	public static final String SERVICE_ID = "SERVICE_ID";
	public static final String WORKFLOW_ORDER_ID = "WORKFLOW_ORDER_ID";
	public static final String WORKFLOW_TYPE = "WORKFLOW_TYPE";
	public static final String WORKFLOW_STATE = "WORKFLOW_STATE";
	public static final String IGNORE_LOCK_ARG = "IGNORE_LOCK_ARG";
	public static final String PRIORITY = "PRIORITY";
	public static final String LOCK_STATUS = "LOCK_STATUS";
	public static final String LOCK_PARAMS = "LOCK_PARAMS";
	public static final String NOTIFICATION_OWNER = "NOTIFICATION_OWNER";
	
	// Allowed database parameter keys
	
	public static final String USER =  "user";
	/**
	 * Unlike the field names above, these parameter keys are lowercase strings.
	 */
	public static final String PASSWORD =  "password";
	public static final String DRIVER =  "driver";
	public static final String SERVER =  "server_name";
	public static final String PORT_NO =  "port_number";
	/**
	 * DB_SID holds the key database_name and SERVER holds server_name, so these constant names do
	 * not match their values.
	 */
	public static final String DB_SID = "database_name";
	public static final String DATASOURCE_NAME = "datasource_name";
	
	//namespace
	public static final String NAMESPACE = "GLOBAL";
	
	// Default debug level
	public static final String DEBUGLEVEL = "DEBUG";
	

}
