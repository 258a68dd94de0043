/*
 * Parses an XML file and optionally checks it against a W3C XML Schema, then evaluates a set of
 * named XPath expressions against the parsed document. The setters must be called first, because
 * validate() and processXPath() read the fields they set. processXPath() parses the file on its
 * first call if validate() has not already done so. After that, the parsed document is reused for
 * every later evaluation. Each call returns the same results map, so entries from earlier calls
 * stay in it unless setPreserveVariableIndex(false) is set.
 */
package com.hp.ov.activator.util.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads an XML file, validates it against its schema and evaluates named XPath
 * expressions, each returning a "String" or an "Array" (the list of the texts of the nodes).
 */
public class XMLHandler {
    private final String schemaType;
    private String definitionFile;
    private File xmlFile;
    private boolean validate;
    /**
     * With the default of true, results gather across calls, and a name that is evaluated again
     * replaces its earlier value.
     */
    private boolean preserveVariableIndex = true;
    private Map<String, String> namespaces = new HashMap<String, String>();
    private Map<String, String> xpaths = new HashMap<String, String>();
    private Map<String, String> returnTypes = new HashMap<String, String>();
    /**
     * This one map is what processXPath returns every time, so a caller's reference to it changes
     * with each later call.
     */
    private final Map<String, Object> results;
    private Document document;

    /**
     * @param schemaType the schema language: "W3CSchema"
     * @param expectedXpaths how many XPath results are expected at a time
     */
    public XMLHandler(String schemaType, int expectedXpaths) {
        this.schemaType = schemaType;
        // expectedXpaths only sets the map's initial capacity; it does not limit how many results
        // the map can hold.
        this.results = new HashMap<String, Object>(expectedXpaths);
    }

    public void setDefinitionFile(String definitionFile) { this.definitionFile = definitionFile; }
    public void setXmlFile(File xmlFile) { this.xmlFile = xmlFile; }
    public void setValidate(boolean validate) { this.validate = validate; }
    public void setNamespacePrefixURLMap(Map<String, String> namespaces) { this.namespaces = namespaces; }
    public void setXpaths(Map<String, String> xpaths) { this.xpaths = xpaths; }
    public void setXpathReturnTypes(Map<String, String> returnTypes) { this.returnTypes = returnTypes; }
    /** @param preserve whether the results of earlier evaluations stay in the map that processXPath returns */
    public void setPreserveVariableIndex(boolean preserve) { this.preserveVariableIndex = preserve; }

    /** Parses the file and, where validation is set, validates it against the definition file. */
    public void validate() throws XMLHandlerException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets prefixed XPath steps resolve through the NamespaceContext
            // below, and lets the schema validator see element namespaces.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(xmlFile);
            if (validate) {
                // The schema type is checked only when validation is on, so with validation off
                // any schemaType is accepted.
                if (!"W3CSchema".equals(schemaType)) {
                    throw new IllegalArgumentException("Unknown schema type " + schemaType);
                }
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(definitionFile))
                             .newValidator().validate(new DOMSource(document));
            }
        } catch (Exception e) {
            // Parse errors, schema errors and the unknown-type IllegalArgumentException all reach
            // the caller as XMLHandlerException.
            throw new XMLHandlerException(e);
        }
    }

    public Map<String, Object> processXPath() throws XMLHandlerException {
        // The map is cleared before the document is parsed, so it is left empty even if the parse
        // or an evaluation then fails.
        if (!preserveVariableIndex) {
            results.clear();
        }
        try {
            if (document == null) {
                validate();
            }
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    String uri = namespaces.get(prefix);
                    // A prefix missing from the map resolves to no namespace, so its steps match
                    // only elements that have no namespace.
                    return uri == null ? XMLConstants.NULL_NS_URI : uri;
                }
                public String getPrefix(String uri) { return null; }
                public Iterator<String> getPrefixes(String uri) { return null; }
            });
            for (Map.Entry<String, String> e : xpaths.entrySet()) {
                // Any other return type, including a missing one, takes the string branch. That
                // branch gives the text of the first matching node, or "" when no node matches.
                if ("Array".equals(returnTypes.get(e.getKey()))) {
                    NodeList nl = (NodeList) xpath.evaluate(e.getValue(), document, XPathConstants.NODESET);
                    List<String> values = new ArrayList<String>();
                    for (int i = 0; i < nl.getLength(); i++) {
                        // getTextContent joins all descendant text, so <a>x<b>y</b></a> yields
                        // "xy".
                        values.add(nl.item(i).getTextContent());
                    }
                    results.put(e.getKey(), values);
                } else {
                    results.put(e.getKey(), xpath.evaluate(e.getValue(), document));
                }
            }
            return results;
        } catch (Exception e) {
            throw new XMLHandlerException(e);
        }
    }
}
