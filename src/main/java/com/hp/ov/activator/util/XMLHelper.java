package com.hp.ov.activator.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

public class XMLHelper {
    /**
     * Parses an XML file.
     * @param ignoreComments whether comments are left out of the document
     * @param resolver the entity resolver, or null
     * @param handler the error handler, or null
     */
    public static Document parse(File file, boolean ignoreComments, EntityResolver resolver, ErrorHandler handler) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(ignoreComments);
        DocumentBuilder builder = factory.newDocumentBuilder();
        if (resolver != null) {
            builder.setEntityResolver(resolver);
        }
        if (handler != null) {
            builder.setErrorHandler(handler);
        }
        return builder.parse(file);
    }
}
