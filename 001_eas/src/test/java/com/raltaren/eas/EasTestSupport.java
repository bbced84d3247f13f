package com.raltaren.eas;

import com.raltaren.eas.global.properties.GlobalProperties;
import com.raltaren.eas.main.Application;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.EmsServer;

/**
 * What the monitoring tests stand on: the EMS stand-in on a free port, with 3 messages on ORDERS.Q
 * and a receiver on PAYMENTS.Q, and the application context with its settings pointed at it, so
 * that Application.init opens the JMS connection there.
 */
public abstract class EasTestSupport {

	protected static BrokerService broker;
	protected static String brokerUrl;
	protected static AnnotationConfigApplicationContext context;
	protected static GlobalProperties properties;

	@BeforeAll
	static void startBrokerAndApplication() throws Exception {
		// Port 0 lets the system pick a free port, so the real URL is read back from the connector
		// on the next line.
		broker = EmsServer.start("tcp://localhost:0", "ORDERS.Q=3", "PAYMENTS.Q=receiver");
		brokerUrl = broker.getTransportConnectors().get(0).getConnectUri().toString();
		// These are set before the context is created, which is when Application.init opens the
		// JMS connection with them.
		System.setProperty("jNDIProviderURL", brokerUrl.replace("tcp://", "tibjmsnaming://"));
		// These paths are relative to the working directory, so the tests must run from 001_eas or
		// a folder beside it.
		System.setProperty("JMXPortsCSVlocation", "../001_eas/src/main/resources/JMXPorts.csv");
		System.setProperty("EMSServerDetailslocation", "../001_eas/src/main/resources/EMSServerDetails.csv");
		context = new AnnotationConfigApplicationContext(Application.class);
		properties = context.getBean(GlobalProperties.class);
	}

	@AfterAll
	static void stopBrokerAndApplication() throws Exception {
		// The context closes first, so its JMS connection ends while the broker is still up.
		context.close();
		broker.stop();
		broker.waitUntilStopped();
	}

	/**
	 * A subscriber on the topic; a run publishes to it only once it is there.
	 */
	protected static MessageConsumer subscribe(String topicName) throws JMSException {
		// This connects to the broker directly, not through JNDI, and the connection stays open
		// until the broker stops.
		Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		return session.createConsumer(session.createTopic(topicName));
	}

	/**
	 * Every message that arrives until none comes for a second, each parsed as JSON.
	 */
	protected static List<JSONObject> received(MessageConsumer subscriber) throws Exception {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		Message message;
		// A run counts as complete after 1000 ms with no message, so each call waits at least one
		// second.
		while ((message = subscriber.receive(1000)) != null) {
			// Each message must be a TextMessage holding a JSON object, or the cast throws.
			messages.add((JSONObject) new JSONParser().parse(((TextMessage) message).getText()));
		}
		return messages;
	}

	protected static int freePort() throws IOException {
		// The socket closes on return, so the port is free and nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
