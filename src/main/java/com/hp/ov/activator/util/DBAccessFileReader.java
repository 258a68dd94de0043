/*
 * Loads a properties file once in the static factory and then answers the user and password from
 * it. Each getter returns null when its key is absent from the file.
 */
package com.hp.ov.activator.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the database user and password from a dbAccess.cfg file (lines dbUser=... and dbPassword=...).
 */
public class DBAccessFileReader {
    private final Properties properties = new Properties();

    public static DBAccessFileReader getDBAccessCredentials(String file) throws IOException {
        DBAccessFileReader reader = new DBAccessFileReader();
        // Try-with-resources closes the stream even when load fails, and the IOException still
        // reaches the caller.
        try (InputStream in = new FileInputStream(file)) {
            reader.properties.load(in);
        }
        return reader;
    }

    public String getDbUsername() { return properties.getProperty("dbUser"); }
    public String getDbPassword() { return properties.getProperty("dbPassword"); }
}
