/*
 * Holds connection details in public fields and builds a JDBC URL from them, picking the URL form
 * by the driver class name. toString shows the URL, driver and user but leaves out the password.
 */
package com.hp.ov.activator.util;

/**
 * The details of a database connection: driver, host, port, database and credentials.
 */
public class DSDetails {
    public String username;
    public String password;
    public String databaseHost;
    public String instance;
    public String port;
    public String driver;

    public DSDetails() {
    }

    public DSDetails(String username, String password, String databaseHost, String instance, String port, String driver) {
        this.username = username;
        this.password = password;
        this.databaseHost = databaseHost;
        this.instance = instance;
        this.port = port;
        this.driver = driver;
    }

    /** @return the JDBC URL for the driver, or null for an unknown driver */
    public String getUrl() {
        if (driver == null) {
            return null;
        }
        // Any class starting with "oracle." gets the thin form host:port:instance; host db1, port
        // 1521 and instance ORCL give jdbc:oracle:thin:@db1:1521:ORCL. The other two forms need
        // the exact class name.
        if (driver.startsWith("oracle.")) {
            return "jdbc:oracle:thin:@" + databaseHost + ":" + port + ":" + instance;
        }
        if (driver.equals("org.postgresql.Driver")) {
            return "jdbc:postgresql://" + databaseHost + ":" + port + "/" + instance;
        }
        if (driver.equals("com.edb.Driver")) {
            return "jdbc:edb://" + databaseHost + ":" + port + "/" + instance;
        }
        return null;
    }

    public String toString() {
        return "DSDetails[url=" + getUrl() + ", driver=" + driver + ", user=" + username + "]";
    }
}
