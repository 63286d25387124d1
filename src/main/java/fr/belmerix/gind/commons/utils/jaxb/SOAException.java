/*
 * Checked exception that carries only a message, which callers read back through getMessage.
 */
package fr.belmerix.gind.commons.utils.jaxb;

public class SOAException extends Exception {

    public SOAException(String message) {
        super(message);
    }
}
