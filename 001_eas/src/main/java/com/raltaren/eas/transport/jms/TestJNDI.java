package com.raltaren.eas.transport.jms;

import com.raltaren.eas.common.Utils;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;

public class TestJNDI {
	/**
	 * Standalone check that performs the same JNDI lookup and session creation as
	 * JmsSessionFactory.createConnection, using fixed settings.
	 */
	public static void main(String[] args) throws NamingException, JMSException {
		/** The initial context factory class name. */
		String InitialContextFactory = null;
		
		/** The provider url. */
		String ProviderUrl = null;
		
		/** The jndi user name. */
		String JNDIUserName = null;
		
		/** The jndi password. */
		String JNDIPassword = null;
		
		/** The jms user name. */
		String JMSUserName = null;
		
		/** The jms password. */
		String JMSPassword = null;
		
		/** The topic connection factory name. */
		String topicConnectionFactoryName = null;
		
		// Assigned below but never looked up.
		String QueueConnectionFactory = null;;
		
		/** The topic connection. */
		TopicConnection topicConnection = null;
		
		/** The logger. */
		Logger logger = null;

		InitialContextFactory = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";
		ProviderUrl = "tibjmsnaming://jms-host.example:7222";
		JNDIUserName ="example_user";
		JNDIPassword = "PASSWORD_PLACEHOLDER" ;
		JMSUserName = "example_user" ;
		JMSPassword = "PASSWORD_PLACEHOLDER" ;
		topicConnectionFactoryName = "FTTopicConnectionFactory" ;
		QueueConnectionFactory="FTQueueConnectionFactory";
		// The logger is taken under JmsSessionFactory's class, so its output appears under that
		// logger name.
		logger = Utils.getLogger(JmsSessionFactory.class);
		
				Hashtable env = new Hashtable();

				env.put("java.naming.factory.initial", InitialContextFactory);
				env.put("java.naming.provider.url", ProviderUrl);
				// Same rule as in JmsSessionFactory: the password is sent only when a user name is
				// present.
				if ( JNDIUserName != null ) {
					env.put("java.naming.security.principal", JNDIUserName);
					if ( JNDIPassword != null )  {
						env.put("java.naming.security.credentials", JNDIPassword);
					}
				}

				InitialContext jndiContext = new javax.naming.InitialContext(env);
				logger.info("Initial Context Factory is: " + jndiContext);
				TopicConnectionFactory topicFactory=(TopicConnectionFactory)jndiContext.lookup(topicConnectionFactoryName);
				logger.info("OK - successfully did lookup TopicConnectionFactory, " + topicFactory);
				topicConnection=topicFactory.createTopicConnection(JMSUserName,JMSPassword);
				// Succeeds only if the lookup and login worked. Closing the connection closes the
				// session too.
				topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
				topicConnection.close();

	}

}
