/*
 * Declares a serializable source for a JMS connection factory, destination and session, each of
 * which may throw any exception.
 */
package com.raltaren.eas.transport.jms;

import java.io.Serializable;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Session;

public interface JmsProvider extends Serializable {
	public ConnectionFactory connectionFactory() throws Exception;
	public Destination destination() throws Exception;
	public Session session() throws Exception;
}
