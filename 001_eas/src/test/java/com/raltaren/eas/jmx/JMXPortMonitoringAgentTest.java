/*
 * Runs JMXPortMonitoringAgent over rows loaded from a JMX ports CSV and checks the JSON it
 * publishes on the JMX topic. It also checks the heap warning, the busy flag after a failed run,
 * and how JMXPortMonitoringAgentDetails stops the agent's timer. The engine is a JMX connector
 * over this JVM's platform MBean server with an engine MBean added, so the memory and thread
 * readings are real and only the version and the process counts are set.
 */
package com.raltaren.eas.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaren.eas.EasTestSupport;
import com.raltaren.eas.common.JMXPort;
import com.raltaren.eas.main.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.MessageConsumer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BWEngine;

class JMXPortMonitoringAgentTest extends EasTestSupport {

	@Test
	void aRunPublishesTheHealthOfARunningEngineAndOfAStoppedOnePastAPortItCannotQuery(@TempDir Path folder) throws Exception {
		// freePort releases the port, so the RMI registry that BWEngine.start creates can bind to
		// it.
		int enginePort = freePort();
		JMXConnectorServer engine = BWEngine.start(enginePort, "OrderEngine", "5.14.0", 2, 10);
		int emptyPort = freePort();
		LocateRegistry.createRegistry(emptyPort);
		// A connector over a fresh, empty MBean server: the agent can connect, but it finds no
		// engine MBean to read.
		JMXConnectorServer empty = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
				"service:jmx:rmi:///jndi/rmi://localhost:" + emptyPort + "/jmxrmi"), null, MBeanServerFactory.newMBeanServer());
		empty.start();
		Path ports = folder.resolve("JMXPorts.csv");
		// The header names the JMXPort fields. The three rows are an engine with no MBean, a
		// running engine, and a port where nothing listens.
		Files.writeString(ports, "application,server,jmxport,trafile\n"
				+ "Empty,localhost," + emptyPort + ",/opt/tibco/bw/EmptyEngine.tra\n"
				+ "Orders,localhost," + enginePort + ",/opt/tibco/bw/OrderEngine.tra\n"
				+ "Stopped,localhost," + freePort() + ",/opt/tibco/bw/StoppedEngine.tra\n");
		// The rows go through Application's CSV loader, so the header-to-field mapping is
		// exercised too.
		List<JMXPort> rows = new Application().loadJMXPorts(JMXPort.class, ports.toString());
		MessageConsumer topic = subscribe(properties.getJmxTopicName());

		new JMXPortMonitoringAgent(rows, properties).run();

		List<JSONObject> messages = received(topic);
		// Three rows give two messages: the empty engine publishes nothing, the running one gives
		// BWEngineHealth, and the unreachable one gives a Stopped reading.
		assertEquals(2, messages.size());
		JSONObject running = messages.get(0);
		assertEquals("BWEngineHealth", running.get("MsgType"));
		assertEquals("OrderEngine", running.get("ApplicationName"));
		assertEquals("Running", running.get("Status"));
		// Numeric readings arrive as JSON strings, so they are parsed before being checked as
		// positive.
		assertTrue(Long.parseLong((String) running.get("HeapMemUsed")) > 0);
		assertTrue(Long.parseLong((String) running.get("HeapMemMax")) > 0);
		assertTrue(Integer.parseInt((String) running.get("Threads")) > 0);
		assertEquals("5.14.0", running.get("Version"));
		assertEquals("2", running.get("ActiveProcessCount"));
		assertEquals("10", running.get("ProcessCount"));
		JSONObject stopped = messages.get(1);
		// With no connection, the name matches the trafile's base name without .tra: StoppedEngine
		// from /opt/tibco/bw/StoppedEngine.tra.
		assertEquals("StoppedEngine", stopped.get("ApplicationName"));
		assertEquals("Stopped", stopped.get("Status"));
		// No connection ids remain on either connector, so the agent has closed each JMX
		// connection it opened.
		assertEquals(0, engine.getConnectionIds().length);
		assertEquals(0, empty.getConnectionIds().length);
	}

	@Test
	void aRunThatFailsOnAnOddTrafileNameLeavesTheAgentFreeForTheNextRun() throws Exception {
		// The trafile has no .tra ending and the row has no application. The run fails on it, yet
		// isAgentTimerExecuting must end false so the agent is free for its next run.
		JMXPort odd = new JMXPort();
		odd.setServer("localhost");
		odd.setJmxport(String.valueOf(freePort()));
		odd.setTrafile("/opt/tibco/bw/OrderEngine");
		JMXPortMonitoringAgent agent = new JMXPortMonitoringAgent(List.of(odd), properties);

		agent.run();

		assertFalse(agent.isAgentTimerExecuting);
	}

	@Test
	void aHeapUsageAboveTheWarningPercentageGivesTheWarningMessage() throws Exception {
		JMXPortMonitoringAgent agent = new JMXPortMonitoringAgent(List.of(), properties);
		HashMap<String, String> readings = new HashMap<String, String>();
		readings.put("Status", "Running");
		readings.put("HeapMemoryUsage-max", "1000");

		// Used 900 of max 1000 is 90% and 500 is 50%. The test expects a warning only for the
		// first, so it holds only if the configured warning percentage lies between 50 and 90.
		readings.put("HeapMemoryUsage-used", "900");
		JSONObject high = (JSONObject) new JSONParser().parse(agent.buildFinalJSON(readings, "OrderEngine", "url"));
		readings.put("HeapMemoryUsage-used", "500");
		JSONObject normal = (JSONObject) new JSONParser().parse(agent.buildFinalJSON(readings, "OrderEngine", "url"));

		assertEquals("Heap Memory used > " + properties.getWarnOnHeapMemUtilizationPercentage() + "%", high.get("Message"));
		assertNull(normal.get("Message"));
	}

	@Test
	void stopAgentEndsTheAgentsTimer() throws Exception {
		// A daemon timer, so it cannot keep the JVM alive; the 60-second delay keeps the agent
		// from running during the test.
		Timer timer = new Timer(true);
		JMXPortMonitoringAgent agent = new JMXPortMonitoringAgent(List.of(), properties);
		timer.scheduleAtFixedRate(agent, 60000, 60000);

		new JMXPortMonitoringAgentDetails(agent, "jmxMonitoring", timer).stopAgent();

		// A cancelled Timer rejects new tasks with IllegalStateException, which is how the test
		// sees that stopAgent cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}
}
