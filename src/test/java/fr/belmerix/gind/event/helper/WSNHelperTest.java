/*
 * Checks the subscription, unsubscription and notification messages that WSNHelper builds, mostly
 * after a JAXB marshal and unmarshal, as a broker and its clients would exchange them. Each
 * builder is judged by what a reader recovers: the filter layout, the topic and its dialect, the
 * and/or conditions, the references and the createAt timestamp. The readers are also fed each form
 * their content can arrive in: JAXBElements, strings, DOM elements, and DOM nodes produced by a
 * context that does not know the extension factory. Small helpers build conditions, parse XML into
 * namespace-aware elements and perform the round trip.
 */
package fr.belmerix.gind.event.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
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

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WSNHelperTest {

    private static final String NS = "http://www.example.org/alarms";
    private static final QName TOPIC = new QName(NS, "FireAlarm", "al");
    private static final QName SMOKE = new QName(NS, "Smoke", "al");
    private static final QName HEAT = new QName(NS, "Heat", "al");

    private final WSNHelper helper = WSNHelper.getInstance();

    /**
     * Marshals a message to XML and reads it back, as a broker and its clients exchange it; the reader
     * knows the given object factories, or the same ones as the writer.
     */
    @SuppressWarnings("unchecked")
    private static <T> T travel(T message, Class<?>... readerFactories) throws Exception {
        // The writer always knows both factories, so the marshalled XML never depends on which
        // factories the reader is given.
        JAXBContext writer = JAXBContext.newInstance(
                gind.org.oasis_open.docs.wsn.b_2.ObjectFactory.class, fr.belmerix.gind.wsn.b_2_extension.ObjectFactory.class);
        // With no factories given, the writer's own context reads, so types come back as they went
        // out; passing fewer factories shows what a reader without the extension gets.
        JAXBContext reader = readerFactories.length > 0 ? JAXBContext.newInstance(readerFactories) : writer;
        StringWriter xml = new StringWriter();
        writer.createMarshaller().marshal(message, xml);
        // The cast is unchecked, so a wrong T only shows up as a ClassCastException where the
        // caller assigns the result.
        return (T) reader.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
    }

    private static Element parse(String xml) throws Exception {
        // Uses the shared namespace-aware factory so the returned element has its namespace URI
        // and local name set; callers reach the whole document through getOwnerDocument.
        return DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
    }

    private static GJaxbAndmessageContaining and(QName... names) {
        GJaxbAndmessageContaining and = new GJaxbAndmessageContaining();
        // Names keep the order given, which the tests compare against ordered lists.
        and.getMessage().addAll(Arrays.asList(names));
        return and;
    }

    private static GJaxbOrmessageContaining or(QName... names) {
        GJaxbOrmessageContaining or = new GJaxbOrmessageContaining();
        or.getMessage().addAll(Arrays.asList(names));
        return or;
    }

    @Test
    void subscriptionWithMessageNamesCarriesTopicThenOneMessageContentPerName() throws Exception {
        // Two message names give three filter entries: the topic expression at index 0, then one
        // MessageContent per name at indexes 1 and 2, in the order given.
        GJaxbSubscribe subscribe = travel(helper.createSubscription("http://localhost/consumer", TOPIC, SMOKE, HEAT));

        assertEquals("http://localhost/consumer", subscribe.getConsumerReference().getAddress().getValue());
        List<Object> filter = subscribe.getFilter().getAny();
        assertEquals(3, filter.size());
        GJaxbTopicExpressionType topic = (GJaxbTopicExpressionType) ((JAXBElement<?>) filter.get(0)).getValue();
        assertEquals(WSNHelper.XPATH10_DIALECT, topic.getDialect());
        assertEquals(TOPIC, helper.getTopicExpression(subscribe.getFilter()));
        // For i=0 the loop reads filter entry 1 and expects SMOKE; for i=1 it reads entry 2 and
        // expects HEAT. The name is the first content item of each MessageContent.
        for (int i = 0; i < 2; i++) {
            JAXBElement<?> content = (JAXBElement<?>) filter.get(i + 1);
            assertEquals("MessageContent", content.getName().getLocalPart());
            JAXBElement<?> message = (JAXBElement<?>) ((GJaxbQueryExpressionType) content.getValue()).getContent().get(0);
            assertEquals(Arrays.asList(SMOKE, HEAT).get(i), message.getValue());
        }
        // message names are no and/or condition
        assertNull(helper.getOrMessageContaining(subscribe.getFilter()));
    }

    @Test
    void subscriptionWithConditionsCarriesBothInOneMessageContent() throws Exception {
        // With conditions instead of names the filter has two entries: the topic, then a single
        // MessageContent holding both the and-condition and the or-condition.
        GJaxbSubscribe subscribe = travel(helper.createSubscription("http://localhost/consumer", TOPIC, and(SMOKE, HEAT), or(HEAT)));

        assertEquals(2, subscribe.getFilter().getAny().size());
        assertEquals(TOPIC, helper.getTopicExpression(subscribe.getFilter()));
        assertEquals(Arrays.asList(SMOKE, HEAT), helper.getAndMessageContaining(subscribe.getFilter()).getMessage());
        assertEquals(Arrays.asList(HEAT), helper.getOrMessageContaining(subscribe.getFilter()).getMessage());
    }

    @Test
    void unsubscriptionCarriesTheSubscriptionId() throws Exception {
        // The id travels as the address of an endpoint reference, which getSubscriptionId returns.
        GJaxbUnsubscribe unsubscribe = travel(helper.createUnSubscription("subscription-42"));

        assertEquals("subscription-42", helper.getSubscriptionId(unsubscribe).getAddress().getValue());
    }

    @Test
    void notificationCarriesReferencesTopicMessageAndCreateAt() throws Exception {
        // Taken before the notification is built, so the createAt timestamp must fall between this
        // value and the time read after the round trip.
        long before = System.currentTimeMillis();
        Document payload = parse("<al:alarm xmlns:al='" + NS + "'><al:room>B12</al:room></al:alarm>").getOwnerDocument();
        GJaxbNotify notify = travel(helper.createNotification("http://localhost/subscription", "http://localhost/producer", TOPIC, payload));

        GJaxbNotificationMessageHolderType msg = notify.getNotificationMessage().get(0);
        assertEquals("http://localhost/subscription", msg.getSubscriptionReference().getAddress().getValue());
        assertEquals("http://localhost/producer", msg.getProducerReference().getAddress().getValue());
        // The notification's topic carries a different dialect string from the XPath dialect that
        // the subscription's topic expression uses.
        assertEquals("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete", msg.getTopic().getDialect());
        assertEquals(TOPIC, helper.getTopicInNotification(notify));
        Element message = helper.getFirstMessageInNotification(notify).getDocumentElement();
        assertEquals(new QName(NS, "alarm"), new QName(message.getNamespaceURI(), message.getLocalName()));
        // getTextContent joins the text of every descendant; here that is only the room's B12.
        assertEquals("B12", message.getTextContent());
        Element createAt = helper.getAdditionalInformationInNotification(notify).get(new QName("http://www.emac.gind.fr", "createAt"));
        long created = Long.parseLong(createAt.getTextContent());
        // createAt is compared with currentTimeMillis, so it must be in milliseconds and lie
        // inside the window opened at the start of the test.
        assertTrue(created >= before && created <= System.currentTimeMillis());
    }

    @Test
    void topicSetListsOnlyItsDirectChildElements() throws Exception {
        // FireAlarm holds a nested Smoke topic, and text sits between the children. Only the
        // direct child elements FireAlarm and Intrusion are expected, so nested topics and text
        // nodes must be skipped.
        String xml = "<t:TopicSet xmlns:t='http://docs.oasis-open.org/wsn/t-1' xmlns:al='" + NS + "'>"
                + "<al:FireAlarm t:topic='true'><al:Smoke t:topic='true'/></al:FireAlarm>text<al:Intrusion/></t:TopicSet>";
        JAXBElement<?> topicSet = (JAXBElement<?>) JAXBContext.newInstance(gind.org.oasis_open.docs.wsn.t_1.ObjectFactory.class)
                .createUnmarshaller().unmarshal(new StringReader(xml));

        assertEquals(Arrays.asList(new QName(NS, "FireAlarm"), new QName(NS, "Intrusion")),
                helper.getTopic((GJaxbTopicSetType) topicSet.getValue()));
    }

    /**
     * Wraps one content item in a topic expression inside an otherwise empty filter, so each
     * content form reaches getTopicExpression on its own.
     */
    private QName topicOf(Object content) throws Exception {
        GJaxbTopicExpressionType expression = new GJaxbTopicExpressionType();
        expression.getContent().add(content);
        GJaxbFilterType filter = new GJaxbFilterType();
        filter.getAny().add(new gind.org.oasis_open.docs.wsn.b_2.ObjectFactory().createTopicExpression(expression));
        return helper.getTopicExpression(filter);
    }

    @Test
    void topicIsReadFromEachContentForm() throws Exception {
        // The forms are a JAXBElement holding the QName, the QName's string form with the
        // namespace in braces, and an element whose text has that same form.
        assertEquals(TOPIC, topicOf(new JAXBElement<QName>(new QName(NS, "topic"), QName.class, TOPIC)));
        assertEquals(TOPIC, topicOf(TOPIC.toString()));
        assertEquals(TOPIC, topicOf(parse("<topic>{" + NS + "}FireAlarm</topic>")));
        // getFirstChild is the inner topic element, and the al prefix is declared only on its
        // parent scope, so the prefix has to be resolved through the declarations in scope.
        assertEquals(TOPIC, topicOf(parse("<scope xmlns:al='" + NS + "'><topic>al:FireAlarm</topic></scope>").getFirstChild()));
        // Text with no prefix and no braces gives a QName with an empty namespace.
        assertEquals(new QName("FireAlarm"), topicOf(parse("<topic>FireAlarm</topic>")));

        // A prefix that nothing declares throws, and the message names the prefix.
        Exception undeclared = assertThrows(Exception.class, () -> topicOf(parse("<topic>xx:FireAlarm</topic>")));
        assertEquals("Impossible to find namespace from this prefix: xx", undeclared.getMessage());
    }

    @Test
    void conditionsAreReadFromEachFormTheyArriveIn() throws Exception {
        GJaxbSubscribe built = helper.createSubscription("http://localhost/consumer", TOPIC, and(SMOKE), or(HEAT));
        // DOM elements, as read by a JAXB context that does not know the extension
        GJaxbSubscribe dom = travel(built, gind.org.oasis_open.docs.wsn.b_2.ObjectFactory.class);
        // Index 1 is the MessageContent after the topic; its first item is the and-condition,
        // which this reader left as a DOM element.
        List<Object> content = ((GJaxbQueryExpressionType) ((JAXBElement<?>) dom.getFilter().getAny().get(1)).getValue()).getContent();
        assertInstanceOf(Element.class, content.get(0));
        assertEquals(Arrays.asList(SMOKE), helper.getAndMessageContaining(dom.getFilter()).getMessage());
        assertEquals(Arrays.asList(HEAT), helper.getOrMessageContaining(dom.getFilter()).getMessage());

        // JAXBElements wrapping them
        content = ((GJaxbQueryExpressionType) ((JAXBElement<?>) built.getFilter().getAny().get(1)).getValue()).getContent();
        // Replaces the items in place on the built subscription, which never travelled, and swaps
        // the names (HEAT in the and-condition, SMOKE in the or-condition), so the assertions
        // prove the wrapped values are the ones read.
        content.set(0, new JAXBElement<GJaxbAndmessageContaining>(new QName("and"), GJaxbAndmessageContaining.class, and(HEAT)));
        content.set(1, new JAXBElement<GJaxbOrmessageContaining>(new QName("or"), GJaxbOrmessageContaining.class, or(SMOKE)));
        assertEquals(Arrays.asList(HEAT), helper.getAndMessageContaining(built.getFilter()).getMessage());
        assertEquals(Arrays.asList(SMOKE), helper.getOrMessageContaining(built.getFilter()).getMessage());
    }

    @Test
    void nullOrEmptyConditionsAreLeftOutOfTheMessageContent() throws Exception {
        // An empty and-condition and a null or-condition both leave the MessageContent with no
        // content at all.
        GJaxbSubscribe subscribe = helper.createSubscription("http://localhost/consumer", TOPIC, and(), null);

        assertTrue(((GJaxbQueryExpressionType) ((JAXBElement<?>) subscribe.getFilter().getAny().get(1)).getValue()).getContent().isEmpty());
    }

    @Test
    void notificationTakesJaxbObjectsOrNoPayloadAndRefusesOthers() throws Exception {
        // A JAXB object such as an and-condition is accepted as the payload and becomes the
        // message's any content directly. A null topic and a null subscription reference leave
        // both unset.
        GJaxbNotify jaxb = travel(helper.createNotification(null, "http://localhost/producer", null, and(SMOKE)));
        GJaxbNotificationMessageHolderType msg = jaxb.getNotificationMessage().get(0);
        assertEquals(Arrays.asList(SMOKE), ((GJaxbAndmessageContaining) msg.getMessage().getAny()).getMessage());
        assertNull(msg.getTopic());
        assertNull(helper.getTopicInNotification(jaxb));
        assertNull(msg.getSubscriptionReference());

        // A null payload gives a message with no content rather than an error.
        GJaxbNotify empty = helper.createNotification(null, null, TOPIC, null);
        assertNull(empty.getNotificationMessage().get(0).getMessage().getAny());

        // A plain string is refused with an SOAException whose message starts with the rejected
        // class.
        SOAException refused = assertThrows(SOAException.class,
                () -> helper.createNotification(null, null, TOPIC, "<alarm/>"));
        assertTrue(refused.getMessage().startsWith("class java.lang.String not take in charge"));
    }
}
