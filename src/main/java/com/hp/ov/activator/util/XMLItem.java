package com.hp.ov.activator.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLItem {
    /** @return the trimmed text of the element at a path "A/B" under the root element, or null */
    public static String getItem(Document doc, String path) {
        Element e = doc.getDocumentElement();
        for (String name : path.split("/")) {
            Element child = null;
            for (Node n = e.getFirstChild(); n != null && child == null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    child = (Element) n;
                }
            }
            if (child == null) {
                return null;
            }
            e = child;
        }
        return e.getTextContent().trim();
    }
}
