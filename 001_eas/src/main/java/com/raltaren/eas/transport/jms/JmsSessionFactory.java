package com.raltaren.eas.transport.jms;

import com.raltaren.eas.common.Utils;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;

/**
 * The Class JmsSessionFactory.
 */
public class JmsSessionFactory {
	/** The initial context factory class name. */
	static String InitialContextFactory = null;
	
	/** The provider url. */
	static String ProviderUrl = null;
	
	/** The jndi user name. */
	static String JNDIUserName = null;
	
	/** The jndi password. */
	static String JNDIPassword = null;
	
	/** The jms user name. */
	static String JMSUserName = null;
	
	/** The jms password. */
	static String JMSPassword = null;
	
	/** The topic connection factory name. */
	static String TopicConnectionFactory = null;
	
	/** The topic connection. */
	static TopicConnection topicConnection = null;
	
	/** The logger. */
	static Logger logger = null;
	
	/**
	 * Keeps the settings and opens the shared topic connection.
	 *
	 * @param initialContextFactory the initial context factory class name
	 * @param providerUrl the provider url
	 * @param jndiUserName the jndi user name
	 * @param jndiPassword the jndi password
	 * @param jMSUserName the JMS user name
	 * @param jMSPassword the JMS password
	 * @param topicConnectionFactoryName the topic connection factory name
	 * @throws NamingException the naming exception
	 * @throws JMSException the jMS exception
	 */
	public static void init(String initialContextFactory,String providerUrl,String jndiUserName,String jndiPassword,String jMSUserName,String jMSPassword,String topicConnectionFactoryName) throws NamingException, JMSException {
		// Initialize all the identity details
		InitialContextFactory = initialContextFactory;
		// All settings are kept in static fields, so one init call configures every caller in the
		// JVM, and a later call replaces the earlier values.
		ProviderUrl = providerUrl ;
		JNDIUserName = jndiUserName;
		JNDIPassword = jndiPassword ;
		JMSUserName = jMSUserName ;
		JMSPassword = jMSPassword ;
		TopicConnectionFactory = topicConnectionFactoryName ;
	
		// The logger must be set before createConnection runs, because that method logs on its
		// first line. Calling createConnection before init throws NullPointerException.
		logger = Utils.getLogger(JmsSessionFactory.class);
		createConnection();
	}
	
	/**
	 * Creates the connection.
	 *
	 * @throws NamingException the naming exception
	 * @throws JMSException the jMS exception
	 */
	public static void createConnection() throws NamingException, JMSException  {
		logger.info("CREATING CONNECTION.");
				Hashtable env = new Hashtable();

				env.put("java.naming.factory.initial", InitialContextFactory);
				env.put("java.naming.provider.url", ProviderUrl);
				// Credentials go into the JNDI environment only if a user name is given. A
				// password without a user name is dropped.
				if ( JNDIUserName != null ) {
					env.put("java.naming.security.principal", JNDIUserName);
					if ( JNDIPassword != null )  {
						env.put("java.naming.security.credentials", JNDIPassword);
					}
				}

				InitialContext jndiContext = new javax.naming.InitialContext(env);
				logger.info("Initial Context Factory is: " + jndiContext);
				// The static field TopicConnectionFactory holds the JNDI name to look up; it is
				// not the type of the same name.
				TopicConnectionFactory topicFactory=(TopicConnectionFactory)jndiContext.lookup(TopicConnectionFactory);
				logger.info("OK - successfully did lookup TopicConnectionFactory, " + topicFactory);
				jndiContext.close();
				// The connection is created but never started here. Sessions can be created on it,
				// but messages are not delivered to consumers until it is started.
				topicConnection=topicFactory.createTopicConnection(JMSUserName,JMSPassword);
	}
	
	/**
	 * Creates the topic publisher.
	 *
	 * @param topicName the topic name
	 * @return the topic publisher
	 * @throws JMSException the jMS exception
	 */
	public static TopicPublisher createTopicPublisher(String topicName) throws JMSException {
		// Each call opens a new non-transacted session that uses automatic acknowledgement.
		TopicSession topicSession=topicConnection.createTopicSession(false,TopicSession.AUTO_ACKNOWLEDGE);
		Topic topic = topicSession.createTopic(topicName);
		return topicSession.createPublisher(topic);
	}
	
	/**
	 * Creates the jms session, reconnecting and retrying on failure.
	 *
	 * @return the session
	 * @throws JMSException the jMS exception
	 * @throws NamingException 
	 * @throws InterruptedException 
	 */
	public static TopicSession createJMSSession() throws JMSException, NamingException, InterruptedException {
		TopicSession session=null;
		int i=0;
		// Allows up to four attempts, for i equal to 0 through 3, with a 5-second pause before
		// each reconnect. If every attempt fails, this returns null instead of throwing.
		while(i<=3){
			try{
				session = topicConnection.createTopicSession(false,TopicSession.AUTO_ACKNOWLEDGE);
				break;
			}catch(JMSException jmse){

				logger.info("Received exception. Retrying connection: " + jmse.getMessage());
				// The old connection is closed before a new one replaces the shared static
				// connection, so every other user of the previous connection loses it.
				topicConnection.close();
				Thread.sleep(5000);
				// An exception thrown while reconnecting is not caught here and ends the retry
				// loop early.
				createConnection();
				i++;
			} 
		}
		return session;	
	}
}
