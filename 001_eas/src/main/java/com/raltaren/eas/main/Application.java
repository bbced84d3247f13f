/*
 * Boots a Spring context, loads EMS server and JMX port lists from CSV files, and starts scheduled
 * monitoring agents for them. Creating the context runs init, which logs the configuration,
 * initialises the JMS session factory and replaces the injected lists with those read from disk.
 * main then fetches the bean and calls start. start launches one EMS agent per valid CSV row, then
 * a single JMX agent covering all ports, each on its own daemon Timer. It then spins forever so
 * that the JVM does not exit and end those daemon threads.
 */
package com.raltaren.eas.main;

import com.raltaren.eas.common.EMSServerDetails;
import com.raltaren.eas.common.JMXPort;
import com.raltaren.eas.ems.EMSMonitoringAgent;
import com.raltaren.eas.ems.EMSMonitoringAgentDetails;
import com.raltaren.eas.global.properties.GlobalProperties;
import com.raltaren.eas.jmx.JMXPortMonitoringAgent;
import com.raltaren.eas.jmx.JMXPortMonitoringAgentDetails;
import com.raltaren.eas.transport.jms.JmsSessionFactory;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

/**
 * The component scan over com.raltaren.eas provides GlobalProperties and the beans injected below.
 */
@Configuration  
@ComponentScan(basePackages = "com.raltaren.eas")
public class Application   {
	
	// Create Logger to use with log4j
	private final static Logger logger = Logger.getLogger(Application.class);
	
	@Autowired
	private GlobalProperties globalProperties;
	
	@Autowired
	private List<EMSServerDetails> emsServerDetails;
	
	@Autowired
	private List<JMXPort> jmxPorts;
	
	

	/**
	 * Any failure while building the context, including an exception thrown from init, arrives as
	 * a BeansException. It is only printed, after which main returns and the process ends.
	 */
	public static void main(String[] args) {

		logger.info("    1. ############################ STARTING THE MONITORING FRAMEWORK...");
		
		ApplicationContext context = null;
		try {
			context = new AnnotationConfigApplicationContext(Application.class);
			Application app = context.getBean(Application.class);

			app.start();
			
		} catch (BeansException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * EMS agents start before the JMX agent. A checked exception from either stage is printed and
	 * skips the stages after it. The method still enters the endless loop, so agents already
	 * scheduled keep running.
	 */
	private void start(){

		try {

			// start monitoring EMS
			monitorEMSFromCSV();
			// start monitoring the JMX ports
			monitorJMXPorts();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InstanceNotFoundException e) {
			e.printStackTrace();
		} catch (IntrospectionException e) {
			e.printStackTrace();
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (AttributeNotFoundException e) {
			e.printStackTrace();
		} catch (ReflectionException e) {
			e.printStackTrace();
		} catch (MBeanException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		}

		// keep the main thread alive so the daemon timer tasks keep running
		boolean keepRunning = true;

		// Spins without sleeping. The timers use daemon threads, so without a live non-daemon
		// thread here the JVM would exit and stop all monitoring.
		while(keepRunning){}
		
	}

	public int add(int a, int b){
		
		return a + b;
	}
	
	private void monitorJMXPorts() throws InstanceNotFoundException, IntrospectionException, MalformedObjectNameException, AttributeNotFoundException, ReflectionException, MBeanException, IOException, JMSException, InterruptedException {

		HashMap<String, JMXPortMonitoringAgentDetails> JMXMonitoringAgents = new HashMap<String, JMXPortMonitoringAgentDetails>();

		logger.info("    5. ############################ Creating JMX Ports Monitoring Agent");
		// One agent polls every configured port in each run, unlike the EMS path, which creates an
		// agent per server.
		TimerTask monitoringAgent = new JMXPortMonitoringAgent(jmxPorts, globalProperties);
		Timer monitoringAgentTimer = new Timer(true);
		// Delay 0 runs the first poll at once. Later runs follow at a fixed rate every
		// jmxTimeInterval milliseconds, so a slow run is followed by catch-up runs rather than a
		// shifted schedule.
		monitoringAgentTimer.scheduleAtFixedRate(monitoringAgent, 0, globalProperties.getJmxTimeInterval());

		JMXPortMonitoringAgentDetails monitoringAgentDetails = new JMXPortMonitoringAgentDetails(monitoringAgent, "jmxMonitoring", monitoringAgentTimer);
		JMXMonitoringAgents.put("jmxMonitoring", monitoringAgentDetails);

		Thread.sleep(2000);


	}
	
	
	
	/**
	 * Runs once during context creation, before main can obtain the bean. So the session factory
	 * is ready and the port and server lists are loaded before start schedules any agent.
	 */
	@PostConstruct
	private void init() throws NamingException, JMSException {


		logger.info("    2. ############################ GLOBAL CONFIG LOADED WITH BELOW VALUES.");
		logger.info("jNDIProviderContextFactory : " + globalProperties.getjNDIProviderContextFactory());
		logger.info("jNDIProviderURL : " + globalProperties.getjNDIProviderURL());
		logger.info("jNDIUserName : " + globalProperties.getjNDIUserName());
		logger.info("jNDIPassword : ****");

		logger.info("jMSUserName : " + globalProperties.getjMSUserName());
		logger.info("jMSPassword : ****");

		logger.info("topicConnectionFactory : " + globalProperties.getTopicConnectionFactory());

		logger.info("JMS topicName : " + globalProperties.getJmsTopicName());
		logger.info("JMX topicName : " + globalProperties.getJmxTopicName());

		logger.info("fileDirectory : " + globalProperties.getFileDirectory());
		logger.info("fileArchiveDirectory : " + globalProperties.getFileArchiveDirectory());
		logger.info("emsTimeInterval : " + globalProperties.getEmsTimeInterval());
		logger.info("jmxTimeInterval : " + globalProperties.getJmxTimeInterval());
		logger.info("Pub Sub URL : " + globalProperties.getPubSubUrl());
		logger.info("JMX Ports file location : " + globalProperties.getJmxPortsCSVlocation());


		logger.info("######################################  BW ENGINE MBEAN #######################################");

		logger.info("#############################################################################################");
		logger.info("    3. ############################ INITIALIZING JMS SESSION FACTORY.");
		
		// A NamingException or JMSException here aborts bean creation, so no agent starts.
		JmsSessionFactory.init(globalProperties.getjNDIProviderContextFactory(), globalProperties.getjNDIProviderURL(), globalProperties.getjNDIUserName(),
				globalProperties.getjNDIPassword(), globalProperties.getjMSUserName(), globalProperties.getjMSPassword(),
				globalProperties.getTopicConnectionFactory());

		logger.info("#############################################################################################");
		logger.info("    4. ############################ LOADING JMSPorts.csv AND INITIALIZING JMXPorts.java OBJECTS");
		// Overwrites the autowired list with rows from the CSV file; if reading fails, the list is
		// empty and the JMX agent gets no ports.
		jmxPorts = loadJMXPorts(JMXPort.class, globalProperties.getJmxPortsCSVlocation());
		
		// If this file cannot be read, the list is empty and monitorEMSFromCSV then starts no EMS
		// agents.
		emsServerDetails = loadEMSservers(EMSServerDetails.class, globalProperties.getEmsServerDetailslocation());
		
		logger.info("#############################################################################################");
	}
	

	
	/**
	 * Resolves fileName on the classpath, and getFile needs the resource to be a plain file rather
	 * than an entry inside an archive. The first CSV row is a header whose column names map to
	 * properties of type. Any failure is logged and yields an empty, immutable list.
	 */
	public <T> List<T> loadBWConfigObjectList(Class<T> type, String fileName) {
		try {
			
			CsvSchema bootstrapSchema = CsvSchema.emptySchema().withHeader();
			CsvMapper mapper = new CsvMapper();	    
			ClassPathResource resource = new ClassPathResource(fileName);
		    File file = resource.getFile();
			try (MappingIterator<T> readValues = mapper.reader(type).with(bootstrapSchema).readValues(file)) {
				return readValues.readAll();
			}


		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while loading object list from file " + fileName, e);
			return Collections.emptyList();
		}
	}

	
	/**
	 * Uses the same header-driven mapping as loadBWConfigObjectList, but fileName is a file-system
	 * path, absolute or relative to the working directory. A missing file or an unmappable column
	 * gives an empty list instead of an exception.
	 */
	public <T> List<T> loadJMXPorts(Class<T> type, String fileName) {
		try {
			
			CsvSchema bootstrapSchema = CsvSchema.emptySchema().withHeader();
			CsvMapper mapper = new CsvMapper();	    
			
			//To read file from Absolute path:-
 			File file = new File(fileName);
			
			try (MappingIterator<T> readValues = mapper.reader(type).with(bootstrapSchema).readValues(file)) {
				return readValues.readAll();
			}
 		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while loading object list from file " + fileName, e);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Reads server rows exactly as loadJMXPorts reads ports, with the same empty-list result on
	 * any error.
	 */
	public <T> List<T> loadEMSservers(Class<T> type, String fileName) {
		try {
			
			CsvSchema bootstrapSchema = CsvSchema.emptySchema().withHeader();
			CsvMapper mapper = new CsvMapper();	
			
			//To read file from Absolute path:-
 			File file = new File(fileName);
			
			try (MappingIterator<T> readValues = mapper.reader(type).with(bootstrapSchema).readValues(file)) {
				return readValues.readAll();
			}
 		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error occurred while loading object list from file " + fileName, e);
			return Collections.emptyList();
		}
	}


	
	 private void monitorEMSFromCSV() throws InterruptedException {
		 
		   HashMap<String, EMSMonitoringAgentDetails> EMSMonitoringAgents = new HashMap<String, EMSMonitoringAgentDetails>();
		 
	       // Each valid row gets its own agent and daemon Timer, and successive rows start two
	       // seconds apart. A null row counts as invalid. The map is keyed by URL, so a repeated
	       // URL replaces the earlier entry while both timers keep running.
	       for (Iterator<EMSServerDetails> iterator = emsServerDetails.iterator(); iterator.hasNext();) {
	       	EMSServerDetails emsServer = iterator.next();
	           // A missing or empty URL, user or password is rejected.
	           if (emsServer != null && StringUtils.hasLength(emsServer.getEmsurl()) && StringUtils.hasLength(emsServer.getUsername()) && StringUtils.hasLength(emsServer.getPwd())) {

	           	String emsServerURL = emsServer.getEmsurl();
	           	String userName = emsServer.getUsername();
	               String password = emsServer.getPwd();

	               logger.info("Creating EMS Monitoring Agent for : " + emsServerURL);
	       		
	               TimerTask monitoringAgent = new EMSMonitoringAgent(emsServerURL, userName, password, globalProperties);
	       		
	       		Timer monitoringAgentTimer = new Timer(true);
	       		// Each server is polled at a fixed rate every emsTimeInterval milliseconds,
	       		// starting immediately.
	       		monitoringAgentTimer.scheduleAtFixedRate(monitoringAgent, 0, globalProperties.getEmsTimeInterval());
	       		
	       		EMSMonitoringAgentDetails monitoringAgentDetails = new EMSMonitoringAgentDetails(monitoringAgent, emsServerURL, monitoringAgentTimer);
	       		EMSMonitoringAgents.put(emsServerURL, monitoringAgentDetails);

	               //TODO: remove the hardcoded values to a configurable parameter.
	       		Thread.sleep(2000);

	           } else {
			// The whole server list is logged, not just the bad row. The process then exits with
			// status 1, which stops every agent already started.
			logger.error("EmsServerString "+ emsServerDetails + " is invalid. Correct format is <EMS Server URL>|<admin user>|<admin password>");
			logger.error("Shutting down monitoring framework. Correct the settings and start again.");
			System.exit(1);
	           }
	       }
	   }



}
