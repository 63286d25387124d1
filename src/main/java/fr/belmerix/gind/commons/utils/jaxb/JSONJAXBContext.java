/*
 * Holds one shared registry of object-factory classes. getInstance creates the single instance on
 * its first call, and addOtherObjectFactory appends the classes it is given to that instance's
 * list.
 */
package fr.belmerix.gind.commons.utils.jaxb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the object factories that the helpers register.
 */
public class JSONJAXBContext {

    private static JSONJAXBContext INSTANCE = null;

    private final List<Class<?>> objectFactories = new ArrayList<Class<?>>();

    private JSONJAXBContext() {
    }

    public static JSONJAXBContext getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JSONJAXBContext();
        }
        return INSTANCE;
    }

    /**
     * Appends the classes in the given order and keeps duplicates, so registering the same class
     * twice stores it twice.
     */
    public void addOtherObjectFactory(Class<?>[] factories) {
        objectFactories.addAll(Arrays.asList(factories));
    }
}
