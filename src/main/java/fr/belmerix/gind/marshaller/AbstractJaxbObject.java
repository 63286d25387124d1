package fr.belmerix.gind.marshaller;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Superclass of every generated JAXB class; WSNHelper takes any of them as a notification body.
 */
@XmlTransient
public abstract class AbstractJaxbObject {
}
