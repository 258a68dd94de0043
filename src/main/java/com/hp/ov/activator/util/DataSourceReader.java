/*
 * Finds the first datasource element whose jndi-name matches and splits its connection-url into
 * host, port and database name. It then takes the driver class from the driver element named by
 * the datasource. A missing datasource or an unmatched URL raises an Exception.
 */
package com.hp.ov.activator.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a datasource definition of the JBoss configuration
 * (JBOSS_HOME/standalone/configuration/standalone.xml) by its JNDI name.
 */
public class DataSourceReader {
    /**
     * Groups 1-3 are host, optional port and database of a postgresql or edb URL, with any query
     * cut off. Groups 4-6 are host, port and service of an Oracle thin URL, with ':' or '/' before
     * the service.
     */
    private static final Pattern URL = Pattern.compile("jdbc:(?:postgresql|edb)://([^:/]+)(?::(\\d+))?/([^?]+).*|jdbc:oracle:thin:@(?://)?([^:/]+):(\\d+)[:/](.+)");

    private String dbHost;
    private String dbPort;
    private String dbName;
    private String dbDriver;

    public static DataSourceReader getDataSourceDetails(String jbossHome, String jndiName) throws Exception {
        File file = new File(jbossHome, "standalone" + File.separator + "configuration" + File.separator + "standalone.xml");
        Document doc = XMLHelper.parse(file, false, null, null);
        NodeList datasources = doc.getElementsByTagName("datasource");
        for (int i = 0; i < datasources.getLength(); i++) {
            Element ds = (Element) datasources.item(i);
            if (!jndiName.equals(ds.getAttribute("jndi-name"))) {
                continue;
            }
            DataSourceReader reader = new DataSourceReader();
            Matcher m = URL.matcher(text(ds, "connection-url"));
            if (!m.matches()) {
                throw new Exception("Unknown connection-url of datasource " + jndiName + ": " + text(ds, "connection-url"));
            }
            // Group 4 is set only by the Oracle branch; jdbc:oracle:thin:@db1:1521/ORCL gives host
            // db1, port 1521, name ORCL.
            boolean oracle = m.group(4) != null;
            reader.dbHost = m.group(oracle ? 4 : 1);
            // A postgresql or edb URL without a port gets 5432.
            reader.dbPort = oracle ? m.group(5) : (m.group(2) == null ? "5432" : m.group(2));
            reader.dbName = m.group(oracle ? 6 : 3);
            String driverName = text(ds, "driver");
            NodeList drivers = doc.getElementsByTagName("driver");
            for (int j = 0; j < drivers.getLength(); j++) {
                Element driver = (Element) drivers.item(j);
                // With no break, the last driver element with this name wins; no match leaves
                // dbDriver null.
                if (driverName.equals(driver.getAttribute("name"))) {
                    reader.dbDriver = text(driver, "driver-class");
                }
            }
            return reader;
        }
        throw new Exception("No datasource " + jndiName + " in " + file);
    }

    private static String text(Element parent, String name) {
        NodeList nl = parent.getElementsByTagName(name);
        return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
    }

    public String getDbHost() { return dbHost; }
    public String getDbPort() { return dbPort; }
    public String getDbName() { return dbName; }
    public String getDbDriver() { return dbDriver; }
}
