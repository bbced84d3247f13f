package com.tibco.tibjms.admin;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stand-in for the EMS admin API, which no registry here serves. It connects to the broker of
 * stubs.EmsServer at the EMS URL and asks that broker's statistics plugin for its readings.
 */
public class TibjmsAdmin {

	private static final long ANSWER_TIMEOUT = 5000;

	private final String url;
	private final Session session;
	private final TemporaryQueue replyTo;
	private final MessageConsumer answers;
	private final MessageProducer requests;

	public TibjmsAdmin(String url, String userName, String password) throws TibjmsAdminException {
		this.url = url;
		try {
			Connection connection = new ActiveMQConnectionFactory(url).createConnection(userName, password);
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			replyTo = session.createTemporaryQueue();
			answers = session.createConsumer(replyTo);
			requests = session.createProducer(null);
		} catch (JMSException e) {
			throw new TibjmsAdminException(e.toString());
		}
	}

	/**
	 * The broker keeps no configuration for this admin, so there is nothing to save.
	 */
	public void setAutoSave(boolean autoSave) {
	}

	/**
	 * One reading per queue of the broker; its own ActiveMQ.* queues are left out.
	 */
	public QueueInfo[] getQueues() throws TibjmsAdminException {
		List<QueueInfo> queues = new ArrayList<QueueInfo>();
		try {
			ask("ActiveMQ.Statistics.Destination.>");
			MapMessage answer;
			// The list ends with an empty map.
			while ((answer = (MapMessage) answers.receive(ANSWER_TIMEOUT)) != null && answer.getMapNames().hasMoreElements()) {
				String name = answer.getString("destinationName");
				if (name.startsWith("queue://") && !name.startsWith("queue://ActiveMQ.")) {
					queues.add(new QueueInfo(name.substring("queue://".length()), answer.getLong("size"),
							answer.getLong("memoryUsage"), (int) answer.getLong("consumerCount")));
				}
			}
		} catch (JMSException e) {
			throw new TibjmsAdminException(e.toString());
		}
		return queues.toArray(new QueueInfo[queues.size()]);
	}

	/**
	 * A broker that answers is active (state 4); one that does not has no known state.
	 */
	public ServerInfo getInfo() throws TibjmsAdminException {
		try {
			ask("ActiveMQ.Statistics.Broker");
			MapMessage answer = (MapMessage) answers.receive(ANSWER_TIMEOUT);
			return answer == null ? new ServerInfo(null, url, 0) : new ServerInfo(answer.getString("brokerName"), url, 4);
		} catch (JMSException e) {
			throw new TibjmsAdminException(e.toString());
		}
	}

	private void ask(String statisticsQueue) throws JMSException {
		Message request = session.createMessage();
		request.setJMSReplyTo(replyTo);
		request.setBooleanProperty("ActiveMQ.Statistics.Destination.List.End.With.Null", true);
		requests.send(session.createQueue(statisticsQueue), request);
	}
}
