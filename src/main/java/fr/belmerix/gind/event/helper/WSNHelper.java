/*
 * Builds and reads WS-Notification JAXB payloads for subscribe, unsubscribe and notify messages. A
 * static block registers the t_1 object factory with the JSON JAXB context when the class loads. A
 * single lazily created instance holds the b_2 and extension object factories used to wrap
 * elements. Subscriptions put a topic expression into the filter's any-list, then query
 * expressions holding message conditions, and the getters walk that same list back by JAXBElement
 * value type, DOM element name or raw object. Notifications carry a topic, subscription and
 * producer references, and a creation-time element that getAdditionalInformationInNotification
 * returns keyed by qualified name.
 */
package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.SOAJAXBContext;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbOrmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbFilterType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbQueryExpressionType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbTopicExpressionType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;
import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;
import gind.org.oasis_open.docs.wsn.t_1.ObjectFactory;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSNHelper {
    static {
        // Any failure is rethrown unchecked, so the class fails to initialize rather than running
        // without the t_1 types known to the JSON engine.
        try {
            // Add t_1 to JSON engine
            JSONJAXBContext.getInstance()
                    .addOtherObjectFactory(new Class[]{ObjectFactory.class});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both createSubscription overloads tag their topic expression with this dialect, while
     * createNotification uses the concrete topic dialect instead.
     */
    public static String XPATH10_DIALECT = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    /**
     * Wraps topic expressions, message content queries and subscription references in the
     * JAXBElements the filter and unsubscribe any-lists hold.
     */
    private gind.org.oasis_open.docs.wsn.b_2.ObjectFactory factory = new gind.org.oasis_open.docs.wsn.b_2.ObjectFactory();
    /**
     * Wraps each message QName in an extension message element for the first createSubscription
     * overload.
     */
    private fr.belmerix.gind.wsn.b_2_extension.ObjectFactory extensionFactory = new fr.belmerix.gind.wsn.b_2_extension.ObjectFactory();

    private static WSNHelper INSTANCE = null;

    private WSNHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static WSNHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WSNHelper();
        }
        return INSTANCE;
    }

    /**
     * Only the first JAXBElement whose value is a topic expression is used; later ones are
     * ignored, and null comes back when the filter has none.
     */
    public QName getTopicExpression(GJaxbFilterType filter) throws Exception {
        for (Object obj : filter.getAny()) {
            if (obj instanceof JAXBElement) {
                JAXBElement jelmt = (JAXBElement) obj;
                if (jelmt.getValue() instanceof GJaxbTopicExpressionType) {
                    return getTopic((GJaxbTopicExpressionType) jelmt.getValue());
                }
            }
        }
        return null;
    }

    /**
     * Returns from the first content item that yields a QName; a JAXBElement wrapping anything
     * other than a QName is skipped and the loop continues.
     */
    private QName getTopic(GJaxbTopicExpressionType topic) throws Exception {
        for (Object topicObj : topic.getContent()) {
            if (topicObj instanceof JAXBElement) {
                JAXBElement jtopic = (JAXBElement) topicObj;
                if (jtopic.getValue() instanceof QName) {
                    return (QName) jtopic.getValue();
                }
            } else if (topicObj instanceof String) {
                // Topics written by createSimpleTopicExpression are strings like "{urn:a}temp",
                // which parse back to namespace urn:a and local part temp with no prefix.
                return QName.valueOf((String) topicObj);
            } else if (topicObj instanceof Element) {
                // Once an element is reached the method always returns or throws, so any content
                // after it is never looked at.
                Element topicElmt = (Element) topicObj;
                String val = topicElmt.getTextContent();
                // Text such as "{urn:a}temp" is read as namespace-in-braces form.
                if (val.indexOf("{") >= 0 && val.indexOf("}") > 0) {
                    return QName.valueOf(val);
                }
                // means it is with prefix ?

                if (val.indexOf(":") > 0) {
                    // For "ns1:temp" the prefix is "ns1" and the local name "temp"; the namespace
                    // comes from the declarations in scope on this element, and an unbound prefix
                    // is an error.
                    String prefix = val.substring(0, val.indexOf(":"));
                    String localname = val.replace(prefix + ":", "");
                    String ns = topicElmt.lookupNamespaceURI(prefix);
                    if (ns == null) {
                        throw new Exception("Impossible to find namespace from this prefix: " + prefix);
                    }
                    return new QName(ns, localname, prefix);
                } else {
                    // Text with no colon becomes a QName with only a local part and no namespace.
                    return new QName(val);
                }
            }
        }
        return null;
    }

    /**
     * Accepts the condition in three shapes: wrapped in a JAXBElement, as a DOM element in the
     * extension namespace, or as the raw object the second createSubscription overload adds.
     */
    public GJaxbAndmessageContaining getAndMessageContaining(GJaxbFilterType filter) throws Exception {
        for (Object obj : filter.getAny()) {
            if (obj instanceof JAXBElement) {
                JAXBElement jelmt = (JAXBElement) obj;
                if (jelmt.getValue() instanceof GJaxbQueryExpressionType) {
                    GJaxbQueryExpressionType query = (GJaxbQueryExpressionType) jelmt.getValue();
                    if (!query.getContent().isEmpty()) {
                        for (Object q : query.getContent()) {
                            if (q instanceof JAXBElement) {
                                JAXBElement jq = (JAXBElement) q;
                                if (jq.getValue() instanceof GJaxbAndmessageContaining) {
                                    return (GJaxbAndmessageContaining) jq.getValue();
                                }
                            } else if (q instanceof Element) {
                                Element elmt = (Element) q;
                                if (elmt.getLocalName().equals("andmessageContaining")
                                        && elmt.getNamespaceURI().equals("http://www.gind.belmerix.fr/wsn/b-2-extension")) {
                                    // The element is copied into a document of its own so it can
                                    // be unmarshalled on its own.
                                    return SOAJAXBContext.getInstance()
                                            .unmarshallDocument(DOMUtil.getInstance().createDocumentFromElement(elmt),
                                                    GJaxbAndmessageContaining.class);
                                }
                            } else if (q instanceof GJaxbAndmessageContaining) {
                                return (GJaxbAndmessageContaining) q;
                            }
                        }
                    }
                    // Only the first query expression in the filter is searched; later query
                    // expressions are never examined, even if this one has no match.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getAndMessageContaining, matching the or-condition in its three shapes and
     * also stopping after the first query expression.
     */
    public GJaxbOrmessageContaining getOrMessageContaining(GJaxbFilterType filter) throws Exception {
        for (Object obj : filter.getAny()) {
            if (obj instanceof JAXBElement) {
                JAXBElement jelmt = (JAXBElement) obj;
                if (jelmt.getValue() instanceof GJaxbQueryExpressionType) {
                    GJaxbQueryExpressionType query = (GJaxbQueryExpressionType) jelmt.getValue();
                    if (!query.getContent().isEmpty()) {
                        for (Object q : query.getContent()) {
                            if (q instanceof JAXBElement) {
                                JAXBElement jq = (JAXBElement) q;
                                if (jq.getValue() instanceof GJaxbOrmessageContaining) {
                                    return (GJaxbOrmessageContaining) jq.getValue();
                                }
                            } else if (q instanceof Element) {
                                Element elmt = (Element) q;
                                if (elmt.getLocalName().equals("ormessageContaining")
                                        && elmt.getNamespaceURI().equals("http://www.gind.belmerix.fr/wsn/b-2-extension")) {
                                    return SOAJAXBContext.getInstance()
                                            .unmarshallDocument(DOMUtil.getInstance().createDocumentFromElement(elmt),
                                                    GJaxbOrmessageContaining.class);
                                }
                            } else if (q instanceof GJaxbOrmessageContaining) {
                                return (GJaxbOrmessageContaining) q;
                            }
                        }
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The filter holds the topic expression first, then one separate message-content query per
     * message QName; null or no messages leave only the topic. topicUsed must not be null, since
     * its prefix is read.
     */
    public GJaxbSubscribe createSubscription(String consumerAddress, QName topicUsed, QName... messages) throws SOAException {
        GJaxbSubscribe payload = new GJaxbSubscribe();
        GJaxbEndpointReferenceType epr = new GJaxbEndpointReferenceType();
        GJaxbAttributedURIType address = new GJaxbAttributedURIType();
        address.setValue(consumerAddress);
        epr.setAddress(address);
        payload.setConsumerReference(epr);

        GJaxbFilterType filter = new GJaxbFilterType();

        filter.getAny().add(createSimpleTopicExpression(topicUsed, XPATH10_DIALECT));
        if (messages != null && messages.length > 0) {
            for (QName msg : messages) {
                GJaxbQueryExpressionType msgQuery = new GJaxbQueryExpressionType();
                msgQuery.getContent().add(extensionFactory.createMessage(msg));
                filter.getAny().add(factory.createMessageContent(msgQuery));
            }
        }

        payload.setFilter(filter);
        return payload;
    }

    /**
     * Both conditions go into a single query expression as raw objects, not JAXBElements, which is
     * why the getters also check for the raw types. A null or empty condition is left out, but the
     * message-content query is added even when it ends up empty.
     */
    public GJaxbSubscribe createSubscription(String consumerAddress, QName topicUsed, GJaxbAndmessageContaining andMsg, GJaxbOrmessageContaining orMsg)
            throws SOAException {
        GJaxbSubscribe payload = new GJaxbSubscribe();
        GJaxbEndpointReferenceType epr = new GJaxbEndpointReferenceType();
        GJaxbAttributedURIType address = new GJaxbAttributedURIType();
        address.setValue(consumerAddress);
        epr.setAddress(address);
        payload.setConsumerReference(epr);

        GJaxbFilterType filter = new GJaxbFilterType();

        filter.getAny().add(createSimpleTopicExpression(topicUsed, XPATH10_DIALECT));
        GJaxbQueryExpressionType msgQuery = new GJaxbQueryExpressionType();
        if (andMsg != null && !andMsg.getMessage().isEmpty()) {
            msgQuery.getContent().add(andMsg);
        }
        if (orMsg != null && !orMsg.getMessage().isEmpty()) {
            msgQuery.getContent().add(orMsg);
        }
        filter.getAny().add(factory.createMessageContent(msgQuery));

        payload.setFilter(filter);
        return payload;
    }

    /**
     * The subscription id is stored as the address of an endpoint reference wrapped as the
     * SubscriptionReference entry that getSubscriptionId reads back.
     */
    public GJaxbUnsubscribe createUnSubscription(String subscriptionId) throws SOAException {
        // Unregister
        GJaxbUnsubscribe payload = new GJaxbUnsubscribe();
        GJaxbEndpointReferenceType subscriptionIdRef = new GJaxbEndpointReferenceType();
        subscriptionIdRef.setAddress(new GJaxbAttributedURIType());
        subscriptionIdRef.getAddress().setValue(subscriptionId);
        payload.getAny().add(factory.createSubscriptionReference(subscriptionIdRef));
        return payload;
    }

    /**
     * Returns the value of the first JAXBElement in the any-list, relying on it being the
     * subscription reference that createUnSubscription adds; null when there is none.
     */
    public GJaxbEndpointReferenceType getSubscriptionId(GJaxbUnsubscribe unsubscribeRequest) throws SOAException {
        for (Object obj : unsubscribeRequest.getAny()) {
            if (obj instanceof JAXBElement) {
                JAXBElement<GJaxbEndpointReferenceType> epr = (JAXBElement<GJaxbEndpointReferenceType>) obj;
                return epr.getValue();
            }
        }
        return null;
    }

    /**
     * Reads only the first notification message, and expects its content to be a DOM element, as
     * stored when createNotification got a Document. Returns null when there are no messages.
     */
    public Document getFirstMessageInNotification(GJaxbNotify notify) throws Exception {
        if (!notify.getNotificationMessage().isEmpty()) {
            GJaxbNotificationMessageHolderType.Message msg = notify.getNotificationMessage().get(0).getMessage();
            return DOMUtil.getInstance().createDocumentFromElement((Element) msg.getAny());

        }
        return null;
    }

    /**
     * Null when there are no messages or the first one has no topic; otherwise the topic is parsed
     * as getTopic does for filters.
     */
    public QName getTopicInNotification(GJaxbNotify notify) throws Exception {
        if (!notify.getNotificationMessage().isEmpty()) {
            GJaxbTopicExpressionType topic = notify.getNotificationMessage().get(0).getTopic();
            return topic == null ? null : getTopic(topic);
        }
        return null;
    }

    public GJaxbNotify createNotification(String consumerAddress, String producerAddress, QName topicUsed, Object payload) throws Exception {
        GJaxbNotify notifyPayload = new GJaxbNotify();
        GJaxbNotificationMessageHolderType.Message mess = new GJaxbNotificationMessageHolderType.Message();
        // A Document is stored as its root element and a JAXB object as it is; a null payload
        // leaves the message empty, and any other type is rejected.
        if (payload != null) {
            if (payload instanceof Document) {
                mess.setAny(((Document) payload).getDocumentElement());
            } else if (payload instanceof AbstractJaxbObject) {
                mess.setAny(payload);
            } else {
                throw new SOAException(payload.getClass() + " not take in charge (either Document or ? extends AbstractJaxbObject)");
            }
        }
        GJaxbNotificationMessageHolderType msg = new GJaxbNotificationMessageHolderType();
        msg.setMessage(mess);
        if (topicUsed != null) {
            // Only the topic expression inside the JAXBElement is kept, tagged with the concrete
            // dialect rather than the XPath one used for subscriptions.
            msg.setTopic(createSimpleTopicExpression(topicUsed, "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete").getValue());
        }
        // The consumer address is placed in the message's subscription reference; when it is null
        // that reference is not set.
        if (consumerAddress != null) {
            GJaxbEndpointReferenceType subscriptionRef = new GJaxbEndpointReferenceType();
            GJaxbAttributedURIType address = new GJaxbAttributedURIType();
            address.setValue(consumerAddress);
            subscriptionRef.setAddress(address);
            msg.setSubscriptionReference(subscriptionRef);
        }
        // A producer reference is always set, even when producerAddress is null.
        GJaxbEndpointReferenceType producerRef = new GJaxbEndpointReferenceType();
        GJaxbAttributedURIType address = new GJaxbAttributedURIType();
        address.setValue(producerAddress);
        producerRef.setAddress(address);
        msg.setProducerReference(producerRef);

        notifyPayload.getNotificationMessage().add(msg);

        String buffer = "<gind:createAt xmlns:gind=\"http://www.emac.gind.fr\">" + System.currentTimeMillis() + "</gind:createAt>";
        Document doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(buffer.getBytes()));

        notifyPayload.getAny().add(doc.getDocumentElement());

        return notifyPayload;
    }

    /**
     * Only DOM elements are collected, keyed by namespace and local name; when two share a name
     * the later one replaces the earlier in the map.
     */
    public Map<QName, Element> getAdditionalInformationInNotification(GJaxbNotify notify) {
        Map<QName, Element> map = new HashMap<QName, Element>();
        for (Object obj : notify.getAny()) {
            if (obj instanceof Element) {
                Element elmt = (Element) obj;
                map.put(new QName(elmt.getNamespaceURI(), elmt.getLocalName()), elmt);
            }
        }
        return map;
    }

    /**
     * The topic is stored as the string from QName.toString, "{namespace}local" or just "local"
     * without a namespace, so its prefix is not carried into the expression.
     */
    private JAXBElement<GJaxbTopicExpressionType> createSimpleTopicExpression(QName topicUsed, String dialect) throws SOAException {
        GJaxbTopicExpressionType topicExpression = new GJaxbTopicExpressionType();
        topicExpression.setDialect(dialect);
        JAXBElement<GJaxbTopicExpressionType> topicElement = factory.createTopicExpression(topicExpression);
        if (topicUsed.getPrefix() == null) {
            throw new SOAException("prefix of topicUsed cannot be null");
        } else {
            topicElement.getValue().getContent().add(topicUsed.toString());
        }
        return topicElement;
    }

    /**
     * Each direct DOM element child becomes a QName from its namespace and local name, in list
     * order; nested elements are not descended into and non-element entries are skipped.
     */
    public List<QName> getTopic(GJaxbTopicSetType topicSet) {
        List<QName> res = new ArrayList<QName>();
        for (Object obj : topicSet.getAny()) {
            if (obj instanceof Element) {
                Element elmt = (Element) obj;
                res.add(new QName(elmt.getNamespaceURI(), elmt.getLocalName()));
            }
        }
        return res;
    }
}
