/*
 * Turns a DOM document into an object of a requested class through a singleton created on first
 * use.
 */
package fr.belmerix.gind.marshaller;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;

public class SOAJAXBContext {

    private static SOAJAXBContext INSTANCE = null;

    private SOAJAXBContext() {
    }

    public static SOAJAXBContext getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SOAJAXBContext();
        }
        return INSTANCE;
    }

    public <T> T unmarshallDocument(Document doc, Class<T> clazz) throws JAXBException {
        // Builds a new JAXBContext for the class on every call. Unmarshalling with a declared type
        // binds the root to clazz whatever its element name is.
        return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(doc, clazz).getValue();
    }
}
