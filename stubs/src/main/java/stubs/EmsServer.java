package stubs;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.plugin.StatisticsBrokerPlugin;

/**
 * Stand-in for the EMS server, which these machines lack: an ActiveMQ broker, not persistent, with
 * the statistics plugin that the TibjmsAdmin stand-in asks. It is both the monitored server and the
 * JMS transport the readings are published on.
 *
 * Arguments: [URL, default tcp://localhost:7222] [QUEUE=N | QUEUE=receiver ...]; QUEUE=N puts N
 * messages on that queue, QUEUE=receiver keeps one receiver on it.
 */
public class EmsServer {

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "tcp://localhost:7222";
		BrokerService broker = start(url, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
		System.out.println("EMS stand-in listening on " + url);
		broker.waitUntilStopped();
	}

	public static BrokerService start(String url, String... queues) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setPlugins(new BrokerPlugin[] { new StatisticsBrokerPlugin() });
		broker.addConnector(url);
		broker.start();

		Connection connection = new ActiveMQConnectionFactory(broker.getVmConnectorURI()).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		for (String queue : queues) {
			String[] nameAndUse = queue.split("=");
			if ("receiver".equals(nameAndUse[1])) {
				session.createConsumer(session.createQueue(nameAndUse[0]));
			} else {
				MessageProducer producer = session.createProducer(session.createQueue(nameAndUse[0]));
				for (int i = 0; i < Integer.parseInt(nameAndUse[1]); i++) {
					producer.send(session.createTextMessage("message " + (i + 1)));
				}
			}
		}
		return broker;
	}
}
