package com.hp.ov.activator.util;

import com.hp.ov.activator.util.db.Vendor;

/**
 * The vendor of the system database, told by the driver of its datasource under JBOSS_HOME.
 */
public class DBVendor {
    private static Vendor vendor;

    public static synchronized Vendor getVendor() {
        if (vendor == null) {
            String driver = "";
            try {
                driver = DataSourceReader.getDataSourceDetails(System.getProperty("JBOSS_HOME"), "java:/hpsa/jdbc/resmgrDB").getDbDriver();
            } catch (Exception e) {
                // no datasource definition: the default, PostgreSQL
            }
            vendor = driver.startsWith("oracle.") ? Vendor.Oracle : driver.startsWith("com.edb.") ? Vendor.EnterpriseDB : Vendor.PostgreSQL;
        }
        return vendor;
    }
}
