/*
 * Shares one namespace-aware DocumentBuilderFactory through a singleton created on first use. It
 * uses that factory to copy a DOM element into a new document of its own.
 */
package fr.belmerix.gind.commons.utils.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DOMUtil {

    private static DOMUtil INSTANCE = null;

    private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    private DOMUtil() {
        // Without namespace awareness, parsed elements would have no namespace URI or local name,
        // and lookups by namespace would fail to match them.
        factory.setNamespaceAware(true);
    }

    public static DOMUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DOMUtil();
        }
        return INSTANCE;
    }

    public DocumentBuilderFactory getDocumentBuilderFactory() {
        return factory;
    }

    public Document createDocumentFromElement(Element elmt) throws ParserConfigurationException {
        Document doc = factory.newDocumentBuilder().newDocument();
        // importNode with deep set to true copies the element and its whole subtree, so the source
        // document is left unchanged.
        doc.appendChild(doc.importNode(elmt, true));
        return doc;
    }
}
