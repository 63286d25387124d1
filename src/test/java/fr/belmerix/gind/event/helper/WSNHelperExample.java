/*
 * Runs a broker client's round trip by hand. It builds a subscription on a topic with an
 * and-condition over two message names, marshals it to formatted XML, reads it back and prints the
 * topic and condition that WSNHelper recovers. It then wraps a parsed alarm payload in a
 * notification, sends that through the same round trip, and prints the first message's tag and
 * room, the topic and the createAt value. One context knows both the base and the extension object
 * factories, so it writes and reads each message the way both sides of an exchange would.
 */
package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * Example, not a test: a broker client's round trip of a subscription and a notification.
 * Run it with: mvn -B -q test-compile exec:java
 */
public class WSNHelperExample {

    public static void main(String[] args) throws Exception {
        WSNHelper helper = WSNHelper.getInstance();
        JAXBContext context = JAXBContext.newInstance(gind.org.oasis_open.docs.wsn.b_2.ObjectFactory.class,
                fr.belmerix.gind.wsn.b_2_extension.ObjectFactory.class);
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        QName topic = new QName("http://www.example.org/alarms", "FireAlarm", "al");
        GJaxbAndmessageContaining and = new GJaxbAndmessageContaining();
        and.getMessage().add(new QName("http://www.example.org/alarms", "Smoke", "al"));
        and.getMessage().add(new QName("http://www.example.org/alarms", "Heat", "al"));
        // The or-condition is null; the tests expect a null condition to be left out of the
        // message content.
        GJaxbSubscribe subscribe = helper.createSubscription("http://localhost:9000/consumer", topic, and, null);

        StringWriter xml = new StringWriter();
        marshaller.marshal(subscribe, xml);
        System.out.println(xml);
        GJaxbSubscribe read = (GJaxbSubscribe) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        System.out.println("topic read back: " + helper.getTopicExpression(read.getFilter()));
        System.out.println("and-condition read back: " + helper.getAndMessageContaining(read.getFilter()).getMessage());

        String alarm = "<al:alarm xmlns:al=\"http://www.example.org/alarms\"><al:room>B12</al:room></al:alarm>";
        // Parsed with the shared namespace-aware factory so the alarm elements keep their
        // namespace, which the lookup of room by namespace needs later.
        Document payload = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder()
                .parse(new ByteArrayInputStream(alarm.getBytes()));
        // A null subscription reference leaves that reference unset in the notification; the
        // producer address becomes the producer reference.
        GJaxbNotify notify = helper.createNotification(null, "http://localhost:9001/producer", topic, payload);

        xml = new StringWriter();
        marshaller.marshal(notify, xml);
        System.out.println(xml);
        GJaxbNotify readNotify = (GJaxbNotify) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        Document message = helper.getFirstMessageInNotification(readNotify);
        // getElementsByTagNameNS matches on namespace and local name, so it finds room whatever
        // prefix the round trip gave it.
        System.out.println("first message: " + message.getDocumentElement().getTagName() + ", room "
                + message.getElementsByTagNameNS("http://www.example.org/alarms", "room").item(0).getTextContent());
        System.out.println("topic: " + helper.getTopicInNotification(readNotify));
        // createNotification adds createAt as additional information, keyed by its qualified name;
        // the tests read its text as milliseconds.
        System.out.println("createAt: " + helper.getAdditionalInformationInNotification(readNotify)
                .get(new QName("http://www.emac.gind.fr", "createAt")).getTextContent());
    }
}
