/*
 * Spring component that loads global.properties from the classpath and injects each key into a
 * field through @Value placeholders. The static PropertySourcesPlaceholderConfigurer bean resolves
 * those placeholders. Callers then read the values through getters; JMXPortMonitoringAgent, for
 * example, takes its topic name and heap warning threshold from here. The setters change the
 * values only in this one instance. A key that is missing from the file, or a Long key whose text
 * is not a number, stops the bean from being created.
 */
package com.raltaren.eas.global.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:global.properties")
public class GlobalProperties {
	
	/**
	 * JNDI connection settings are kept as raw strings, and nothing in this class checks or parses
	 * them.
	 */
	@Value("${jNDIProviderContextFactory}")
	private String jNDIProviderContextFactory;
	@Value("${jNDIProviderURL}")
	private String jNDIProviderURL;
	@Value("${jNDIUserName}")
	private String jNDIUserName;
	@Value("${jNDIPassword}")
	private String jNDIPassword;
	/**
	 * The JMS and JNDI credentials are held in plain fields and returned as they are by their
	 * getters.
	 */
	@Value("${jMSUserName}")
	private String jMSUserName;
	@Value("${jMSPassword}")
	private String jMSPassword;
	
	@Value("${topicConnectionFactory}")
	private String topicConnectionFactory;
	
	@Value("${jmsTopicName}")
    private String jmsTopicName;
	
	/**
	 * JMXPortMonitoringAgent copies this value once, in its constructor, so calling
	 * setJmxTopicName later does not change the topic of an agent that already exists.
	 */
	@Value("${jmxTopicName}")
    private String jmxTopicName;
	
	@Value("${PubSubUrl}")
    private String pubSubUrl;
	
	@Value("${PubSubDomainName}")
	private String pubSubDomainName;
	
	@Value("${JMXPortsCSVlocation}")
	private String jmxPortsCSVlocation;
	
	@Value("${EMSServerDetailslocation}")
	private String emsServerDetailslocation;
	
	/**
	 * buildFinalJSON compares this value with the truncated heap-used percentage. For example,
	 * with 80 here, an engine at 85% gets the "Heap Memory used > 80%" message.
	 */
	@Value("${warnOnHeapMemUtilizationPercentage}")
	private Long warnOnHeapMemUtilizationPercentage;
	
	
	@Value("${fileDirectory}")
	private String fileDirectory;
	
	@Value("${fileArchiveDirectory}")
	private String fileArchiveDirectory;
	
	/**
	 * The text is converted to Long during injection, so a value such as "60" works but "60s"
	 * fails when the bean is created.
	 */
	@Value("${emsTimeInterval}")
	private Long emsTimeInterval;
	
	@Value("${jmxTimeInterval}")
	private Long jmxTimeInterval;
	
	public String getJmsTopicName() {
		return jmsTopicName;
	}

	public void setJmsTopicName(String jmsTopicName) {
		this.jmsTopicName = jmsTopicName;
	}

	public String getJmxTopicName() {
		return jmxTopicName;
	}

	public void setJmxTopicName(String jmxTopicName) {
		this.jmxTopicName = jmxTopicName;
	}
	
	public Long getEmsTimeInterval() {
		return emsTimeInterval;
	}

	public void setEmsTimeInterval(Long emsTimeInterval) {
		this.emsTimeInterval = emsTimeInterval;
	}

	public Long getJmxTimeInterval() {
		return jmxTimeInterval;
	}

	public void setJmxTimeInterval(Long jmxTimeInterval) {
		this.jmxTimeInterval = jmxTimeInterval;
	}
	
	public String getjNDIProviderContextFactory() {
		return jNDIProviderContextFactory;
	}

	public void setjNDIProviderContextFactory(String jNDIProviderContextFactory) {
		this.jNDIProviderContextFactory = jNDIProviderContextFactory;
	}

	public String getjNDIProviderURL() {
		return jNDIProviderURL;
	}

	public void setjNDIProviderURL(String jNDIProviderURL) {
		this.jNDIProviderURL = jNDIProviderURL;
	}

	public String getjNDIUserName() {
		return jNDIUserName;
	}

	public void setjNDIUserName(String jNDIUserName) {
		this.jNDIUserName = jNDIUserName;
	}

	public String getjNDIPassword() {
		return jNDIPassword;
	}

	public void setjNDIPassword(String jNDIPassword) {
		this.jNDIPassword = jNDIPassword;
	}

	public String getjMSUserName() {
		return jMSUserName;
	}

	public void setjMSUserName(String jMSUserName) {
		this.jMSUserName = jMSUserName;
	}

	public String getjMSPassword() {
		return jMSPassword;
	}

	public void setjMSPassword(String jMSPassword) {
		this.jMSPassword = jMSPassword;
	}

	public String getTopicConnectionFactory() {
		return topicConnectionFactory;
	}

	public void setTopicConnectionFactory(String topicConnectionFactory) {
		this.topicConnectionFactory = topicConnectionFactory;
	}

	public String getFileDirectory() {
		return fileDirectory;
	}

	public void setFileDirectory(String fileDirectory) {
		this.fileDirectory = fileDirectory;
	}

	public String getFileArchiveDirectory() {
		return fileArchiveDirectory;
	}

	public void setFileArchiveDirectory(String fileArchiveDirectory) {
		this.fileArchiveDirectory = fileArchiveDirectory;
	}

	/**
	 * The agent reads this getter on every buildFinalJSON call, so a setter change made here
	 * affects the next report.
	 */
	public Long getWarnOnHeapMemUtilizationPercentage() {
		return warnOnHeapMemUtilizationPercentage;
	}

	public void setWarnOnHeapMemUtilizationPercentage(Long warnOnHeapMemUtilizationPercentage) {
		this.warnOnHeapMemUtilizationPercentage = warnOnHeapMemUtilizationPercentage;
	}

	public String getPubSubUrl() {
		return pubSubUrl;
	}

	public void setPubSubUrl(String pubSubUrl) {
		this.pubSubUrl = pubSubUrl;
	}

	public String getPubSubDomainName() {
		return pubSubDomainName;
	}

	public String getEmsServerDetailslocation() {
		return emsServerDetailslocation;
	}

	public void setEmsServerDetailslocation(String emsServerDetailslocation) {
		this.emsServerDetailslocation = emsServerDetailslocation;
	}


	public String getJmxPortsCSVlocation() {
		return jmxPortsCSVlocation;
	}

	public void setJmxPortsCSVlocation(String jmxPortsCSVlocation) {
		this.jmxPortsCSVlocation = jmxPortsCSVlocation;
	}


	
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertyConfigInDev() {
		return new PropertySourcesPlaceholderConfigurer();
	}
	
	
}
