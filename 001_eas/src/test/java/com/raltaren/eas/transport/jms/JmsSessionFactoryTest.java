/*
 * Checks that a TopicPublisher from JmsSessionFactory sends over the JMS connection that
 * Application.init opens to the test broker, by publishing one JSON text message and reading it
 * back.
 */
package com.raltaren.eas.transport.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltaren.eas.EasTestSupport;

import java.util.List;

import javax.jms.MessageConsumer;
import javax.jms.TopicPublisher;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class JmsSessionFactoryTest extends EasTestSupport {

	@Test
	void aMessageSentThroughTheTopicPublisherArrivesOnItsTopic() throws Exception {
		// Subscribe first, because the topic drops messages that no subscriber is there to take.
		MessageConsumer topic = subscribe("EAS.PUBLISHER.CHECK");

		TopicPublisher publisher = JmsSessionFactory.createTopicPublisher("EAS.PUBLISHER.CHECK");
		publisher.publish(JmsSessionFactory.createJMSSession().createTextMessage("{\"MsgType\":\"check\"}"));

		List<JSONObject> messages = received(topic);
		assertEquals(1, messages.size());
		assertEquals("check", messages.get(0).get("MsgType"));
	}
}
