/*
 * Runs EMSMonitoringAgent against the broker that EasTestSupport starts, where ORDERS.Q holds 3
 * messages and PAYMENTS.Q has one receiver, and reads each run's messages off the JMS topic. The
 * HTTP dependency service started here answers the pubSubUrl lookups from a CSV file. pubSubUrl
 * lives in the GlobalProperties bean shared by the whole class, so each test that reads publishers
 * and subscribers sets it before its run.
 */
package com.raltaren.eas.ems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltaren.eas.EasTestSupport;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.MessageConsumer;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.DependencyService;

/**
 * EMS monitoring of one server. 002_eas runs these tests again against its own EMSMonitoringAgent
 * and Application.
 */
class EMSMonitoringAgentTest extends EasTestSupport {

	static HttpServer dependencyService;

	@BeforeAll
	static void startDependencyService() throws Exception {
		dependencyService = DependencyService.start(0, "../stubs/dependencies.csv");
	}

	@AfterAll
	static void stopDependencyService() {
		dependencyService.stop(0);
	}

	/**
	 * Picks one queue's message by DestinationName, so the test does not depend on the order of
	 * the queue messages; get() fails the test if none matches.
	 */
	static JSONObject queueMessage(List<JSONObject> messages, String queue) {
		return messages.stream().filter(message -> queue.equals(message.get("DestinationName"))).findFirst().get();
	}

	@Test
	void aRunPublishesEachQueueWithItsPublishersAndSubscribersThenTheServerState() throws Exception {
		properties.setPubSubUrl("http://localhost:" + dependencyService.getAddress().getPort() + "/searchutil/FindDependencies");
		// Subscribe before the run, because a topic keeps nothing for a subscriber that arrives
		// later.
		MessageConsumer topic = subscribe(properties.getJmsTopicName());

		new EMSMonitoringAgent(brokerUrl, "admin", "admin", properties).run();

		List<JSONObject> messages = received(topic);
		// Two queue messages plus one server-state message; the broker's own ActiveMQ.* queues are
		// left out of the readings.
		assertEquals(3, messages.size());
		JSONObject orders = queueMessage(messages, "ORDERS.Q");
		assertEquals(3L, orders.get("PendingMsgCount"));
		assertEquals(0L, orders.get("ReceiverCount"));
		assertEquals("OrderEntry-BWE1,OrderEntry-BWE2,Billing-BWE1", orders.get("Publishers"));
		assertEquals("Shipping-BWE1", orders.get("Subscribers"));
		JSONObject payments = queueMessage(messages, "PAYMENTS.Q");
		assertEquals(0L, payments.get("PendingMsgCount"));
		assertEquals(1L, payments.get("ReceiverCount"));
		assertEquals("Ledger-BWE1,Audit-BWE1", payments.get("Subscribers"));
		// The server-state message comes after the queue messages, so it is at index 2.
		assertEquals("Running", messages.get(2).get("STATUS"));
		assertEquals(brokerUrl, messages.get(2).get("EMSSERVERURL"));
	}

	@Test
	void withNothingListeningAtPubSubUrlTheQueueMessageHasNoPublishersOrSubscribers() throws Exception {
		// Nothing listens on a free port, so the dependency lookup fails, yet the queue reading is
		// still published with empty Publishers and Subscribers.
		properties.setPubSubUrl("http://localhost:" + freePort() + "/searchutil/FindDependencies");
		MessageConsumer topic = subscribe(properties.getJmsTopicName());

		new EMSMonitoringAgent(brokerUrl, "admin", "admin", properties).run();

		JSONObject orders = queueMessage(received(topic), "ORDERS.Q");
		assertEquals(3L, orders.get("PendingMsgCount"));
		assertEquals("", orders.get("Publishers"));
		assertEquals("", orders.get("Subscribers"));
	}

	@Test
	void anUnreachableServerGivesOneErrorMessage() throws Exception {
		// freePort closes its socket before returning, so no broker answers at this URL.
		String unreachable = "tcp://localhost:" + freePort();
		MessageConsumer topic = subscribe(properties.getJmsTopicName());

		new EMSMonitoringAgent(unreachable, "admin", "admin", properties).run();

		List<JSONObject> messages = received(topic);
		// An unreachable server gives only the ERROR state message and no queue readings.
		assertEquals(1, messages.size());
		assertEquals("ERROR", messages.get(0).get("STATUS"));
		assertEquals(unreachable, messages.get(0).get("EMSSERVERURL"));
	}

	@Test
	void aRunAfterAFailedOneReachesStartMonitoringAgain() {
		AtomicInteger runs = new AtomicInteger();
		// Every run of this agent fails in startMonitoring; counting two calls shows that a failed
		// run does not stop the next run from reaching startMonitoring.
		EMSMonitoringAgent agent = new EMSMonitoringAgent(brokerUrl, "admin", "admin", properties) {
			@Override
			public void startMonitoring() throws IOException {
				runs.incrementAndGet();
				throw new IOException("EMS server went away for a moment");
			}
		};

		agent.run();
		agent.run();

		assertEquals(2, runs.get());
	}
}
