package com.tibco.tibjms.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

/**
 * Stand-in for the EMS JNDI provider, which no registry here serves. It hands on to ActiveMQ's
 * JNDI context for the broker of stubs.EmsServer: a tibjmsnaming:// URL is read as tcp://, and the
 * connection factory names that the code looks up are bound.
 */
public class TibjmsInitialContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Hashtable<Object, Object> activeMQEnvironment = new Hashtable<Object, Object>(environment);
		activeMQEnvironment.put(Context.PROVIDER_URL,
				String.valueOf(environment.get(Context.PROVIDER_URL)).replace("tibjmsnaming://", "tcp://"));
		activeMQEnvironment.put("connectionFactoryNames", "FTTopicConnectionFactory");
		return new ActiveMQInitialContextFactory().getInitialContext(activeMQEnvironment);
	}
}
