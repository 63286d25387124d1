package fr.belmerix.gind.commons.utils.jaxb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Keeps the JAXB context built from the object factories that the helpers register.
 */
public class JSONJAXBContext {

    private static JSONJAXBContext INSTANCE = null;

    private final List<Class<?>> objectFactories = new ArrayList<Class<?>>();

    private JAXBContext context = null;

    private JSONJAXBContext() {
    }

    public static JSONJAXBContext getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JSONJAXBContext();
        }
        return INSTANCE;
    }

    public void addOtherObjectFactory(Class<?>[] factories) throws JAXBException {
        objectFactories.addAll(Arrays.asList(factories));
        context = JAXBContext.newInstance(objectFactories.toArray(new Class<?>[0]));
    }
}
