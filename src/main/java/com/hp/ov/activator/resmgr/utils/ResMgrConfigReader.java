package com.hp.ov.activator.resmgr.utils;

import com.hp.ov.activator.resmgr.kernel.RMConfiguration;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.util.DSDetails;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

/**
 *<code>ResMgrConfigReader</code> -- Resource Manager configuration file reader class
 * 
*/
@Deprecated
public class ResMgrConfigReader {
   
    /**
     * Function which reads datasource details and returns a single connection object.
     *
     * Gets the ResMgr config file and finds the database details, if simple DB details
     * have been supplied then we create a <code>DSDetails</code> object 
     *
     *@return a <code>Connection</code>  object to talk to the database
     */
    public static Connection getDBConnection() {
      DSDetails dsDetails = null;
      
      RMConfiguration configObj  = getResMgrConfigObject();
      // Null means the config file was not found or failed to load; callers get null rather than
      // an exception.
      if (configObj == null) return null;

			HashMap hmDB = configObj.getDatabaseParams();
			// Only the presence of the jndi_name key matters, not its value; when present, the
			// details come from resmgr-default-ds.xml and the other database params here are
			// ignored.
			if (hmDB.containsKey("jndi_name")) {
				dsDetails = DBUtils.getDataSourceDetails("resmgr-default-ds.xml");
			} else {
				// Each param is cast to String, and a missing key passes null into DSDetails.
				String userName = (String)hmDB.get(Constants.USER);
				String password = (String)hmDB.get(Constants.PASSWORD);		
				String serverName = (String)hmDB.get(Constants.SERVER);
				String dbSID = (String)hmDB.get(Constants.DB_SID);
				String portNum = (String)hmDB.get(Constants.PORT_NO);
				String driver = (String)hmDB.get(Constants.DRIVER);
				dsDetails = new DSDetails(userName, password, serverName, dbSID, portNum, driver);
			}
	       System.out.println(dsDetails);
			return DBUtils.getDBConnection(dsDetails);
    }

    /**
     * Function to return a new <code>RMConfiguration</code> Object.
     *
     *@return the current <code>RMConfiguration</code>  object or a new instance
     *        of <code>RMConfiguration</code> if this call is invoked from an external program 
     */
    public static RMConfiguration getResMgrConfigObject() {
		File configFile;		
		String strOS = System.getProperties().getProperty("os.name");
		
		// The match is case-insensitive on a substring, so any Windows version qualifies; a
		// missing os.name falls through to the Unix path.
		if (strOS != null && (strOS.toLowerCase().indexOf("windows") != -1)) {
		
			//first guess it is on the C: drive
			configFile = new File("C:/HP/OpenView/ServiceActivator/etc/config/resmgr.xml");
			
			// if we cannot see it then guess D:
			if (!configFile.exists()) {
				// Drives are tried in order C, D, E, and the first existing file wins.
				configFile = new File("D:/HP/OpenView/ServiceActivator/etc/config/resmgr.xml");
			}
			// if we still dont see it then guess E:
			if (!configFile.exists()) {
				configFile = new File("E:/HP/OpenView/ServiceActivator/etc/config/resmgr.xml");
			}
			// as we cannot figure out where the ovsa runtime is put the file object back to null
			if (!configFile.exists()) {
				configFile = null;
			}
		} else {
			// we now know we are on Unix so we can safely make the guess that this will be true for all unix platforms
			configFile = new File("/etc/opt/OV/ServiceActivator/config/resmgr.xml");
			if (!configFile.exists()) {
				configFile = null;
			}
		}
      
		// if we still have a null config file object object then get out of here!!
		if (configFile == null) {
			System.out.println("The ResMgr config file was not found, please ensure that you have your OVSA runtime installed.");
			System.out.println("If you are running on Windows your OVSA runtime must be installed on either C:, D: or E:");
			System.out.println("on Unix the config file must be located in /etc/opt/OV/ServiceActivator/config");
			return null;
		}
 
        RMConfiguration configObj = null;
        try {
          // Any exception from loading is reduced to its message on stdout and a null return.
          configObj = RMConfiguration.getConfiguration(configFile);
        }
        catch(Exception ex) {
            // errors are only printed to stdout, no logger is used here
            System.out.println("The following exception was thrown: " +ex.getMessage()); 
         return null;
	 }
        return configObj;
    }
}
